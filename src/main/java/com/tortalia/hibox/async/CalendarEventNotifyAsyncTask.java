/*
 * Reads all calendar events through CalendarEventDao and creates a Timer before it runs, while its
 * background step returns null at once and schedules nothing on the timer. Cancelling the task
 * cancels the timer.
 */
package com.tortalia.hibox.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.List;
import java.util.Timer;

/**
 * 
 * Calendar event prompts (no longer used)
 * 
 * 
 */
@Deprecated
public class CalendarEventNotifyAsyncTask extends
		AsyncTask<String, Integer, String> {

	private Context context;
	private CalendarEventDao calendarEventDao;
	private List<CalendarEvent> events;
	private Timer timer;
	private Handler messageHandler;

	public CalendarEventNotifyAsyncTask(Context context,
			Handler messageHandler) {
		this.context = context;
		this.messageHandler = messageHandler;
	}

	@Override
	protected void onCancelled() {
		// The timer exists only once onPreExecute has run.
		timer.cancel();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		calendarEventDao = new CalendarEventDao(this.context);
		// All events are read on the UI thread, since onPreExecute runs there.
		events = calendarEventDao.getAllEvents();
		timer = new Timer();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

}
