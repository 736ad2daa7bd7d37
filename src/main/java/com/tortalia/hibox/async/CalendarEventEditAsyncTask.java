/*
 * Adds, modifies or deletes a calendar event on the server in the background, then mirrors the
 * outcome into the local CalendarEventDao and the shared CalendarManager. A progress dialog is
 * shown around the work, and on success the handler receives a TASK_EDIT_EVENT message.
 * onPreExecute creates the DAOs that doInBackground needs, which AsyncTask's execute ensures by
 * running it first.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.calendar.facade.impl.CalendarFacadeImpl;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.dao.CalendarEventNotifyDao;
import com.tortalia.hibox.result.Result;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;

import java.util.List;

/**
 * 
 * Synchronize calendar data to server in operating calendar
 * 
 * 
 */
public class CalendarEventEditAsyncTask extends
		AsyncTask<String, Integer, Result> {

	private Context context;
	private ProgressDialog progressDialog;
	private CalendarEventDao calendarEventDao;
	private CalendarEventNotifyDao calendarEventNotifyDao;
	private List<CalendarEvent> serverEvents;
	private Handler messageHandler;
	private CalendarEvent event;
	private int mode;
	private CalendarFacade calendarFacade = new CalendarFacadeImpl();
	/**
	 * Set early only for a single-occurrence edit of a recurring event; otherwise editEvent builds
	 * it from the event itself.
	 */
	private CalendarEventNotify eventNotify;
	/**
	 * Notification settings already stored locally for the event's id.
	 */
	private CalendarEventNotify originalEventNotify;

	/**
	 * Does nothing when no dialog was passed in.
	 */
	private void showProgressDialog() {
		if (progressDialog == null)
			return;
		progressDialog.setMessage(context.getText(R.string.process_wait));
		progressDialog.show();
	}

	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public CalendarEventEditAsyncTask(Context context,
			ProgressDialog aDialog, Handler msgHandler,
			int mode, CalendarEvent event) {
		this.context = context;
		this.progressDialog = aDialog;
		this.messageHandler = msgHandler;
		this.mode = mode;
		this.event = event;
	}

	@Override
	protected Result doInBackground(String... params) {
		boolean flag = false;
		// 1: add, 2: edit, 3: remove
		if (mode == Constant.FUNCTION_ADD || mode == Constant.FUNCTION_MODIFY) {
			originalEventNotify = calendarEventNotifyDao.getEventNotify(event
					.getId());
			// For a change to one occurrence (rid set, mod ONE) the stored notification is reused,
			// so editEvent skips stamping new notify values onto the server events.
			if (event.getRid() != null && event.getMod().equals(CalendarConstant.CALENDAR_RECURRENCE_ONE)) {
				eventNotify = originalEventNotify;
			}
			// A null location is sent as an empty string.
			if (event.getLocation() == null) {
				event.setLocation("");
			}
			// A null list means the store failed, and the error text is chosen by mode.
			serverEvents = calendarFacade.storeCalendarEvent2(event);
			if (serverEvents == null) {
				String error=mode == Constant.FUNCTION_ADD ? context.getString(R.string.add_event_fail) : context.getString(R.string.update_event_fail);
				return Result.getResult(flag, error);
			} else {
				return editEvent();
			}
		} else if (mode == Constant.FUNCTION_DELETE) {
			if (event.getRid() == null) {
				// An event without a recurrence id is deleted with mode ALL.
				event.setMod(CalendarConstant.CALENDAR_RECURRENCE_ALL);
			}
			flag = calendarFacade.removeCalendarEvent(event);
			if (!flag)
				return Result.getResult(flag, context.getString(R.string.delete_event_fail));
			else
				return removeEvent();
		}
		// Any other mode gives a null result, so onPostExecute only hides the dialog.
		return null;
	}

	private Result removeEvent() {
		// Runs only after the server confirmed the delete, and removes the event both from the
		// database and from the manager.
		Result result = Result.getEmptyResult();
		calendarEventDao.deleteEvent(event);
		CalendarManager.getInstance().removeEvent(event);
		return result;
	}

	private Result editEvent() {
		Result result = Result.getEmptyResult();
		// If the server returned no events, the events stored locally under the same id are used
		// instead.
		if (serverEvents.size() <= 0) {
			serverEvents = calendarEventDao.getEventsById(event.getId());
		}
		// Both branches remove the event's id from the manager; the else branch first copies the
		// event's notify time and type onto every server event.
		if (eventNotify != null) {
			CalendarManager.getInstance().removeEvent(event.getId(), null);
		} else {
			eventNotify = new CalendarEventNotify(event.getId(),
					event.getNotifyTime(), event.getNotifyType());
			for (CalendarEvent serverEvent : serverEvents) {
				serverEvent.setNotifyTime(eventNotify.getNotifyTime());
				serverEvent.setNotifyType(eventNotify.getNotifyType());
			}
			CalendarManager.getInstance().removeEvent(event.getId(), null);
		}
		// save server event id to local
		calendarEventDao.saveStoredEvents(serverEvents);
		// The manager gets the events only after they are saved locally.
		CalendarManager.getInstance().addEvents(serverEvents);
		return result;
	}

	@Override
	protected void onCancelled() {
		hideProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		hideProgressDialog();
		// A result's message is shown whether or not it succeeded; only a success with a handler
		// set sends the message {THREAD_RESULT_SUCCESS, 0}.
		if (result != null) {
			if (result.getMessage() != null)
				Utility.showMessage(context, result.getMessage());
			if (result.isSuccess() && messageHandler != null) {
				messageHandler.sendMessage(Utility.buildMessage(
						Constant.TASK_EDIT_EVENT, new int[] { Constant.THREAD_RESULT_SUCCESS, 0 }));
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		calendarEventDao = new CalendarEventDao(context);
		calendarEventNotifyDao = new CalendarEventNotifyDao(context);
		// Cleared before each run so that only doInBackground decides whether a stored
		// notification is reused.
		this.eventNotify = null;
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
