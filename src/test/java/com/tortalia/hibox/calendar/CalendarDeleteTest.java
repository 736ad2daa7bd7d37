/*
 * Drives deletes through the screens a user would use, for a weekly repeating event and a single
 * event. It seeds both events on the gateway through Cal and opens the month grid. Each delete
 * then runs through the edit screen's delete action, and for the series also through the "this
 * event or all" dialog, using the helpers in CalendarEditTest. After each delete the test checks
 * three views of the same data: the gateway's instances for the month, the local event table and
 * the grid cell's event icon.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.calendar.CalendarDayEventListActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventDetailActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventEditActivity;
import com.tortalia.hibox.dao.CalendarEventNotifyDao;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Delete one instance of a repeating event, all of it, and a single event. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDeleteTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void deleteOneInstanceThenTheWholeSeriesThenASingleEvent() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		JsonObject yoga = Cal.event("Yoga", Cal.day(1, 7, 0), 60, "Personal");
		yoga.addProperty("frequency", "WEEKLY");
		yoga.addProperty("until", Cal.text(Cal.day(28, 23, 59)));
		String yogaId = Cal.seed(account, yoga).get("id").getAsString();
		Cal.seed(account, Cal.event("Dentist", Cal.day(10, 16, 0), 30, "Personal"));
		CalendarActivity calendar = Cal.open(main);
		// Yoga runs weekly from day 1 until day 28 at 23:59, which gives instances on days 1, 8,
		// 15 and 22. Adding the Dentist event makes 5 local rows.
		assertEquals(5, Cal.stored().size());

		CalendarEventEditActivity edit = CalendarEditTest.openEdit(calendar, Cal.day(8, 0, 0));
		edit.doDeleteEvent(null);
		// Item 0 of the dialog removes only the day-8 instance, as the asserts below show.
		CalendarEditTest.choose(0);
		CalendarEditTest.submitted(edit);
		// Once the gateway answers, the detail screen under the edit screen is closing too, so
		// Host.back lands on the day list, which is now empty.
		assertTrue(Host.top() instanceof CalendarEventDetailActivity && Host.top().isFinishing());
		CalendarDayEventListActivity day = (CalendarDayEventListActivity) Host.back();
		assertEquals(0, day.getListView().getAdapter().getCount());
		// The day-8 instance is gone from the gateway while the other three Yoga dates and the
		// Dentist event remain, and starts orders them by start time.
		assertEquals(Arrays.asList("Yoga@" + Cal.text(Cal.day(1, 7, 0)), "Dentist@" + Cal.text(Cal.day(10, 16, 0)),
				"Yoga@" + Cal.text(Cal.day(15, 7, 0)), "Yoga@" + Cal.text(Cal.day(22, 7, 0))), starts(Cal.instances(account)));
		assertEquals(4, Cal.stored().size());
		Host.back();
		assertFalse(Cal.marked(Cal.cell(calendar, Cal.day(8, 0, 0))));
		assertTrue(Cal.marked(Cal.cell(calendar, Cal.day(15, 0, 0))));

		edit = CalendarEditTest.openEdit(calendar, Cal.day(15, 0, 0));
		edit.doDeleteEvent(null);
		// Item 1 of the dialog deletes every instance of the series.
		CalendarEditTest.choose(1);
		CalendarEditTest.submitted(edit);
		// These two steps close the detail screen and the day list, which brings the grid back for
		// the cell checks.
		Host.back();
		Host.back();
		assertEquals(Arrays.asList("Dentist@" + Cal.text(Cal.day(10, 16, 0))), starts(Cal.instances(account)));
		assertEquals(Arrays.asList("Dentist@" + Cal.text(Cal.day(10, 16, 0))), Cal.summaries(Cal.stored()));
		// Deleting the series also drops the reminder row stored under its id.
		assertNull(new CalendarEventNotifyDao(main).getEventNotify(yogaId));
		assertFalse(Cal.marked(Cal.cell(calendar, Cal.day(22, 0, 0))));

		edit = CalendarEditTest.openEdit(calendar, Cal.day(10, 0, 0));
		// A non-repeating event opens no dialog, so no choose call is made before submitting.
		edit.doDeleteEvent(null);
		CalendarEditTest.submitted(edit);
		assertEquals(0, Cal.instances(account).size());
		assertEquals(0, Cal.stored().size());
	}

	/**
	 * Builds "summary@dtStart" strings and sorts them on the part from '@' on. Gateway times are
	 * fixed-width UTC digits, so text order is time order. Because the sort is stable, equal
	 * starts keep the gateway's order.
	 */
	private static java.util.List<String> starts(JsonArray instances) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		for (int i = 0; i < instances.size(); i++) {
			JsonObject instance = instances.get(i).getAsJsonObject();
			list.add(instance.get("summary").getAsString() + "@" + instance.get("dtStart").getAsString());
		}
		java.util.Collections.sort(list, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				return a.substring(a.indexOf('@')).compareTo(b.substring(b.indexOf('@')));
			}
		});
		return list;
	}
}
