/*
 * Shared base for the sync tasks that holds the observer list, the sleep interval, a task id and
 * the time of the last notified update. Subclasses set the interval and the id in their
 * constructors and call the three notify methods from their worker threads. Each notification
 * passes the task id, so one observer can tell the tasks apart.
 */
package com.tortalia.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * 
 * 功能描述：实现服务器端同步处理的抽象类
 */

public abstract class ServerTask {
	
	/**
	 * 事件观察者
	 * */
	private List<ClientObserver> observers = new ArrayList<ClientObserver>();
	
	/**
	 * 服务器端时间轴间隔
	 * 
	 * */
	private long interval;
	
	/**
	 * 本线程的唯一标识
	 * */
	private int taskId;

	
	/**
	 * 上次同步时间
	 * 
	 * **/
	private Date lastSyncTime = null;
	
	
	public void addObserver(ClientObserver o){
		// Duplicates are not checked, so an observer added twice is notified twice; remove drops
		// one entry.
		observers.add(o);
	}
	
	public void removeObserver(ClientObserver o){
		observers.remove(o);
	}
	
	
	public long getInterval() {
		return interval;
	}

	/**
	 * 设置服务器端间隔
	 * */
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	/**
	 * 设置唯一标识
	 * */
	protected void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	
	
	/**
	 * 通知观察者事件更新
	 * 
	 * */
	public void notifyObservers(){
		System.out.println("我是("+taskId+")要通知"+observers.size()+"個人");
		showObservers();
		// Stamped before the observers run, so an update callback that reads getLastSyncTime sees
		// this pass.
		setLastSyncTime(new Date());
		Enumeration<ClientObserver> observerEuem = observers();
		while(observerEuem.hasMoreElements()){
			observerEuem.nextElement().update(taskId);
		}
	}
	
	/**
	 * 通知启动绑定
	 * */
	public void notifyStartObservers(){
		Enumeration<ClientObserver> observerEuem = observers();
		while(observerEuem.hasMoreElements()){
			observerEuem.nextElement().startedService(taskId);
		}
	}
	
	/**
	 * 通知停止绑定
	 * **/
	public void notifyStopObservers(){
		Enumeration<ClientObserver> observerEuem = observers();
		while(observerEuem.hasMoreElements()){
			observerEuem.nextElement().stopedService(taskId);
		}
	}
	
	
	/**
	 * 返回Observers枚举
	 * */
	public Enumeration<ClientObserver> observers(){
		// Collections.enumeration iterates a copy, so observers may be added or removed during a
		// notification.
		return Collections.enumeration(new ArrayList<ClientObserver>(observers));
	}


	public Date getLastSyncTime() {
		return lastSyncTime;
	}


	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	
	@Deprecated
	public void showObservers(){
		System.out.println("=====show begin");
	    for(ClientObserver o:observers){
	    	System.out.println(o);
	    }
	    System.out.println("=====show end");
	}
	
	

}
