package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.sync.ClientObserver;
import com.tortalia.hibox.sync.PabSyncTask;
import com.tortalia.manager.PabManager;

import host.GatewayServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The address book's own sync, with its six hours shortened to a second before the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void theBookSyncsByItselfEveryInterval() throws Exception {
		// The default is 21,600,000 ms. The one-second value is set before App.started() creates
		// the main activity.
		assertEquals(6 * 60 * 60 * 1000, AndroidSyncManager.getInstance(Host.app()).getPabSyncTask().getInterval());
		AndroidSyncManager.getInstance(Host.app()).getPabSyncTask().setInterval(1000);
		final MainActivity main = App.started();
		String account = Pab.account(main);
		String team = Pab.group(account, "Team");
		Pab.contact(account, "Ann", "ann@pab.example", team);
		final PabMainActivity pab = Pab.open(main);
		assertTrue(Pab.texts(pab).contains("not yet"));

		// waitFor idles the main looper and re-checks every 50 ms, failing after 20 s. The query
		// must yield exactly one row, Ann.
		Host.waitFor("first automatic sync", new Callable<Boolean>() {
			public Boolean call() {
				return Pab.refreshTime(pab) > 0 && Pab.rows(main, "select display_name from pab_contact").equals(Arrays.asList("Ann"));
			}
		}, 20000);
		assertEquals("Team", PabManager.getInstance().getGroups().get(0).getName());
		// The texts are also the failure message, so a failed run shows what the screen held.
		assertTrue(Pab.texts(pab), !Pab.texts(pab).contains("not yet"));

		// an observer that stops listening when told leaves the one after it told in that round
		final PabSyncTask task = AndroidSyncManager.getInstance(main).getPabSyncTask();
		// Removes itself from inside update, while the task is still telling its observers.
		final Told leaving = new Told(task) {
			public void update(int id, boolean error) {
				super.update(id, error);
				task.removeObserver(this);
			}
		};
		final Told staying = new Told(task);
		task.addObserver(leaving);
		task.addObserver(staying);
		Pab.contact(account, "Ben", "ben@pab.example");
		// Passes once Ben is stored, leaving was told exactly once, and staying holds the same
		// sync time, so both were told in one round.
		Host.waitFor("next automatic sync", new Callable<Boolean>() {
			public Boolean call() {
				return Pab.rows(main, "select count(*) from pab_contact").equals(Arrays.asList("2"))
						&& leaving.rounds.size() == 1 && staying.rounds.contains(leaving.rounds.get(0));
			}
		}, 20000);

		// A page the app cannot read fails the round; the page read before is not stored again.
		JsonObject bad = new JsonObject();
		bad.addProperty("displayName", "Bad");
		// An object where the field holds text, so this contact cannot be read.
		bad.add("piPhone1", new JsonObject());
		GatewayServer.start().pab().handle(account, "POST", Arrays.asList("addPabContact"), bad.toString());
		Host.waitFor("failed automatic sync", new Callable<Boolean>() {
			public Boolean call() {
				return staying.results.contains(false);
			}
		}, 20000);
	}

	/** Records the sync time and result of each round it is told of. */
	private static class Told implements ClientObserver {
		/**
		 * Copy-on-write, so the polling condition can read these lists while update appends.
		 */
		final List<Date> rounds = new CopyOnWriteArrayList<Date>();
		final List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
		private final PabSyncTask task;

		Told(PabSyncTask task) {
			this.task = task;
		}

		public void startedService(int id) {
		}

		public void stopedService(int id) {
		}

		public void update(int id, boolean error) {
			// Two observers told in one round record equal Dates, which is what ties staying's
			// entry to leaving's.
			rounds.add(task.getLastSyncTime());
			results.add(error);
		}
	}
}
