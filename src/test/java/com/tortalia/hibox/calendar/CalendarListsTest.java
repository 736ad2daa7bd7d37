/*
 * Checks the list screens reached from the month grid: a tapped day's events, stepping between
 * days, the list of all events from the shown month, its search, and an event's detail. Events are
 * seeded on the gateway through Cal before the calendar opens. rows renders every adapter position
 * into a fresh view and joins its visible texts, so each assertion compares what a user would
 * read.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.calendar.CalendarAllEventListActivity;
import com.tortalia.hibox.activity.calendar.CalendarDayEventListActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventDetailActivity;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A day's events (tap on a day), all events from the shown month with search, an event's detail. */
@RunWith(RobolectricTestRunner.class)
public class CalendarListsTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void aTappedDayListsItsEventsByTimeAndStepsDaysAndOpensTheDetail() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		JsonObject standup = Cal.event("Standup", at(today, 9, 0), 15, "Meeting");
		standup.addProperty("location", "Room 4");
		standup.addProperty("desc", "Daily sync");
		JsonObject ann = new JsonObject();
		ann.addProperty("name", "Ann Lee");
		ann.addProperty("mail", "ann@mail.example");
		JsonArray attendees = new JsonArray();
		attendees.add(ann);
		standup.add("attendees", attendees);
		Cal.seed(account, standup);
		// The trip lasts 24 * 60 - 1 = 1439 minutes and is flagged all-day, so it ends at 23:59 of
		// the same day.
		JsonObject trip = Cal.event("Holiday trip", at(today, 0, 0), 24 * 60 - 1, "Holiday");
		trip.addProperty("isAllDay", 1);
		Cal.seed(account, trip);
		Cal.seed(account, Cal.event("Dinner with Bo", at(tomorrow, 19, 30), 90, "Dinner"));

		CalendarActivity calendar = Cal.open(main);
		Cal.tap(Cal.cell(calendar, today));
		CalendarDayEventListActivity day = (CalendarDayEventListActivity) Host.top();
		// The header shows year / month / day with a 1-based month, which date builds to match.
		assertEquals(date(today), ((TextView) day.findViewById(R.id.year_month_date)).getText().toString());
		// All-day events come first, labelled "All day", then timed events by start time. Each row
		// reads time|summary|description, with an empty last part when there is no description.
		assertEquals(Arrays.asList("All day|Holiday trip|", "09:00|Standup|Daily sync"), rows(day));
		day.nextDate(null);
		assertEquals(date(tomorrow), ((TextView) day.findViewById(R.id.year_month_date)).getText().toString());
		assertEquals(Arrays.asList("19:30|Dinner with Bo|"), rows(day));
		// Stepping back from tomorrow returns to today's two events.
		day.preDate(null);
		assertEquals(2, rows(day).size());
		Host.screen(day);

		// Row 1 is Standup, because the all-day trip takes row 0.
		click(day, 1);
		CalendarEventDetailActivity detail = (CalendarEventDetailActivity) Host.top();
		List<String> texts = Host.screen(detail);
		// The end shown is 09:15, the 09:00 start plus its 15 minutes.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Standup", "Room 4", "Ann Lee", "Meeting", "Daily sync",
				CalendarConstant.EVENT_DAY_DETAIL.format(at(today, 9, 0).getTime()), CalendarConstant.EVENT_DAY_DETAIL.format(at(today, 9, 15).getTime()))));
	}

	@Test
	public void allEventsStartAtTheShownMonthByDayAndSearchSummaryPlaceAndText() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		// The review falls in the previous month and the kickoff in the next, which tests where
		// the list starts and that it runs past the shown month.
		Calendar last = Cal.day(5, 10, 0);
		last.add(Calendar.MONTH, -1);
		Calendar next = Cal.day(3, 8, 0);
		next.add(Calendar.MONTH, 1);
		Cal.seed(account, Cal.event("Old review", last, 60, "Business"));
		JsonObject lunch = Cal.event("Team lunch", Cal.day(12, 12, 0), 60, "Lunch");
		lunch.addProperty("location", "Canteen");
		Cal.seed(account, lunch);
		JsonObject call = Cal.event("Call", Cal.day(12, 8, 30), 30, "Call");
		call.addProperty("desc", "about the canteen menu");
		Cal.seed(account, call);
		Cal.seed(account, Cal.event("Kickoff", next, 60, "Meeting"));

		CalendarActivity calendar = Cal.open(main);
		calendar.showEventList(null);
		CalendarAllEventListActivity all = (CalendarAllEventListActivity) Host.top();
		String twelfth = CalendarConstant.EVENT_DAY_CAPTION.format(Cal.day(12, 0, 0).getTime());
		// The review is absent because the list starts at the shown month. Each day gets a caption
		// row, and Call (08:30) comes before Team lunch (12:00) although it was seeded later.
		assertEquals(Arrays.asList(twelfth, "08:30|Call|about the canteen menu", "12:00|Team lunch|",
				CalendarConstant.EVENT_DAY_CAPTION.format(at(next, 0, 0).getTime()), "08:00|Kickoff|"), rows(all));
		Host.screen(all);

		((EditText) all.findViewById(R.id.search_word)).setText("CANTEEN");
		all.doSearch(null);
		assertEquals(Arrays.asList(twelfth, "08:30|Call|about the canteen menu", "12:00|Team lunch|"), rows(all));
		((EditText) all.findViewById(R.id.search_word)).setText("kick");
		all.doSearch(null);
		assertEquals(Arrays.asList(CalendarConstant.EVENT_DAY_CAPTION.format(at(next, 0, 0).getTime()), "08:00|Kickoff|"), rows(all));

		// Position 1 is the Kickoff row, since position 0 is its day caption.
		click(all, 1);
		assertTrue(Host.screen(Host.top()).contains("Kickoff"));
		Host.back();
		// The filter is still applied after returning from the detail.
		assertEquals(Arrays.asList(CalendarConstant.EVENT_DAY_CAPTION.format(at(next, 0, 0).getTime()), "08:00|Kickoff|"), rows(all));
	}

	private static Calendar at(Calendar day, int hour, int minute) {
		// Cloning keeps the date and zone of the day, and the time is reset with seconds and
		// milliseconds zeroed.
		Calendar time = (Calendar) day.clone();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	private static String date(Calendar day) {
		return day.get(Calendar.YEAR) + " / " + (day.get(Calendar.MONTH) + 1) + " / " + day.get(Calendar.DATE);
	}

	/** Each row of the list as its texts joined with "|". */
	private static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a new row view for each position.
			View row = adapter.getView(i, null, activity.getListView());
			List<String> texts = new ArrayList<String>();
			collect(row, texts);
			rows.add(String.join("|", texts));
		}
		return rows;
	}

	/**
	 * Walks the view tree depth-first in child order. It keeps the text of each visible TextView
	 * except the category rectangle, so the parts come out in layout order.
	 */
	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && view.getId() != R.id.category_rectangle)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void click(ListActivity activity, int position) throws Exception {
		ListView list = activity.getListView();
		// The click passes a rendered row view, and Host.idle lets the detail screen open before
		// the caller reads Host.top.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}
}
