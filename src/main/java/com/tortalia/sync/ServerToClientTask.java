/*
 * Periodically mirrors the server folder tree and fetches the envelopes of each folder. While
 * connected, the worker thread first rebuilds the local folder tree and minUidMap, which maps
 * folder full name to a starting uid. It then fetches envelopes for each mapped folder from that
 * uid and swaps in a new envelopeMap. Observers hear of an update only when both steps succeed,
 * and the thread then sleeps 30 minutes. Uids survive a rebuild only for folders present in the
 * new tree, and the methods that touch minUidMap or envelopeMap lock on the task instance.
 */
package com.tortalia.sync;

import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;
import com.tortalia.sync.manager.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class ServerToClientTask extends ServerTask{
	
	private LocalFolder rootFolder;
	
	private FolderFacade folderFacade;
	
	private MessageFacade messageFacade;
	
	private Map<String,Long> minUidMap;
	
	private Map<String,List<LocalEnvelope>> envelopeMap;
	
	private SyncThread syncThread;
	
	public ServerToClientTask() {
		// Interval of 1800000 ms (30 minutes); task id 1.
		super.setInterval(1000*60*30);
		super.setTaskId(1);
		folderFacade = new FolderFacadeImpl();
		messageFacade = new MessageFacadeImpl();
		minUidMap = new HashMap<String,Long>();	
		envelopeMap = new HashMap<String,List<LocalEnvelope>>();
		syncThread = new SyncThread();
	}

	public void start(){
		// An interrupted thread is replaced and a thread that is not alive is started; a running
		// thread is left alone.
		if(syncThread.isTerminated()){
		  syncThread = new SyncThread();
		  syncThread.start();
		}else{
		  if(!syncThread.isAlive()){
		    syncThread.start();
		  }
		}		
	}
	
	public void stop(){
		syncThread.interrupt();
	}
	
	public void restart(){
		stop();
		start();
	}
	

	class SyncThread extends Thread{
		
		private boolean isTerminated = false;
		
		@Override
		public synchronized void start() {
			super.start();
			isTerminated = false;
			// Runs on the caller's thread right after the worker is started.
			notifyStartObservers();
		}

        @Override
		public void interrupt() {
			isTerminated = true;
			super.interrupt();
		}
		
		public boolean isTerminated(){
			return isTerminated;
		}
		
		private void stopedThread(){
			notifyStopObservers();
		}
		
		private boolean syncFolder(){
			try {
				// A null tree from the server leaves rootFolder and minUidMap unchanged, yet the
				// step still counts as a success.
				refreshMinUidMap(folderFacade.buildLocalFolderFromServer());
			} catch (MessagingException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		private boolean syncEnvelope(){	
			// The folders come from minUidMap, which syncFolder has just rebuilt from the server
			// tree; a copy, as callers may change the map meanwhile.
			Map<String,Long> uids;
			synchronized(ServerToClientTask.this){
				uids = new HashMap<String,Long>(minUidMap);
			}
			Set<String> folderSet = uids.keySet();
			Map<String,List<LocalEnvelope>> newEnvelopeMap = new HashMap<String,List<LocalEnvelope>>();
			for(String fd:folderSet){
				try{ 
					syncFolderEnvelope(newEnvelopeMap,fd,uids.get(fd));
				}catch(MessagingException e){
					e.printStackTrace();
					// One failing folder aborts the pass, which keeps the previous envelopeMap and
					// skips notification.
					return false;
				}
			}
			synchronized(ServerToClientTask.this){
			  // The old map is replaced, not emptied, so a caller still holding it from
			  // getEnvelopeMap keeps the previous pass whole.
			  envelopeMap = newEnvelopeMap;
			}
			return true;
		}
		
		private void syncFolderEnvelope(Map<String,List<LocalEnvelope>> newEnvelopeMap,String folderName,Long minUid)throws MessagingException{
			// A folder with a null or negative uid gets an empty list instead of a fetch. For
			// example, a folder first seen in this pass maps to null and yields no envelopes until
			// setMinUid gives it a value of 0 or more.
			if(minUid==null||minUid<0){
				newEnvelopeMap.put(folderName,new ArrayList<LocalEnvelope>());
				return;
			}
		    Folder folder = folderFacade.getFolderByFullName(folderName);
		    newEnvelopeMap.put(folderName,messageFacade.getEnvelopes(folder,minUid));			  
		}
		
		@Override
		public void run() {
				try{
					  while(!Thread.interrupted()){
						  if(SyncManager.isConnect()){
							  // The && short-circuits, so envelopes are fetched only after the
							  // folder refresh succeeded.
							  if(syncFolder()&&syncEnvelope()){
							    notifyObservers();
							  }
						      Thread.sleep(getInterval());
						  }else{		
						    Thread.sleep(1000*60);//默认60秒检查网络
						  }			  
					  }
				}catch(InterruptedException ex){
					//退出线程
				}finally{
				    stopedThread();
				}
		}
	}
	
	public synchronized void setMinUid(String folderName,Long minUid){
		minUidMap.put(folderName, minUid);
	}
	
	public synchronized void clearMinUidMap(){
		minUidMap.clear();
	}
	
	public LocalFolder getRootFolder(){
		return rootFolder;
	}
	
	public synchronized Map<String,List<LocalEnvelope>> getEnvelopeMap(){
	  return envelopeMap;
	}
	
	
	private synchronized void refreshMinUidMap(LocalFolder rootFolder){
		if(rootFolder==null){
			return;
		}
		// Kept so that ServerMessageCacheTask can walk the same tree through getRootFolder.
		this.rootFolder = rootFolder;
		Map<String,Long> newMinUidMap = new HashMap<String,Long>();
		refreshMinUidMap(newMinUidMap,rootFolder);
		// Replacing the map instead of editing it drops the entries of folders that are no longer
		// in the tree.
		minUidMap = newMinUidMap;
	}
	
	private void refreshMinUidMap(Map<String,Long> newMinUidMap,LocalFolder rootFolder){
		if(rootFolder==null){
			return;
		}
		if(rootFolder.getFullName()!=null){
			// Carries a uid over from the current map; a folder without one gets null, which
			// syncFolderEnvelope treats as nothing to fetch.
			if(minUidMap.get(rootFolder.getFullName())!=null){//maybe minUidMap is default can not get from server
				newMinUidMap.put(rootFolder.getFullName(), minUidMap.get(rootFolder.getFullName()));
			}else{
			    newMinUidMap.put(rootFolder.getFullName(), null);
			}
		}	
		List<LocalFolder> localFolders = rootFolder.getChilds();
		if(localFolders==null){
			return;
		}
		for(LocalFolder f:localFolders){
			refreshMinUidMap(newMinUidMap,f);
		}
	}
	
}
