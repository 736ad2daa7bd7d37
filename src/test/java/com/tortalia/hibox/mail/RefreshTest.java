/*
 * Fills the inbox with 51 mails and scrolls the envelope list until all are shown. It then sends
 * one more, presses refresh, and checks that the list and the local envelope table both end at 52
 * distinct mails with the newest on top. Last, it stops the mail server and checks that a refresh
 * then reports failure with a toast.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.dao.LocalEnvelopeDao;

import host.Host;
import host.MailServers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
	@After
	public void down() {
		Host.down();
	}

	/** More than one page of the refresh (50 mails) is read, so the pages must not repeat. */
	@Test
	public void refreshingAFolderShowsAndStoresNewMail() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		for (int i = 1; i <= 51; i++)
			Mailbox.put("INBOX", Mailbox.text("mail " + i, "text"));
		EnvelopeActivity inbox = Mailbox.openFolder(main, "Inbox");
		final ListView list = Mailbox.envelopes(inbox, 10);
		// The first page shows 10 rows, and each scroll to the end waits for up to 9 more, capped
		// at 51: 10, 19, 28, 37, 46, 51, so five scrolls.
		for (int shown = 10; shown < 51;) {
			Mailbox.scrollToEnd(list);
			shown = Math.min(shown + 9, 51);
			Mailbox.envelopes(inbox, shown);
		}

		Mailbox.send("fresh mail", "just in");
		inbox.findViewById(R.id.sync_refresh).performClick();
		Host.waitFor("the refreshed list", new Callable<Boolean>() {
			public Boolean call() {
				return Mailbox.rows(list, R.id.envelope_subject).get(0).equals("fresh mail");
			}
		}, 20000);
		List<String> subjects = Mailbox.rows(list, R.id.envelope_subject);
		assertEquals(52, subjects.size());
		// The set size equals the list size only if no subject repeats, which catches a page read
		// twice.
		assertEquals(52, new HashSet<String>(subjects).size());
		// Mail 1 was put first, so it is the last of the 52 rows, at index 51.
		assertEquals("mail 1", subjects.get(51));
		assertEquals(52, new LocalEnvelopeDao(Host.app()).getLocalEnvelopes("INBOX").size());

		// with the mail server gone the refresh fails: its wait message closes and says so
		MailServers.start().stop();
		Mailbox.refresh(inbox);
		assertEquals("Loading failed.", ShadowToast.getTextOfLatestToast());
	}
}
