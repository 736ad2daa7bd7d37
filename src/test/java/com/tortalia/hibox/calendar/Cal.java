package com.tortalia.hibox.calendar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.model.calendar.CalendarEvent;

import host.CalendarGateway;
import host.Host;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Calendar test helper: events on the gateway, the month grid, taps, the local event table. */
final class Cal {
	/** The gateway's times: UTC. */
	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	static {
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Cal() {
	}

	/** The app started and logged in, with the calendar sync's first round done. */
	static MainActivity started() throws Exception {
		final MainActivity main = App.started();
		Host.waitFor("first calendar sync", new Callable<Boolean>() {
			public Boolean call() {
				return AndroidSyncManager.getInstance(main).getCalendarSyncTask().getLastSyncTime() != null;
			}
		}, 20000);
		return main;
	}

	static String account() {
		return MailAccountManager.getAccount().getId();
	}

	/** A time of this month. */
	static Calendar day(int dayOfMonth, int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	static String text(Calendar time) {
		return FORMAT.format(time.getTime());
	}

	static JsonObject event(String summary, Calendar start, int minutes, String category) {
		JsonObject event = new JsonObject();
		event.addProperty("summary", summary);
		event.addProperty("dtStart", text(start));
		event.addProperty("dtEnd", FORMAT.format(new Date(start.getTimeInMillis() + minutes * 60000L)));
		event.addProperty("category", category);
		event.addProperty("isAllDay", 0);
		return event;
	}

	/** Stores the event on the gateway, as another device of the account would; returns its first instance. */
	static JsonObject seed(String account, JsonObject event) {
		JsonObject reply = CalendarGateway.INSTANCE.handle(account, "POST", Arrays.asList("storeEvent"), event.toString()).getAsJsonObject();
		return reply.getAsJsonArray("result").get(0).getAsJsonObject();
	}

	/** The instances the gateway holds for this month. */
	static JsonArray instances(String account) {
		Calendar from = day(1, 0, 0);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MONTH, 1);
		return CalendarGateway.INSTANCE.handle(account, "GET", Arrays.asList("getEvents", text(from), text(to)), "")
				.getAsJsonObject().getAsJsonArray("result");
	}

	/** The local event table, as the app reads it. */
	static List<CalendarEvent> stored() {
		return new CalendarEventDao(Host.app()).getAllEvents();
	}

	static List<String> summaries(List<CalendarEvent> events) {
		List<String> list = new ArrayList<String>();
		for (CalendarEvent event : events)
			list.add(event.getSummary() + "@" + event.getDtStart());
		return list;
	}

	/** Opens the calendar from the main screen; returns it once its gateway load is done. */
	static CalendarActivity open(MainActivity main) throws Exception {
		main.clickCalendarBtn(new View(main));
		CalendarActivity calendar = (CalendarActivity) Host.top();
		done(calendar, "calendarEventReaderAsyncTask");
		return calendar;
	}

	/** Runs the main thread until the activity's AsyncTask in the named field has finished. */
	static void done(final Activity activity, final String field) throws Exception {
		final Field f = activity.getClass().getDeclaredField(field);
		f.setAccessible(true);
		Host.waitFor(field, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(activity);
				return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
			}
		}, 20000);
	}

	/** The grid cell of the day. */
	static View cell(CalendarActivity calendar, Calendar day) {
		TableLayout table = (TableLayout) calendar.findViewById(R.id.calendar_table);
		Calendar d = Calendar.getInstance();
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				d.setTimeInMillis((Long) row.getChildAt(c).getTag());
				if (d.get(Calendar.YEAR) == day.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
					return row.getChildAt(c);
			}
		}
		return null;
	}

	static boolean marked(View cell) {
		return cell.findViewById(R.id.calendar_event_icon).getVisibility() == View.VISIBLE;
	}

	/** A finger down and up on the view, delivered through its parent as the screen does. */
	static void tap(View view) {
		Host.idle();
		ViewGroup parent = (ViewGroup) view.getParent();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
