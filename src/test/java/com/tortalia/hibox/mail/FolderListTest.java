/*
 * Puts three INBOX mails, one of them read, and one read Sent mail on the server. It then
 * refreshes from the main screen and waits for the refresh dialog to close. The folder list's
 * names with totals and its unread column are checked next. Tapping rows must open the matching
 * folder, or the drafts screen for the last row, and MailManager's local folder shows which server
 * folder was chosen.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.DraftActivity;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.FolderActivity;
import com.tortalia.manager.MailManager;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Flags;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void foldersShowTheirCountsAndOpenTheirMailOrTheDrafts() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		Mailbox.put("INBOX", Mailbox.text("read", "a"), Flags.Flag.SEEN);
		Mailbox.put("INBOX", Mailbox.text("new 1", "b"));
		Mailbox.put("INBOX", Mailbox.text("new 2", "c"));
		Mailbox.put("Sent", Mailbox.text("sent", "d"), Flags.Flag.SEEN);
		// The refresh shows a dialog, and its closing marks that the counts are updated.
		main.findViewById(R.id.main_refresh).performClick();
		final Dialog wait = ShadowDialog.getLatestDialog();
		Host.waitFor("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		}, 20000);

		main.findViewById(R.id.go_mail).performClick();
		FolderActivity folders = (FolderActivity) Host.top();
		ListView list = (ListView) folders.findViewById(R.id.folder_list);
		List<String> names = Mailbox.rows(list, R.id.folder_list_name);
		// Names carry the folder total in brackets. Five rows are listed, and the last, also
		// labelled Drafts(0), opens DraftActivity instead of a folder.
		assertEquals(Arrays.asList("Inbox(3)", "Drafts(0)", "Sent(1)", "Trash(0)", "Drafts(0)"), names);
		// Only Inbox shows an unread count: 2, for "new 1" and "new 2". The other rows show empty
		// text, Sent included, since its mail is read.
		assertEquals(Arrays.asList("2", "", "", "", ""), Mailbox.rows(list, R.id.folder_list_count));

		Mailbox.tap(list, 0);
		EnvelopeActivity inbox = (EnvelopeActivity) Host.top();
		// Tapping row 0 sets the manager's local folder to INBOX while the screen title reads
		// "Inbox".
		assertEquals("INBOX", MailManager.getInstance().getLocalFolder().getFullName());
		assertEquals("Inbox", ((TextView) inbox.findViewById(R.id.folder_name)).getText().toString());
		Mailbox.envelopes(inbox, 3);

		// Host.back is expected to return to the folder list, so the same ListView can be tapped
		// again.
		assertTrue(Host.back() instanceof FolderActivity);
		Mailbox.tap(list, 2);
		Host.top();
		assertEquals("Sent", MailManager.getInstance().getLocalFolder().getFullName());
		assertEquals("sent", Mailbox.rows(Mailbox.envelopes(Host.top(), 1), R.id.envelope_subject).get(0));

		Host.back();
		// The last row is tapped by an index taken from the size of the names list.
		Mailbox.tap(list, names.size() - 1);
		assertTrue(Host.top() instanceof DraftActivity);
	}
}
