/*
 * Robolectric tests of the calendar's month screen, with events seeded on the gateway through Cal
 * before the screen opens. The first test checks the grid, the marks on days that have events,
 * moving between months and the category filter. The second makes the gateway reject the account
 * and checks that the screen says so while still marking events stored on an earlier open. Each
 * test ends with Host.down, so no host state carries into the next test.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.calendar.CalendarCategoryPickerActivity;

import host.GatewayServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Month view: today, days with events by category, month navigation; events loaded from the gateway. */
@RunWith(RobolectricTestRunner.class)
public class CalendarMonthTest {
	/**
	 * JUnit runs this after every test, whether it passed or failed.
	 */
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void monthMarksTodayAndEventDaysOfTheCategoryAndMovesBetweenMonths() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		Calendar today = Calendar.getInstance();
		// The other day is the 10th, or the 11th when today is the 10th, so it never shares
		// today's cell; for example, when today is the 10th it becomes the 11th at 15:00.
		Calendar other = Cal.day(today.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10, 15, 0);
		// The empty day is the 20th, or the 21st when today is the 20th, so it can be neither
		// today nor the other day (10th or 11th).
		Calendar empty = Cal.day(today.get(Calendar.DAY_OF_MONTH) == 20 ? 21 : 20, 0, 0);
		// Setting the 15th before adding a month keeps the day valid in any month.
		Calendar next = Cal.day(15, 9, 0);
		next.add(Calendar.MONTH, 1);
		// This seeds three events: today in Business, the other day in Personal, and next month in
		// Business, which the category filter later tells apart.
		Cal.seed(account, Cal.event("Budget review", Cal.day(today.get(Calendar.DAY_OF_MONTH), 10, 0), 60, "Business"));
		Cal.seed(account, Cal.event("Dentist", other, 30, "Personal"));
		Cal.seed(account, Cal.event("Conference", next, 480, "Business"));

		CalendarActivity calendar = Cal.open(main);
		Host.screen(calendar);
		assertEquals(today.get(Calendar.YEAR) + " / " + (today.get(Calendar.MONTH) + 1), text(calendar, R.id.year_month));
		TableLayout table = (TableLayout) calendar.findViewById(R.id.calendar_table);
		Calendar first = Calendar.getInstance();
		// Each cell's tag holds its day as epoch millis, so the first cell of the first row gives
		// the grid's start. The grid starts on a Sunday and has six rows, and 6 × 7 = 42 cells
		// cover even a 31-day month that starts on a Saturday (6 + 31 = 37).
		first.setTimeInMillis((Long) ((ViewGroup) table.getChildAt(0)).getChildAt(0).getTag());
		assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
		assertEquals(6, table.getChildCount());
		View todayCell = Cal.cell(calendar, today);
		assertEquals(View.VISIBLE, todayCell.findViewById(R.id.calendar_top_label).getVisibility());
		assertTrue(Cal.marked(todayCell));
		assertTrue(Cal.marked(Cal.cell(calendar, other)));
		assertFalse(Cal.marked(Cal.cell(calendar, empty)));
		// All three events are stored, next month's included, before that month has been shown.
		assertEquals(3, Cal.stored().size());

		// A month change reads its events in the background, so each change waits on the reader
		// task before anything is checked.
		calendar.nextMonth(null);
		Cal.done(calendar, "calendarEventReaderAsyncTask");
		assertEquals(next.get(Calendar.YEAR) + " / " + (next.get(Calendar.MONTH) + 1), text(calendar, R.id.year_month));
		assertTrue(Cal.marked(Cal.cell(calendar, next)));
		// Going back to today is checked without waiting on the reader task.
		calendar.gotoToday(null);
		assertEquals(today.get(Calendar.YEAR) + " / " + (today.get(Calendar.MONTH) + 1), text(calendar, R.id.year_month));
		// Going back and then forward again returns to the current month, which the category check
		// below expects.
		calendar.preMonth(null);
		Cal.done(calendar, "calendarEventReaderAsyncTask");
		calendar.nextMonth(null);
		Cal.done(calendar, "calendarEventReaderAsyncTask");

		calendar.goCategory(null);
		CalendarCategoryPickerActivity picker = (CalendarCategoryPickerActivity) Host.top();
		ListView list = (ListView) picker.findViewById(R.id.category_list);
		// The picker lists 20 rows, and row 0 is the "all" entry, which is checked by default.
		assertEquals(20, list.getAdapter().getCount());
		View all = list.getAdapter().getView(0, null, list);
		assertEquals(Host.app().getString(R.string.category_all), ((TextView) all.findViewById(R.id.category_name)).getText().toString());
		assertEquals(View.VISIBLE, all.findViewById(R.id.check_icon).getVisibility());
		// In this list, row 9 is the Personal category.
		int personal = 9;
		list.performItemClick(list.getAdapter().getView(personal, null, list), personal, personal);
		assertEquals(View.VISIBLE, list.getAdapter().getView(personal, null, list).findViewById(R.id.check_icon).getVisibility());
		picker.doComplete(null);
		assertTrue(Host.back() == calendar);
		// With only Personal shown, today's Business event no longer marks its cell, while the
		// Personal event on the other day still does.
		assertFalse(Cal.marked(Cal.cell(calendar, today)));
		assertTrue(Cal.marked(Cal.cell(calendar, other)));
		Host.screen(calendar);
	}

	@Test
	public void aFailedLoadSaysSoAndKeepsTheStoredEvents() throws Exception {
		// The first open stores today's event locally, and then the screen is left.
		MainActivity main = Cal.started();
		String account = Cal.account();
		Calendar today = Calendar.getInstance();
		Cal.seed(account, Cal.event("Budget review", Cal.day(today.get(Calendar.DAY_OF_MONTH), 10, 0), 60, "Business"));
		Cal.open(main);
		Host.back();

		// With the account's password changed on the gateway, the next load fails.
		GatewayServer.start().addAccount(account, "changed elsewhere");
		CalendarActivity calendar = Cal.open(main);
		assertEquals(Host.app().getString(R.string.get_event_fail), ShadowToast.getTextOfLatestToast());
		// The failed load does not clear the local store: today stays marked and the one stored
		// event remains.
		assertTrue(Cal.marked(Cal.cell(calendar, today)));
		assertEquals(1, Cal.stored().size());
	}

	private static String text(CalendarActivity calendar, int id) {
		return ((TextView) calendar.findViewById(id)).getText().toString();
	}
}
