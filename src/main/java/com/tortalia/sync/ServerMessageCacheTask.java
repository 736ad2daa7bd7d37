/*
 * Keeps a periodic cache of server messages for each folder, walking the folder tree that
 * ServerToClientTask last fetched. While connected, a background thread rebuilds two maps keyed by
 * folder full name, one of envelopes and one of local messages, once an hour. It swaps them in
 * only when both are non-empty. cacheType selects the fetch: CACHE_TYPE_BY_DATE passes cacheAmount
 * to getRecentMessages, and CACHE_TYPE_BY_AMOUNT fetches messages 1 to cacheAmount. Observers hear
 * start from the thread's start, update after each pass that completes without error, and stop
 * when the thread exits.
 */
package com.tortalia.sync;

import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.LocalMessage;
import com.tortalia.sync.manager.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;

public class ServerMessageCacheTask extends ServerTask{
	
	public static final int CACHE_TYPE_BY_DATE = 1;
	
	public static final int CACHE_TYPE_BY_AMOUNT = 2;
	
	private int cacheType = CACHE_TYPE_BY_DATE;
	
	/**
	 * Must be positive or syncMessageCache skips the pass; 4 by default.
	 */
	private int cacheAmount = 4;
	
	private FolderFacade folderFacade;
	
	private MessageFacade messageFacade;
	
	private Map<String,List<LocalEnvelope>> envelopeMap;
	
	private Map<String,List<LocalMessage>> messageMap;
	
	private CacheThread cacheThread;
	
	public ServerMessageCacheTask(){
	    // Interval of 3600000 ms (one hour); task id 2.
	    super.setInterval(1000*60*60);
	    super.setTaskId(2);
		folderFacade = new FolderFacadeImpl();
	    messageFacade = new MessageFacadeImpl();
	    envelopeMap = new HashMap<String,List<LocalEnvelope>>();
	    messageMap = new HashMap<String,List<LocalMessage>>();	    
	    cacheThread = new CacheThread();
	}
	
	public void start(){
		// A thread stopped through interrupt is flagged terminated and cannot be started again, so
		// a new one is made. A thread that is not alive and not flagged is started, and a running
		// one is left as is.
		if(cacheThread.isTerminated()){
		  cacheThread = new CacheThread();
		  cacheThread.start();
		}else{
		  if(!cacheThread.isAlive()){
		    cacheThread.start();
		  }
		}		
	}
	
	public void stop(){
		cacheThread.interrupt();
	}
	
	public void restart(){
		// stop only sets the flag and interrupts, so start then sees isTerminated and builds a
		// fresh thread even while the old one is still finishing.
		stop();
		start();
	}
	
	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public int getCacheAmount() {
		return cacheAmount;
	}

	public void setCacheAmount(int cacheAmount) {
		this.cacheAmount = cacheAmount;
	}
	
	

	public Map<String, List<LocalEnvelope>> getEnvelopeMap() {
		return envelopeMap;
	}

	public Map<String, List<LocalMessage>> getMessageMap() {
		return messageMap;
	}

	class CacheThread extends Thread{
		
		private boolean isTerminated = false;
		
		@Override
		public synchronized void start() {
			super.start();
			// Cleared after super.start; observers are notified here, on the caller's thread, not
			// from run.
			isTerminated = false;
			notifyStartObservers();
		}

        @Override
		public void interrupt() {
			// Set before interrupting so that start sees it and replaces this thread.
			isTerminated = true;
			super.interrupt();
		}
		
		public boolean isTerminated(){
			return isTerminated;
		}
		
		private void stopedThread(){
			notifyStopObservers();
		}
		
		private boolean syncMessageCache(){
			// Any type other than the two constants makes the pass fail without fetching anything.
			if(cacheType==CACHE_TYPE_BY_DATE||cacheType==CACHE_TYPE_BY_AMOUNT){}else{
				return false;
			}
			if(cacheAmount<=0){
				return false;
			}
			LocalFolder tempRootFolder = SyncManager.getInstance().getServerToClientTask().getRootFolder();
			 
			if(tempRootFolder==null){
				return false;
			}
			// The pass fills fresh maps, so a pass that throws leaves the previous cache in place.
			Map<String,List<LocalEnvelope>> envelopeMap = new HashMap<String,List<LocalEnvelope>>();
			Map<String,List<LocalMessage>> messageMap = new HashMap<String,List<LocalMessage>>();
			try{
				syncFoderMessageCache(envelopeMap,messageMap,tempRootFolder);
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			// Both maps must hold at least one folder; otherwise the old cache stays, though the
			// pass still returns true and observers are notified.
			if(envelopeMap.size()>0&&messageMap.size()>0){
				ServerMessageCacheTask.this.envelopeMap = envelopeMap;
			    ServerMessageCacheTask.this.messageMap = messageMap;
			}
			return true;
		}
		
		private void syncFoderMessageCache(Map<String,List<LocalEnvelope>> envelopeMap,Map<String,List<LocalMessage>> messageMap
				,LocalFolder tempRootFolder)throws Exception {
			if(tempRootFolder==null){
				return;
			}	
			// A folder without a full name is not fetched, but its children are still walked.
			if(tempRootFolder.getFullName()!=null){
			   Folder folder = folderFacade.getFolderByFullName(tempRootFolder.getFullName());
			   ArrayList<Message> messages = null;
			   if(cacheType==CACHE_TYPE_BY_DATE){
				   messages = messageFacade.getRecentMessages(folder,cacheAmount);		
			   }else if(cacheType==CACHE_TYPE_BY_AMOUNT){
				   messages = messageFacade.getMessages(folder,1,cacheAmount,false);
			   }else{
				   throw new Exception("cacheType("+cacheType+") undefine!");
			   }
		       if(messages!=null){
		       	  envelopeMap.put(tempRootFolder.getFullName(),messageFacade.convertMessagesToEnvelops(messages));
		       	  messageMap.put(tempRootFolder.getFullName(),messageFacade.convertServerMessagesToLocalMessages(messages,false));
		       }
			}
			List<LocalFolder> localFolders = tempRootFolder.getChilds();
			if(localFolders==null){
				return;
			}
			for(LocalFolder f:localFolders){
				syncFoderMessageCache(envelopeMap,messageMap,f);
			}
		}
		
		@Override
		public void run() {
			try{
				while(!Thread.interrupted()){
				  if(SyncManager.isConnect()){
					  //只有在获取数据的时候才会通知观察者
					  if(syncMessageCache()){
						  notifyObservers();
					  }
				      Thread.sleep(getInterval());
				  }else{				  
				    Thread.sleep(1000*60);//默认60秒检查网络
				  }			  
				}
			}catch(InterruptedException e){
			      //线程被中断，缓存取消	
			}finally{
				stopedThread();
			}
		}	
		
	}

}
