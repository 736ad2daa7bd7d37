/*
 * Robolectric test of the periodic calendar sync. An event is seeded on the gateway for a new user
 * on a fresh install, the user logs in, and the test waits for the sync task's first round. It
 * then checks that the event is both stored locally and held by CalendarManager, although the
 * calendar screen was never opened.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.LoginActivity;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.manager.CalendarManager;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** The periodic calendar sync: its first round, at the log-in, brings the gateway's events into the app. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void theFirstSyncRoundStoresTheGatewaysEventsWithoutOpeningTheCalendar() throws Exception {
		String account = App.newUser();
		App.freshInstall();
		Calendar today = Calendar.getInstance();
		Cal.seed(account, Cal.event("Budget review", Cal.day(today.get(Calendar.DAY_OF_MONTH), 10, 0), 60, "Business"));

		Host.launch();
		// Log-in is the step that starts the sync round checked below.
		final MainActivity main = (MainActivity) App.logIn((LoginActivity) Host.top(), account, App.PASSWORD, true);
		// A last sync time that is not null means the first round has finished; the wait gives up
		// after 20 s.
		Host.waitFor("the sync round", new Callable<Boolean>() {
			public Boolean call() {
				return AndroidSyncManager.getInstance(main).getCalendarSyncTask().getLastSyncTime() != null;
			}
		}, 20000);
		// The calendar button on the main screen is enabled after the round.
		assertTrue(main.findViewById(R.id.go_calendar).isEnabled());
		assertEquals("Budget review", Cal.stored().get(0).getSummary());
		assertEquals("Budget review", CalendarManager.getInstance().getEvents().get(0).getSummary());
	}
}
