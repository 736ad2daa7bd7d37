/*
 * Loads calendar events for a three-month window around the month held by the given Calendar and
 * puts them in the shared CalendarManager. onPreExecute must run first, because it builds the
 * DAOs, decides whether the month is the current one and derives startDate and endDate, and
 * doInBackground reads all of these. For the current month the background step also saves the
 * events locally and replaces the manager's list; for any other month it appends them.
 * onPostExecute hides the dialog, shows any message and, on success, notifies the handler.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.calendar.facade.impl.CalendarFacadeImpl;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.dao.CalendarEventNotifyDao;
import com.tortalia.hibox.result.Result;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarEventReaderAsyncTask extends AsyncTask<String, Integer, Result> {

	private static final String TAG = "CalendarEventReaderAsyncTask";
	private List<CalendarEvent> events;
	private Context context;
	private ProgressDialog progressDialog;
	private Handler messageHandler;
	private CalendarFacade calendarFacade = new CalendarFacadeImpl();
	private CalendarEventDao calendarEventDao;
	private CalendarEventNotifyDao calendarEventNotifyDao;
	
	private Date startDate;
	private Date endDate;
	/**
	 * Set in onPreExecute from the month before the calendar is moved; it decides whether events
	 * are saved locally and whether they replace or add to the manager's list.
	 */
	private boolean isCurrentMonth;
	/**
	 * The caller's Calendar is moved by whole months in onPreExecute and then back, so the month
	 * is the same afterwards, but the day can be clamped: for example the 31st becomes the 30th
	 * after passing through a 30-day month.
	 */
	private Calendar calendar;
	
	private void showProgressDialog() {
		// isCurrentMonth means the calendar is in the current year and month, so loading the current
		// month never shows the dialog.
		if ( isCurrentMonth || progressDialog == null) return;
		progressDialog.setMessage(context.getText(R.string.process_wait_load));
		progressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public CalendarEventReaderAsyncTask(Context context, ProgressDialog progressDialog, Handler messageHandler, Calendar calendar) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.messageHandler = messageHandler;
		this.calendar= calendar;
	}

	@Override
	protected Result doInBackground(String... params) {
		// Every stored notify setting is passed with the window. A null list is treated as
		// failure, while an empty list still counts as success.
		events = calendarFacade.getCalendarEvents(startDate, endDate, calendarEventNotifyDao.getAllEventNotifys());
		if(events == null){
			return Result.getResult(false,context.getString(R.string.get_event_fail));
		}
		// Only the current month is written to the local DAO, so other months the user browses are
		// kept in memory only.
		if(isCurrentMonth)
			calendarEventDao.saveEvents(events);
		
		// For the current month the manager's list is reset to these events; for other months they
		// are added to what is already loaded.
		if(isCurrentMonth)
			CalendarManager.getInstance().setEvents(events);
		else
			CalendarManager.getInstance().addEvents(events);
		
		return Result.getEmptyResult();
	}

	@Override
	protected void onCancelled() {
		hideProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		hideProgressDialog();
		if (result != null) {
			if ( result.getMessage() != null) {
				Utility.showMessage(context,result.getMessage());
			} 
			if (result.isSuccess()) {
				if(messageHandler != null ){
					// A success sends TASK_LOAD_EVENT with THREAD_RESULT_SUCCESS. A failure only
					// shows its message and sends nothing.
					Message msg = Utility.buildMessage(Constant.TASK_LOAD_EVENT, new int[]{Constant.THREAD_RESULT_SUCCESS, 0});
					messageHandler.sendMessage(msg);
				}
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		calendarEventDao = new CalendarEventDao(context);
		calendarEventNotifyDao = new CalendarEventNotifyDao(context);
		Calendar today = Calendar.getInstance();
		
		isCurrentMonth = (today.get(Calendar.YEAR)==calendar.get(Calendar.YEAR))&&(today.get(Calendar.MONTH)==calendar.get(Calendar.MONTH));
		// The calendar goes one month back for startDate, three forward for endDate and two back
		// to restore it. For month m, startDate is the 1st of m-1 and endDate is the 1st of m+2,
		// which covers three whole months.
		calendar.add(Calendar.MONTH, -1);
		this.startDate = CalendarUtility.getDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), 1);

		calendar.add(Calendar.MONTH, 3);
		this.endDate = CalendarUtility.getDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), 1);
		calendar.add(Calendar.MONTH, -2);
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
