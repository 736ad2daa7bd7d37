/*
 * Checks the main screen after App.started has logged a new account in: the about page, a manual
 * refresh that rebuilds the local folder tree, and the crash report mailed for an uncaught
 * exception. The tests wait for background work by polling with Host.waitFor rather than sleeping.
 */
package com.tortalia.hibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.tortalia.hibox.activity.AboutActivity;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.LocalFolderDao;
import com.tortalia.model.LocalFolder;

import host.Host;
import host.MailServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

/** About, the manual refresh and the crash report, on the main screen after log-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@After
	public void down() {
		// Runs after every test, including one that fails, so the next test does not meet what
		// this one left running.
		Host.down();
	}

	@Test
	public void aboutShowsVersionAndDevice() throws Exception {
		MainActivity main = App.started();
		main.clickAboutBtn(new View(main));
		AboutActivity about = (AboutActivity) Host.top();
		// Reads the HTML the about WebView last loaded with a base URL, through its Robolectric
		// shadow.
		String html = Shadows.shadowOf((android.webkit.WebView) about.findViewById(R.id.about_info)).getLastLoadDataWithBaseURL().data;
		// The HTML is passed as the message so that a failure prints what the page held.
		assertTrue(html, html.contains("1.0") && html.contains(Build.MODEL) && html.contains(Build.VERSION.RELEASE));
	}

	@Test
	public void refreshReadsTheFolderTreeAndShowsTheTime() throws Exception {
		final MainActivity main = App.started();
		final TextView time = (TextView) main.findViewById(R.id.main_refresh_time);
		final String notYet = main.getString(R.string.main_refresh_time, main.getString(R.string.main_not_yet_refresh));
		// Waits until the label leaves its "not yet" text, so the manual refresh below starts only
		// after the sync that follows log-in.
		Host.waitFor("first sync after log-in", new Callable<Boolean>() {
			public Boolean call() {
				return !notYet.equals(time.getText().toString());
			}
		}, 20000);
		// Saves a root folder with id 0 named root before the refresh; the expected tree below
		// begins with that root.
		new LocalFolderDao(main).saveRootLocalFolder(new LocalFolder(0, "root"));
		main.doSync(new View(main));
		// The latest dialog is taken to be the wait dialog that doSync opened; it must be showing
		// at once and close when the refresh ends.
		final android.app.Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Host.waitFor("refresh done", new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		}, 20000);
		List<String> names = new ArrayList<String>();
		for (LocalFolder folder : new LocalFolderDao(main).getRootLocalFolder().toList())
			names.add(folder.getName());
		assertEquals("[root, INBOX, Drafts, Sent, Trash]", names.toString());
		// Only the first 8 characters of the current time, formatted with REFRESH_DATE_FORMAT,
		// must appear in the label.
		assertTrue(time.getText().toString(), time.getText().toString().contains(Constant.REFRESH_DATE_FORMAT.format(new java.util.Date())
				.substring(0, 8)));
	}

	@Test
	public void anUncaughtExceptionIsMailedBeforeThePreviousHandlerRuns() throws Exception {
		final List<Throwable> previous = new ArrayList<Throwable>();
		// Installed before App.started so that it is the default handler when the app starts; the
		// list records whether it is still reached after the report.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				previous.add(e);
			}
		});
		App.started();
		// The count taken before the crash lets the check below demand exactly one new message.
		int before = MailServers.start().getReceivedMessages().length;
		Thread crashing = new Thread() {
			public void run() {
				throw new IllegalStateException("boom in test");
			}
		};
		crashing.start();
		// An uncaught exception handler runs on the dying thread before it ends, so once join
		// returns the report and the handler call are done.
		crashing.join(30000);
		assertEquals(1, previous.size());
		MimeMessage[] received = MailServers.start().getReceivedMessages();
		assertEquals(before + 1, received.length);
		// The newest message is taken as the report.
		MimeMessage report = received[received.length - 1];
		assertEquals("crash@reports.example", report.getAllRecipients()[0].toString());
		assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(report).contains("boom in test"));
	}
}
