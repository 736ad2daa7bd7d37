/*
 * Deletes INBOX mail in two ways and checks the list, the server folders and the local envelope
 * table after each. Edit mode is toggled with activity_mode_btn; in that mode tapping rows selects
 * them and the delete button shows the count. The second round opens a message and deletes from
 * its screen. waitForLocal polls LocalEnvelopeDao until its INBOX count matches.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void mailDeletedFromTheListOrTheMessageGoesToTrash() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		for (String subject : new String[] { "A", "B", "C", "D" })
			Mailbox.put("INBOX", Mailbox.text(subject, subject));
		EnvelopeActivity inbox = Mailbox.openFolder(main, "Inbox");
		ListView list = Mailbox.envelopes(inbox, 4);
		// The refresh and the wait for four local rows ensure the local table holds every mail
		// before deletions start.
		Mailbox.refresh(inbox);
		final LocalEnvelopeDao local = new LocalEnvelopeDao(Host.app());
		waitForLocal(local, 4);

		inbox.findViewById(R.id.activity_mode_btn).performClick();
		Button delete = (Button) inbox.findViewById(R.id.delete_mail_btn);
		// With nothing selected, delete only shows a toast.
		delete.performClick();
		assertEquals("No mail selected.", ShadowToast.getTextOfLatestToast());
		Mailbox.tap(list, 0);
		Mailbox.tap(list, 1);
		assertEquals("Delete (2)", delete.getText().toString());
		// In Edit mode the row still shows its sender and subject beside the checkbox.
		assertTrue(list.getChildAt(0).findViewById(R.id.envelope_from).getWidth() > 0);
		// Rows 0 and 1 are D and C, since the list is newest first. Afterwards the list shows B,
		// A, the server's INBOX, oldest first, holds A, B, and Trash holds C and D.
		delete.performClick();
		Mailbox.envelopes(inbox, 2);
		assertEquals(Arrays.asList("B", "A"), Mailbox.rows(list, R.id.envelope_subject));
		assertEquals(Arrays.asList("A", "B"), Mailbox.onServer("INBOX"));
		// The test does not rely on the order of Trash, so its subjects are sorted before
		// comparing.
		assertEquals(Arrays.asList("C", "D"), sorted(Mailbox.onServer("Trash")));
		waitForLocal(local, 2);

		// Leaving edit mode makes a row tap open the message instead of selecting it.
		inbox.findViewById(R.id.activity_mode_btn).performClick();
		MessageActivity message = Mailbox.read(list, 0);
		message.deleteMail(null);
		// The message screen closes asynchronously after deleteMail, so the last activity in the
		// host is polled until it is finishing.
		Host.waitFor("the message screen closed", new Callable<Boolean>() {
			public Boolean call() {
				return Host.activities().get(Host.activities().size() - 1).isFinishing();
			}
		}, 20000);
		// Host.back returns to the envelope list, which now shows only A.
		assertTrue(Host.back() instanceof EnvelopeActivity);
		assertEquals(Arrays.asList("A"), Mailbox.rows(list, R.id.envelope_subject));
		assertEquals(Arrays.asList("A"), Mailbox.onServer("INBOX"));
		assertEquals(Arrays.asList("B", "C", "D"), sorted(Mailbox.onServer("Trash")));
		waitForLocal(local, 1);
	}

	/**
	 * Polls the INBOX count of the local envelope table for up to 20000 ms; the count also names
	 * the wait in its description.
	 */
	private static void waitForLocal(final LocalEnvelopeDao local, final int count) throws Exception {
		Host.waitFor(count + " local envelopes", new Callable<Boolean>() {
			public Boolean call() {
				return local.getLocalEnvelopes("INBOX").size() == count;
			}
		}, 20000);
	}

	/**
	 * Sorts the given list in place and returns it, so the caller's list changes too.
	 */
	private static List<String> sorted(List<String> subjects) {
		Collections.sort(subjects);
		return subjects;
	}
}
