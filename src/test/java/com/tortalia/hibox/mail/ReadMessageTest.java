/*
 * Checks reading mail end to end under Robolectric. Two mails are put on the test mail server, the
 * inbox is opened and refreshed, and row 0 is opened in the message screen. The test then steps
 * from the rich mail to the plain one with the next button, checking the header rows, the body
 * loaded into the WebView and the attachment row. It waits until both mails carry the SEEN flag on
 * the server and in the local envelope table, then goes back to the list.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.hibox.dao.LocalEnvelopeDao;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ReadMessageTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void aMailShowsItsPartsStepsToTheNextAndIsMarkedRead() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		MimeMessage plain = Mailbox.text("Plain mail", "plain body");
		plain.setRecipients(Message.RecipientType.CC, "cc@mail.example");
		final long plainUid = Mailbox.put("INBOX", plain);
		// The rich mail is put second and ends up as row 0, as the subject check below shows. Its
		// 300-byte attachment is what the size row's " B" suffix check relies on.
		final long richUid = Mailbox.put("INBOX", Mailbox.rich("Rich mail", "plain part", "<b>html part</b>", "plan.pdf", new byte[300]));
		EnvelopeActivity inbox = Mailbox.openFolder(main, "Inbox");
		// 2 is the number of mails put in the inbox above.
		ListView envelopes = Mailbox.envelopes(inbox, 2);
		// a refresh keeps local copies of the envelopes
		Mailbox.refresh(inbox);
		final LocalEnvelopeDao localEnvelopes = new LocalEnvelopeDao(Host.app());
		assertEquals(2, localEnvelopes.getLocalEnvelopes("INBOX").size());

		MessageActivity message = Mailbox.read(envelopes, 0);
		ListView rows = (ListView) message.findViewById(R.id.message_list);
		// The rich mail has no Cc, so only From and To rows appear, and From shows the sender's
		// display name.
		assertEquals(Arrays.asList("From:", "To:"), Mailbox.rows(rows, R.id.address_title));
		assertEquals(Arrays.asList("Sender Name", Mailbox.user()), Mailbox.rows(rows, R.id.address_value));
		assertEquals(Arrays.asList("Rich mail"), Mailbox.rows(rows, R.id.subject_value));
		ViewGroup content = Mailbox.content(message);
		// The first child of the content view is the WebView. For a mail with both a plain and an
		// HTML part, the HTML part is the one loaded.
		ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL();
		assertEquals("text/html", html.mimeType.toLowerCase());
		assertEquals("<b>html part</b>", html.data);
		assertEquals("plan.pdf", ((TextView) content.getChildAt(1).findViewById(R.id.attachment_name)).getText().toString());
		assertTrue(((TextView) content.getChildAt(1).findViewById(R.id.attachment_size)).getText().toString().endsWith(" B"));
		// Row 0 counts as "2 / 2", so the rich mail is the last of the two: previous is disabled
		// and next is enabled.
		assertEquals("2 / 2", ((TextView) message.findViewById(R.id.message_count_info)).getText().toString());
		assertFalse(message.findViewById(R.id.go_pre_mail_btn).isEnabled());
		assertTrue(message.findViewById(R.id.go_next_mail_btn).isEnabled());

		message.findViewById(R.id.go_next_mail_btn).performClick();
		// Before checking the rows, wait for the plain mail, found by its UID, to be the one
		// loaded.
		Mailbox.loaded(message, plainUid);
		// The same ListView now holds the plain mail's headers, with a Cc row for the recipient
		// set above.
		assertEquals(Arrays.asList("From:", "To:", "Cc:"), Mailbox.rows(rows, R.id.address_title));
		assertEquals("cc@mail.example", Mailbox.rows(rows, R.id.address_value).get(2));
		assertEquals(Arrays.asList("Plain mail"), Mailbox.rows(rows, R.id.subject_value));
		ShadowWebView.LoadDataWithBaseURL text = shadowOf((WebView) Mailbox.content(message).getChildAt(0)).getLastLoadDataWithBaseURL();
		// A mail with only a plain part goes into the same WebView as text/plain data.
		assertEquals("text/plain", text.mimeType.toLowerCase());
		assertEquals("plain body", text.data);
		assertTrue(message.findViewById(R.id.go_pre_mail_btn).isEnabled());
		assertFalse(message.findViewById(R.id.go_next_mail_btn).isEnabled());

		// Marking read must reach both the server and the local envelope table, so the wait checks
		// all four flags for up to 20000 ms.
		Host.waitFor("both marked read on the server and locally", new Callable<Boolean>() {
			public Boolean call() {
				return Mailbox.seenOnServer("INBOX", plainUid) && Mailbox.seenOnServer("INBOX", richUid)
						&& localEnvelopes.getLocalEnvelope("INBOX", plainUid).getFlags().contains(Flags.Flag.SEEN)
						&& localEnvelopes.getLocalEnvelope("INBOX", richUid).getFlags().contains(Flags.Flag.SEEN);
			}
		}, 20000);
		message.findViewById(R.id.go_back_btn).performClick();
		assertTrue(Host.back() instanceof EnvelopeActivity);
		// Back in the list, a read mail's row shows no status icon drawable.
		assertEquals(null, ((android.widget.ImageView) Mailbox.row(envelopes, 0).findViewById(R.id.envelope_status_icon)).getDrawable());
		assertEquals(null, ((android.widget.ImageView) Mailbox.row(envelopes, 1).findViewById(R.id.envelope_status_icon)).getDrawable());
	}
}
