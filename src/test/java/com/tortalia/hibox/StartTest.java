/*
 * Drives the app's start and account flows under Robolectric. Each test begins from wiped app data
 * and ends with Host.down; App.newUser also brings the servers up before the launch. Log-ins go
 * through App.logIn, and waitEnabled, which polls the main screen's go_mail button, serves as the
 * sign that a log-in has finished. Several tests call Host.down and launch again within one test,
 * so that a second start of the app reads what the first one stored.
 */
package com.tortalia.hibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.tortalia.hibox.activity.LoginActivity;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.HiboxService;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.sync.ServerTask;
import com.tortalia.manager.MailAccountManager;

import com.icegreen.greenmail.user.GreenMailUser;

import host.Host;
import host.MailServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Start, log-in, automatic log-in on the next start, and log-out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void freshInstall() {
		// Tests in one class share the JVM, so each one wipes the app data that the previous test
		// stored.
		App.freshInstall();
	}

	@After
	public void down() {
		Host.down();
	}

	@Test
	public void firstStartAsksPermissionsRunsServicesAndShowsLogin() throws Exception {
		App.newUser();
		Activity top = Host.launch();
		assertTrue(top instanceof LoginActivity);
		// A granted permission shows that the request made during launch was allowed.
		assertEquals(PackageManager.PERMISSION_GRANTED, Host.app().checkSelfPermission(Manifest.permission.READ_CONTACTS));
		assertNotNull(Host.running(new Intent(top, HiboxService.class)));
		// MainActivity lies at the bottom of the stack, under the login screen, and stays disabled
		// until a log-in succeeds.
		MainActivity main = (MainActivity) Host.activities().get(0);
		assertFalse(main.findViewById(R.id.go_mail).isEnabled());
	}

	@Test
	public void logInRefusesWrongPasswordAndEmptyFieldThenLogsInAndStartsOverWithTheStoredAccount() throws Exception {
		String id = App.newUser();
		LoginActivity login = (LoginActivity) Host.launch();
		// App.logIn hands back the login activity itself when it answers with a toast instead of
		// finishing.
		assertTrue(App.logIn(login, id, "wrong", true) instanceof LoginActivity);
		assertEquals(Host.app().getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		// An empty account id is refused before any server is asked, with its own message.
		assertTrue(App.logIn(login, "", App.PASSWORD, true) instanceof LoginActivity);
		assertEquals(Host.app().getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		MainActivity main = (MainActivity) Host.activities().get(0);
		assertFalse(main.findViewById(R.id.go_mail).isEnabled());

		// The same login screen takes the third attempt, after the two refusals.
		main = (MainActivity) App.logIn(login, id, App.PASSWORD, true);
		waitEnabled(main);
		assertEquals(id, ((TextView) main.findViewById(R.id.main_account_data)).getText().toString());
		for (int button : new int[] { R.id.go_mail, R.id.go_pab, R.id.go_calendar, R.id.main_refresh })
			assertTrue(main.findViewById(button).isEnabled());
		// With remember set, the account is stored, and the next start relies on it.
		assertEquals(id, new AccountDao(main).getMailAccount().getId());
		assertNotNull(Host.running(new Intent(main, HiboxRefreshService.class)));

		// Host.down and a new launch stand for the next start of the app; the stored account leads
		// straight to the main screen and its automatic log-in.
		Host.down();
		Activity next = Host.launch();
		assertTrue(next instanceof MainActivity);
		waitEnabled((MainActivity) next);
	}

	@Test
	public void logOutWithoutRememberForgetsTheAccount() throws Exception {
		String id = App.newUser();
		MainActivity main = (MainActivity) App.logIn((LoginActivity) Host.launch(), id, App.PASSWORD, false);
		waitEnabled(main);
		main.clickLoginLogoutBtn(new View(main));
		assertTrue(Host.top() instanceof LoginActivity);
		assertFalse(main.findViewById(R.id.go_mail).isEnabled());
		// Without remember, log-out leaves no stored account.
		assertNull(new AccountDao(main).getMailAccount());
	}

	@Test
	public void afterARememberedLogOutTheNextStartOpensTheFilledLoginScreen() throws Exception {
		String id = App.newUser();
		MainActivity main = (MainActivity) App.logIn((LoginActivity) Host.launch(), id, App.PASSWORD, true);
		waitEnabled(main);
		main.clickLoginLogoutBtn(new View(main));
		LoginActivity login = (LoginActivity) Host.top();
		// Cancelling the login screen and going back leaves the app before Host.down ends this
		// first start.
		login.cancel(new View(login));
		Host.back();
		Host.down();

		login = (LoginActivity) Host.launch();
		// The next start opens the login screen filled with the remembered account id and
		// password.
		assertEquals(id, ((TextView) login.findViewById(R.id.login_account)).getText().toString());
		assertEquals(App.PASSWORD, ((TextView) login.findViewById(R.id.login_password)).getText().toString());
		waitEnabled((MainActivity) App.logIn(login, id, App.PASSWORD, true));
	}

	@Test
	public void aRefusedAutomaticLogInIsTriedAgainTwoMinutesLater() throws Exception {
		String id = App.newUser();
		waitEnabled((MainActivity) App.logIn((LoginActivity) Host.launch(), id, App.PASSWORD, true));
		Host.down();
		// Drops the manager instance kept from the first start, because the JVM carries it over
		// into the next launch.
		MailAccountManager.destroyInstance();
		GreenMailUser user = MailServers.start().getManagers().getUserManager().getUserByEmail(id);
		// The changed password makes the server refuse the automatic log-in on the coming launch.
		user.setPassword("changed");
		MainActivity main = (MainActivity) Host.launch();
		Host.waitFor("the retry waiting on the main thread", new Callable<Boolean>() {
			public Boolean call() {
				// A main-looper task scheduled later than now marks the pending retry.
				return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
			}
		}, 20000);
		assertFalse(main.findViewById(R.id.go_mail).isEnabled());
		// The password is restored before the clock moves on, so that the retry succeeds.
		user.setPassword(App.PASSWORD);
		// Advances the main looper's clock by two minutes and runs every task that falls due, the
		// retry among them.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		waitEnabled(main);
	}

	@Test
	public void deniedPermissionsBindNoServiceAndClosingUnbindsNone() throws Exception {
		// Built directly rather than through Host.launch, so the permission request stays open and
		// can be answered here.
		ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(launched.get()).getLastRequestedPermission();
		// One result for each requested permission, all of them denied.
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		launched.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
		// as on the phone, unbinding a connection that was never bound throws
		shadowOf(Host.app()).setUnbindServiceShouldThrowIllegalArgument(true);
		launched.pause().stop().destroy();
	}

	@Test
	public void destroyedServicesLeaveTheSharedSyncTasks() throws Exception {
		AndroidSyncManager tasks = AndroidSyncManager.getInstance(Host.app());
		// Each service is created and then destroyed at once; the shared tasks come from one
		// AndroidSyncManager instance, fetched above.
		HiboxService service = Robolectric.buildService(HiboxService.class).create().destroy().get();
		HiboxRefreshService refresh = Robolectric.buildService(HiboxRefreshService.class).create().destroy().get();
		// observers() returns an Enumeration, so Collections.list turns it into a list before the
		// check.
		assertFalse(Collections.list(tasks.getServerMessageCacheTask().observers()).contains(service));
		for (ServerTask task : new ServerTask[] { tasks.getServerToClientTask(), tasks.getCalendarSyncTask(), tasks.getPabSyncTask() })
			assertFalse(Collections.list(task.observers()).contains(refresh));
	}

	/**
	 * Polls for up to 20000 ms until go_mail is enabled, the sign that the log-in has finished.
	 */
	static void waitEnabled(final MainActivity main) throws Exception {
		Host.waitFor("main screen enabled", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.go_mail).isEnabled();
			}
		}, 20000);
	}
}
