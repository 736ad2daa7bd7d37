/*
 * Periodically pulls calendar events for a window around the current month from the server and
 * saves them locally, reporting each pass to observers. One CalendarSyncThread loops: sync, notify
 * the result, then sleep for the task interval. It ends when interrupted or when the interval is
 * not positive. start(), stop() and restart() manage that thread, and a new one is made after
 * stop() because a Java Thread can be started only once.
 */
package com.tortalia.hibox.sync;

import android.content.Context;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.calendar.facade.impl.CalendarFacadeImpl;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.dao.CalendarEventNotifyDao;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarSyncTask extends ServerTask {

	private Context context;
	private CalendarEventDao calendarEventDao;
	private CalendarEventNotifyDao calendarEventNotifyDao;
	private CalendarFacade calendarFacade = new CalendarFacadeImpl();

	private CalendarSyncThread calendarSyncThread;

	public CalendarSyncTask(Context context) {
		this.context = context;
		// 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours, well inside int range.
		this.setInterval(6 * 60 * 60 * 1000);
		setTaskId(21);
		calendarEventDao = new CalendarEventDao(this.context);
		calendarEventNotifyDao = new CalendarEventNotifyDao(this.context);
		calendarSyncThread = new CalendarSyncThread();

	}

	public void start() {
		// Stopped threads are replaced, an unstarted one is started, and a running one is left
		// alone.
		if (this.calendarSyncThread.isTerminated()) {
			this.calendarSyncThread = new CalendarSyncThread();
			this.calendarSyncThread.start();
		} else if (!calendarSyncThread.isAlive()) {
			this.calendarSyncThread.start();
		}
	}

	public void stop() {
		this.calendarSyncThread.interrupt();
	}

	public void restart() {
		this.stop();
		this.start();
	}

	class CalendarSyncThread extends Thread {
		/**
		 * Set by interrupt(), so start() can tell a stopped thread from a fresh one.
		 */
		private boolean isTerminated = false;

		@Override
		public synchronized void start() {
			super.start();
			isTerminated = false;
			// Observers hear of the start on the caller's thread, right after the worker is
			// launched.
			CalendarSyncTask.this.notifyStartObservers();
		}

		@Override
		public void interrupt() {
			isTerminated = true;
			super.interrupt();
		}

		public boolean isTerminated() {
			return isTerminated;
		}

		private void stopedThread() {
			CalendarSyncTask.this.notifyStopObservers();
		}

		private boolean synCalendarEvent() {
			Calendar calendar = Calendar.getInstance();
			// Back one month, then forward three: run in May, the start date is built from April
			// and the end date from July, day 1 of each.
			calendar.add(Calendar.MONTH, -1);
			Date startDate = CalendarUtility.getDate(
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					1);
			calendar.add(Calendar.MONTH, 3);
			Date endDate = CalendarUtility.getDate(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), 1);
			calendar.add(Calendar.MONTH, -2);
			// The window's events replace the stored ones, keeping the local reminder settings.
			List<CalendarEvent> events = calendarFacade.getCalendarEvents(startDate, endDate, calendarEventNotifyDao.getAllEventNotifys());
			// A null list counts as a failed pass, and nothing is saved.
			if (events == null) {
				return false;
			}
			calendarEventDao.saveEvents(events);
			return true;
		}

		@Override
		public void run() {
			try {
				// Checks the interrupt status and the flag, so a stop during a sync pass ends the
				// loop before the next sleep.
				while (!Thread.interrupted() && !isTerminated()) {
					if (synCalendarEvent()) {
						CalendarSyncTask.this.notifyObservers(true);
					} else {
						CalendarSyncTask.this.notifyObservers(false);
					}
					// A non-positive interval gives a single pass.
					if (CalendarSyncTask.this.getInterval() <= 0) {
						break;
					}
					// An interrupt during the sleep throws InterruptedException, which ends the
					// loop without a log.
					Thread.sleep(CalendarSyncTask.this.getInterval());
				}
			} catch (InterruptedException e) {

			} finally {
				// Runs on every exit, including an exception thrown by the sync, so stop observers
				// are always told.
				stopedThread();
			}
		}
	}

}
