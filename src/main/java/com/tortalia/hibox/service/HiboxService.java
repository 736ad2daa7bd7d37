/*
 * Background service that caches server mail, watches for new inbox messages and schedules
 * calendar reminders. Each start command reconfigures and restarts the cache task, launches a
 * fresh new-message check and rebuilds the reminder timer on a worker thread. messageHandler turns
 * new-mail counts into an ongoing notification and logs cache task results that arrive through
 * update. The timer and isDestroyed are guarded by the service's own monitor, so rescheduling and
 * onDestroy cannot interleave.
 */
package com.tortalia.hibox.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.async.NewInboxMessageCheckAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.sync.ClientObserver;
import com.tortalia.hibox.sync.ServerMessageCacheTask;
import com.tortalia.hibox.timer.EventNotification;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class HiboxService extends Service implements ClientObserver {

	private static final String TAG = "HiboxService";

	private AndroidSyncManager syncManager;

	private HiboxBinder hiboxBinder;

	private NewInboxMessageCheckAsyncTask newInboxMessageCheckAsyncTask;

	private Timer timer;

	/**
	 * Written under the service lock in onDestroy and read under it by the rescheduling thread, so
	 * no timer is made after destruction.
	 */
	private boolean isDestroyed;

	private List<CalendarEvent> events;

	private boolean isActivityExist;

	/**
	 * Notification ids; new-mail notifications always use 0, so each one replaces the last.
	 */
	public static final int NOTIFY_ID_NEW_MAIL = 0;
	public static final int NOTIFY_ID_CALENDAR_EVENT = 1;

	private NotificationManager notificationManager;

	private CalendarEventDao calendarEventDao;

	public boolean isActivityExist() {
		return isActivityExist;
	}

	public void setActivityExist(boolean isActivityExist) {
		this.isActivityExist = isActivityExist;
	}

	public HiboxService() {
		this.hiboxBinder = new HiboxBinder();

	}

	public class HiboxBinder extends Binder {
		public HiboxService getService() {
			return HiboxService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		isActivityExist = true;
		// syncManager is null on a first create; otherwise the old registration is removed first.
		if (syncManager != null) {
			syncManager.getServerMessageCacheTask().removeObserver(this);
		}
		syncManager = AndroidSyncManager.getInstance(this.getApplicationContext());
		syncManager.getServerMessageCacheTask().addObserver(this);
		super.onCreate();

		// Set here, so reScheduleCalendarEvent, started from onStartCommand, always finds it.
		calendarEventDao = new CalendarEventDao(getApplicationContext());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// The cache task is stopped, given its cache type and amounts, then started again, in that
		// order.
		syncManager.getServerMessageCacheTask().stop();
		syncManager.getServerMessageCacheTask().setCacheType(ServerMessageCacheTask.CACHE_TYPE_BY_AMOUNT);
		syncManager.getServerMessageCacheTask().setCacheAmount(100, 20);
		syncManager.getServerMessageCacheTask().start();
		activeNewMessageCheck();
		activeEventNotifyCheck();
		super.onStartCommand(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);

	}

	public void stopSyncManager() {
		Log.d(TAG, "stopSyncManager");
		syncManager.getServerMessageCacheTask().stop();
	}

	public void startSyncManager() {
		Log.d(TAG, "startSyncManager");
		syncManager.getServerMessageCacheTask().start();
	}

	private void activeNewMessageCheck() {
		// A running check is interrupted before a new one replaces it. The thread pool executor
		// lets the check run beside other AsyncTasks instead of queueing behind them.
		if (newInboxMessageCheckAsyncTask != null && !newInboxMessageCheckAsyncTask.isCancelled())
			newInboxMessageCheckAsyncTask.cancel(true);

		newInboxMessageCheckAsyncTask = new NewInboxMessageCheckAsyncTask(getApplicationContext(), messageHandler);
		newInboxMessageCheckAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void activeEventNotifyCheck() {
		reScheduleCalendarEvent();
	}

	/**
	 * Events are loaded from the database and timers built on a new thread, not the caller's.
	 */
	public void reScheduleCalendarEvent() {

		new Thread() {
			public void run() {
				// One run at a time, and none after onDestroy, so no earlier or later timer is left
				// running.
				synchronized (HiboxService.this) {
					// Cancelling drops every reminder the earlier timer still held.
					if (timer != null) {
						try {
							timer.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (isDestroyed)
						return;

					timer = new Timer();
					events = calendarEventDao.getAllEvents();
					Calendar cal = Calendar.getInstance();
					for (CalendarEvent evt : events) {
						Date date = CalendarUtility.getNotifyTime(evt);
						// Only reminders due now or later are scheduled: a notify time of 10:00
						// with the clock at 10:05 is skipped, as is a null time.
						if (date != null && date.getTime() >= cal.getTimeInMillis()) {
							timer.schedule(new EventNotification(HiboxService.this, notificationManager, evt), date);
						}
					};
				}
				super.run();
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Same lock as the rescheduling thread: either it sees isDestroyed and builds no timer, or
		// its timer is cancelled here.
		synchronized (this) {
			isDestroyed = true;
			if (timer != null) {
				timer.cancel();
			}
		}
		syncManager.getServerMessageCacheTask().removeObserver(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return this.hiboxBinder;
	}

	/**
	 * Only the cache task (id 2) is handled. It goes to messageHandler as message 5 with 1 for
	 * success or 2 for failure.
	 */
	@Override
	public void update(int taskId, boolean success) {
		if (taskId == 2) {
			messageHandler.sendMessage(Utility.buildMessage(Constant.TASK_BACKUP_MAIL, new int[] { success == true ? 1
					: 2, 0 }));
		}
	}

	@Override
	public void startedService(int taskId) {}

	@Override
	public void stopedService(int taskId) {}

	/**
	 * Tapping opens EnvelopeActivity with the extra byNotify "Y"; single-top reuses the activity
	 * if it is already on top.
	 */
	private void notifyNewMail(int newMailCount, int newUnreadMailCount) {
		Intent intent = new Intent(this, EnvelopeActivity.class);
		intent.putExtra("byNotify", "Y");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon_notification_newmail).setShowWhen(true)
				.setContentTitle(getString(R.string.new_mail_notify))
				.setContentText(this.getString(R.string.new_mail_count_notify, newMailCount, newUnreadMailCount)).setContentIntent(contentIntent).build();
		// Assignment replaces any flags the builder set; the result is ongoing and not cleared by
		// clear-all.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFY_ID_NEW_MAIL, notification);
	}

	/**
	 * The Handler binds to the thread creating the service, so update calls and the new-message
	 * check are handled there.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int msgId = msg.what;
			switch (msgId) {

			case Constant.TASK_CHECK_NEW_MESSAGE:
				// arg1 is the new mail count and arg2 the new unread count, both filled into the
				// notification text.
				notifyNewMail(msg.arg1, msg.arg2);
				break;

			case Constant.TASK_BACKUP_MAIL:
				if (msg.arg1 == 1) {
					Log.i(TAG, "backup mail success");
				} else {
					Log.i(TAG, "backup mail fail");
				}
				break;

			}
			super.handleMessage(msg);
		}

	};

}
