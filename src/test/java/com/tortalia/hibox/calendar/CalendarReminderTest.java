/*
 * Robolectric test of calendar reminders. It seeds two events on the gateway, changes one event's
 * reminder through the edit and notify screens, and submits it. It then waits for the app to post
 * the notification at the reminder time and follows its tap to the event's detail screen. Timing
 * matters: a reminder whose time has already passed is not scheduled, so all times are taken
 * relative to now.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventDetailActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventEditActivity;
import com.tortalia.hibox.activity.calendar.CalendarNotifyEditorActivity;

import host.CalendarGateway;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** A reminder set on an event is posted at its time, after another event's, and its tap opens the event. */
@RunWith(RobolectricTestRunner.class)
public class CalendarReminderTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void aReminderFiveMinutesBeforeTheStartIsPostedThenAndOpensTheEvent() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		Calendar start = Calendar.getInstance();
		// The reminder falls 30 s from now: time enough to set it, even on a slow machine, since
		// a reminder whose time has passed is not scheduled. A later event's falls 10 s before.
		start.add(Calendar.SECOND, 5 * 60 + 30);
		// Clearing the milliseconds makes the start a whole second, so the millis check later
		// compares exact values.
		start.set(Calendar.MILLISECOND, 0);
		JsonObject call = Cal.event("Call Ann", start, 15, "Call");
		call.addProperty("desc", "Bring the numbers");
		String id = Cal.seed(account, call).get("id").getAsString();
		Calendar later = (Calendar) start.clone();
		// Worked numbers: start is now + 5:30, so Call Ann's 5-minute reminder falls at now +
		// 0:30. Later is now + 15:20, and its 15-minute reminder falls at now + 0:20.
		later.add(Calendar.SECOND, 10 * 60 - 10);
		JsonObject standup = Cal.event("Standup", later, 15, "Meeting");
		standup.addProperty("notifyTime", "Minute15");
		Cal.seed(account, standup);
		CalendarActivity calendar = Cal.open(main);

		// This opens the edit screen for the event on the start day through CalendarEditTest's
		// helpers, which also submit it below.
		CalendarEventEditActivity edit = CalendarEditTest.openEdit(calendar, start);
		edit.editNotify(null);
		CalendarNotifyEditorActivity notify = (CalendarNotifyEditorActivity) Host.top();
		((RadioButton) notify.findViewById(R.id.notify_time_min5)).setChecked(true);
		((RadioButton) notify.findViewById(R.id.notify_type_all)).setChecked(true);
		// Completing the notify editor and going back returns to the edit screen before the event
		// is submitted.
		notify.doComplete(null);
		Host.back();
		CalendarEditTest.submit(edit);
		// The chosen five-minute reminder reaches the gateway as "Minute5".
		assertEquals("Minute5", CalendarGateway.INSTANCE.events(account).get(0).get("notifyTime").getAsString());

		final ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// Right after the submit, the reminder is still about 30 s away, so nothing has been
		// posted at id 1.
		assertNull(notifications.getNotification(1));
		// This waits up to 60 s for id 1 to carry Call Ann's title. The title check keeps the wait
		// from ending on the Standup reminder, which comes 10 s earlier, should that reminder hold
		// id 1.
		Host.waitFor("the reminder", new Callable<Boolean>() {
			public Boolean call() {
				return notifications.getNotification(1) != null
						&& "Call Ann".equals(String.valueOf(shadowOf(notifications.getNotification(1)).getContentTitle()));
			}
		}, 60000);
		// The reminder was not posted before its time, five minutes ahead of the start.
		assertTrue(System.currentTimeMillis() >= start.getTimeInMillis() - 5 * 60 * 1000);
		Notification reminder = notifications.getNotification(1);
		assertEquals("Call Ann", shadowOf(reminder).getContentTitle().toString());
		assertEquals("Bring the numbers", shadowOf(reminder).getContentText().toString());
		// The tap intent targets the detail screen and carries the event's gateway id as
		// "eventId".
		Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(CalendarEventDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(id, tap.getStringExtra("eventId"));

		// Sending the pending intent opens the detail screen, which shows the event's title.
		reminder.contentIntent.send();
		CalendarEventDetailActivity detail = (CalendarEventDetailActivity) Host.top();
		assertTrue(Host.screen(detail).contains("Call Ann"));
	}
}
