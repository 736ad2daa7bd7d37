/*
 * Queues message events locally and has a background thread push them to the server while
 * SyncManager reports a connection. Callers add events with addMessageEvent or setMessageEvents.
 * Each pass works on a snapshot of the queue and marks every event 1 on success, or -1 on failure
 * or MessagingException, stamping its sync date. It then drops the status-1 events, so failed
 * events are retried on the next pass. Observers hear start when the thread begins running, update
 * only after a pass that had events, and stop when the thread ends.
 */
package com.tortalia.sync;

import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.MessageEvent;
import com.tortalia.sync.manager.SyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;

/**
 * 定时把缓存在本地的消息同步传送给server端,如客户端发送邮件成功,则把状态写入MessageEvent,再通过此线程同步给server,
 * 当邮件传送给server之后,同步工作就算完成
 * 
 * */
public class ClientToServerTask extends ServerTask {
	
	/**
	 * Shared between callers and the sync thread; every method here that changes or copies the
	 * list locks on the list itself.
	 */
	private List<MessageEvent> messageEventes = new ArrayList<MessageEvent>();
	
	private MessageFacade messageFacade;
	
	private EventSyncThread eventSyncThread;
	
	public ClientToServerTask(){
		// Sync interval of 60000 ms (one minute); task id 3 identifies this task to observers.
		super.setInterval(1000*60);
		super.setTaskId(3);
		messageFacade = new MessageFacadeImpl();
		eventSyncThread = new EventSyncThread();
	}
	
	public void start(){
		eventSyncThread.start();
	}
	
	public void stop(){
		eventSyncThread.interrupt();
		//已中断的线程不能再次启动,所以重新创建
		eventSyncThread = new EventSyncThread();
	}
	
	
	public void addMessageEvent(MessageEvent e){
		synchronized(messageEventes){
			messageEventes.add(e);
		}
	}
	
	
	public List<MessageEvent> getMessageEvents(){
		return messageEventes;
	}
	
	public void setMessageEvents(List<MessageEvent> oriList){		
		synchronized(messageEventes){
			messageEventes.addAll(oriList);
		}
	}
	
	/**
	 * 清除已经成功同步的邮件事件(status为1)
	 * 
	 * **/
	private void clearSuccessEvents(){
		synchronized(messageEventes){
			// Matches are collected first and removed afterwards, because removing inside the
			// for-each loop would throw ConcurrentModificationException.
			List<MessageEvent> successList = new ArrayList<MessageEvent>();
			for(MessageEvent e : messageEventes){
				if(e.getStatus()==1){
					successList.add(e);
				}
			}
			if(successList.size()>0){
			  for(MessageEvent e : successList){
			     messageEventes.remove(e);
			  }
			}
		}  	
	}
	
	/**
	 * Enumerates a copy, so events added while the sync thread works through it wait for the next
	 * pass.
	 */
	public Enumeration<MessageEvent> messageEvents(){
		synchronized(messageEventes){
			return Collections.enumeration(new ArrayList<MessageEvent>(messageEventes));
		}
	}
	
	
	class EventSyncThread extends Thread{
		
		private void stopedThread(){
			notifyStopObservers();
		}
		
		
		@Override
		public void run() {			
			notifyStartObservers();
			try{
			  while(!Thread.interrupted()){
				  if(SyncManager.isConnect()){
					  Enumeration<MessageEvent> messageEventes = messageEvents();
						// Recorded before the loop drains the enumeration, so it still tells
						// whether this pass had any events.
						boolean isChange = messageEventes.hasMoreElements()?true:false;
						while(messageEventes.hasMoreElements()){
							MessageEvent e = messageEventes.nextElement();
							try{						
							  // A true result marks the event 1, and clearSuccessEvents then
							  // removes it; a false result or an exception leaves it queued as -1.
							  if(messageFacade.syncMessageEventToServer(e)){
								e.setStatus(1);
							  }else{
							    e.setStatus(-1);
							  }
							}catch(MessagingException ex){
							  e.setStatus(-1);	
							  ex.printStackTrace();
							}
							e.setSyncDate(new Date());	
						}
						clearSuccessEvents();
						if(isChange){//只有在有数据的条件下才通知Observers
						  notifyObservers();
						}
						// Reached only after a pass; an interrupt during either sleep lands in the
						// catch below and ends the loop.
						Thread.sleep(getInterval());
				  }else{
					  Thread.sleep(1000*60);//默认60秒检查网络
				  }			  
			  }
			}catch(InterruptedException e){
				e.printStackTrace();
			}finally{
				//终止的时候通知观察者
				stopedThread();
			}
		}
		
	}

}
