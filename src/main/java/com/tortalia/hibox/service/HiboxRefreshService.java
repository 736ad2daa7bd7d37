/*
 * Service that drives three sync tasks of the shared AndroidSyncManager: server-to-client mail,
 * calendar, and address book. It registers as observer of all three in onCreate and unregisters in
 * onDestroy, while a timer starts the address book sync periodically. Task results come back
 * through update, which may reload calendar events and then relays the result to registered
 * ServiceObservers. Clients bind through HiboxRefreshBinder to get the instance and call
 * refreshMail, the start and stop methods, and register.
 */
package com.tortalia.hibox.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.sync.ClientObserver;
import com.tortalia.hibox.sync.ServerToClientTask;
import com.tortalia.manager.CalendarManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HiboxRefreshService extends Service implements ClientObserver {

	private static final String TAG = "HiboxRefreshService";

	private AndroidSyncManager syncManager;

	private HiboxRefreshBinder hiboxRefreshBinder;

	/**
	 * A daemon timer, so its thread does not keep the process alive; it is cancelled in onDestroy.
	 */
	private Timer pabSyncTimer = new Timer(true);

	/**
	 * Not synchronized; an observer registered twice is notified twice, and unregister removes one
	 * entry.
	 */
	private List<ServiceObserver> observers = new ArrayList<ServiceObserver>();

	public HiboxRefreshService() {
		this.hiboxRefreshBinder = new HiboxRefreshBinder();
		
	}

	public class HiboxRefreshBinder extends Binder {
		public HiboxRefreshService getService() {
			return HiboxRefreshService.this;
		}
	}

	public void register(ServiceObserver observer) {
		this.observers.add(observer);
		Log.d(TAG, "register.count=" + this.observers.size());
	}

	public void unregister(ServiceObserver observer) {
		this.observers.remove(observer);
	}

	/**
	 * Synchronized so concurrent calls don't interleave stop, setup and start on the shared task.
	 * The task is stopped before its folder and minimum uid change; a null folder is still set,
	 * but no minimum uid is.
	 */
	public synchronized void refreshMail(int mode, String folderFullName, long minSyncUid) {
		Log.d(TAG, "refreshMail");
		syncManager.getServerToClientTask().stop();
		syncManager.getServerToClientTask().setFolderName(folderFullName);
		if (folderFullName != null){
			syncManager.getServerToClientTask().setMinUid(folderFullName, minSyncUid);
		}
		syncManager.getServerToClientTask().start(mode);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {

		// syncManager is null on a first create; otherwise the old registration is removed before
		// a new one is added.
		if (syncManager != null) {
			syncManager.getServerToClientTask().removeObserver(this);
		}
		syncManager = AndroidSyncManager.getInstance(this.getApplicationContext());
		syncManager.getServerToClientTask().addObserver(this);
		syncManager.getCalendarSyncTask().addObserver(this);
		syncManager.getPabSyncTask().addObserver(this);
		// The address book syncs every interval, the first time one interval after the start.
		pabSyncTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				syncManager.getPabSyncTask().start();
			}
		}, syncManager.getPabSyncTask().getInterval(), syncManager.getPabSyncTask().getInterval());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command restarts the sync task in MODE_ALL.
		syncManager.getServerToClientTask().restart(ServerToClientTask.MODE_ALL);
		// Each start command also starts the calendar sync.
		syncManager.getCalendarSyncTask().start();
		super.onStartCommand(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);

	}

	public void stopSyncManager() {
		Log.d(TAG, "stopSyncManager");
		syncManager.getServerToClientTask().stop();
	}

	public void startSyncManager() {
		Log.d(TAG, "startSyncManager");
		 syncManager.getServerToClientTask().start(ServerToClientTask.MODE_ALL);
	}
	
	@Override
	public void onDestroy() {
		pabSyncTimer.cancel();
		syncManager.getServerToClientTask().removeObserver(this);
		syncManager.getCalendarSyncTask().removeObserver(this);
		syncManager.getPabSyncTask().removeObserver(this);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.hiboxRefreshBinder;
	}

	/**
	 * Maps task ids to observer types: 1 to 2 after saveMail, 11 to 3, 21 to 4 after
	 * saveCalendarEvent. Other types are ignored.
	 */
	@Override
	public void update(int taskId, boolean success) {
		if (taskId == 1) {
			saveMail();
			notifyObservers(Constant.TASK_REFRESH_MAIL, success);
		} else if (taskId == 11) {
			notifyObservers(Constant.TASK_REFRESH_PAB, success);
		}else if (taskId == 21) {
						saveCalendarEvent();
						notifyObservers(Constant.TASK_REFRESH_CALENDAR, success);
		}
		
	}

	@Override
	public void startedService(int taskId) {}

	@Override
	public void stopedService(int taskId) {}

	/**
	 * Each observer gets the service id, the task constant, 1 for success or 2 for failure, and
	 * null data.
	 */
	private void notifyObservers(int type, boolean result) {
		for (ServiceObserver observer : this.observers) {
			int st = 1;
			if (result != true) {
				st = 2;
			}
			observer.responseFromService(Constant.SERVICE_HIBOX_REFRESH, type, st, null);
		}
	}

	private void saveMail() {

	}

	/**
	 * Reloads all events from the database into the CalendarManager instance, before observers
	 * hear of the calendar sync.
	 */
	private void saveCalendarEvent() {
		CalendarManager.getInstance().setEvents(new CalendarEventDao(getApplicationContext()).getAllEvents());
	}
	
}
