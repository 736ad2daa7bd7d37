/*
 * Process-wide holder that builds the four sync tasks once, with the Context of the first
 * getInstance() call, and hands them out through getters. Callers start the tasks. destory() stops
 * the server-to-client, message cache and calendar tasks and then drops the instance.
 */
package com.tortalia.hibox.sync;

import android.content.Context;

public class AndroidSyncManager {
	private Context context;
	private ServerToClientTask serverToClientTask;
	private ServerMessageCacheTask serverMessageCacheTask;
	private PabSyncTask pabSyncTask;
	private CalendarSyncTask calendarSyncTask;

	private static AndroidSyncManager syncManager;

	private AndroidSyncManager(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Builds every task; none is started here.
	 */
	private void init() {
		serverToClientTask = new ServerToClientTask(context);
		serverMessageCacheTask = new ServerMessageCacheTask(context);
		calendarSyncTask = new CalendarSyncTask(context);
		pabSyncTask = new PabSyncTask(context);

	}

	/**
	 * Later calls ignore their context; the one given first is kept until destory().
	 */
	public static synchronized AndroidSyncManager getInstance(Context context) {
		if (AndroidSyncManager.syncManager == null) {
			AndroidSyncManager.syncManager = new AndroidSyncManager(context);
		}
		return AndroidSyncManager.syncManager;
	}

	/**
	 * The tasks are stopped before the instance is dropped; the next getInstance() builds fresh
	 * tasks.
	 */
	public static void destory() {
		if (AndroidSyncManager.syncManager != null) {
			// Each getter is read before the instance is cleared, so the tasks stopped are the
			// ones handed out so far.
			AndroidSyncManager.syncManager.getServerToClientTask().stop();
			AndroidSyncManager.syncManager.getServerMessageCacheTask().stop();
			AndroidSyncManager.syncManager.getCalendarSyncTask().stop();
			AndroidSyncManager.syncManager = null;
		}
	}

	public ServerToClientTask getServerToClientTask() {

		return serverToClientTask;
	}

	public ServerMessageCacheTask getServerMessageCacheTask() {

		return serverMessageCacheTask;
	}

	public PabSyncTask getPabSyncTask() {
		return pabSyncTask;
	}

	public CalendarSyncTask getCalendarSyncTask() {
		return calendarSyncTask;
	}

}
