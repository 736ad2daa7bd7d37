/*
 * Checks the background cache. After mail is put in INBOX and Sent, the app is restarted with
 * Host.down and Host.launch. The test then waits until LocalMessageDao holds both messages. It
 * removes the active network through the ConnectivityManager shadow and checks that the Sent list,
 * the message and its text still show. Deleting and searching while offline are refused with a
 * toast.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalMessageDao;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.mail.Flags;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	@After
	public void down() {
		Host.down();
	}

	/** The cache task runs hourly; its first round runs when the app starts with the stored account. */
	@Test
	public void recentMailOfEachFolderIsKeptForReadingWithoutAConnection() throws Exception {
		// The account is stored and synced before the restart, while the two messages are put on
		// the server only afterwards. This way only the cache round after Host.launch can have
		// copied them.
		Mailbox.synced(App.started());
		final long inboxUid = Mailbox.put("INBOX", Mailbox.text("kept mail", "text"));
		// The Sent message is flagged SEEN; the Inbox one is left unread.
		final long sentUid = Mailbox.put("Sent", Mailbox.text("sent mail", "sent text"), Flags.Flag.SEEN);
		Host.down();
		MainActivity main = (MainActivity) Host.launch();

		final LocalMessageDao messages = new LocalMessageDao(Host.app());
		Host.waitFor("the cache round", new Callable<Boolean>() {
			public Boolean call() {
				// Both uids are checked in one condition, so the wait ends only once both folders'
				// mail is stored.
				return messages.checkExist("INBOX", inboxUid) && messages.checkExist("Sent", sentUid);
			}
		}, 20000);
		// Envelopes are cached beside the messages, with their subjects.
		LocalEnvelopeDao envelopes = new LocalEnvelopeDao(Host.app());
		assertEquals("kept mail", envelopes.getLocalEnvelope("INBOX", inboxUid).getSubject());
		assertEquals("sent mail", envelopes.getLocalEnvelope("Sent", sentUid).getSubject());

		// A null active network info makes the app see no connection from here on.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EnvelopeActivity sent = Mailbox.openFolder(main, "Sent");
		ListView list = Mailbox.envelopes(sent, 1);
		assertEquals(Arrays.asList("sent mail"), Mailbox.rows(list, R.id.envelope_subject));
		Mailbox.tap(list, 0);
		MessageActivity message = (MessageActivity) Host.top();
		assertEquals(Arrays.asList("sent mail"), Mailbox.rows((ListView) message.findViewById(R.id.message_list), R.id.subject_value));
		// The text part is shown in a WebView through loadDataWithBaseURL, and the shadow records
		// the last data it was given.
		assertEquals("sent text", shadowOf((WebView) Mailbox.content(message).getChildAt(0)).getLastLoadDataWithBaseURL().data);

		// what needs the server is refused while offline
		message.deleteMail(null);
		// The delete is refused with a toast, the screen stays open and the server still holds the
		// mail.
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		assertFalse(message.isFinishing());
		assertEquals(Arrays.asList("sent mail"), Mailbox.onServer("Sent"));
		Host.back();
		((EditText) sent.findViewById(R.id.search_word)).setText("sent");
		// The toast is reset so the message checked next can only come from doSearch, not from the
		// earlier delete.
		ShadowToast.reset();
		sent.doSearch(null);
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		// The list keeps its cached row after the refused search.
		assertEquals(Arrays.asList("sent mail"), Mailbox.rows(list, R.id.envelope_subject));
	}
}
