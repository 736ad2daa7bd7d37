/*
 * Fills INBOX with eleven mails, two of them flagged, and checks the folder's envelope list. The
 * first page shows ten, newest first, with attachment and status icons and the sender name. The
 * rest loads by scrolling to the end. The status helper reads which drawable resource an icon was
 * made from. The network is switched off and back on through the ConnectivityManager shadow to
 * show that paging needs a connection.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.mail.Flags;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeListTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void aFolderShowsItsMailNewestFirstTenAtATimeWithMarks() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		// Mail 1 is SEEN and ANSWERED, mail 2 only SEEN, mails 3 to 10 unread, and mail 11 has an
		// attachment. Mailbox.put stores them one minute apart, so mail 11 is the newest.
		Mailbox.put("INBOX", Mailbox.text("mail 1", "one"), Flags.Flag.SEEN, Flags.Flag.ANSWERED);
		Mailbox.put("INBOX", Mailbox.text("mail 2", "two"), Flags.Flag.SEEN);
		for (int i = 3; i <= 10; i++)
			Mailbox.put("INBOX", Mailbox.text("mail " + i, "text " + i));
		Mailbox.put("INBOX", Mailbox.rich("mail 11", "plain", "<p>html</p>", "plan.pdf", new byte[] { 1, 2, 3 }));

		EnvelopeActivity inbox = Mailbox.openFolder(main, "Inbox");

		// The adapter also counts a footer row, which is why the count checks below subtract 1.
		ListView list = Mailbox.envelopes(inbox, 10);
		assertEquals(Arrays.asList("mail 11", "mail 10", "mail 9", "mail 8", "mail 7", "mail 6", "mail 5", "mail 4", "mail 3",
				"mail 2"), Mailbox.rows(list, R.id.envelope_subject));
		assertEquals(View.VISIBLE, Mailbox.row(list, 0).findViewById(R.id.envelope_attachment_icon).getVisibility());
		assertEquals(View.INVISIBLE, Mailbox.row(list, 1).findViewById(R.id.envelope_attachment_icon).getVisibility());
		// Row 0, the unread mail 11, shows the blue circle. Row 9, mail 2, is read but not
		// answered and shows no status drawable.
		assertEquals(R.drawable.icon_blue_circle, status(list, 0));
		assertEquals(0, status(list, 9));
		// The name part of SENDER is shown, trimmed.
		assertEquals("Sender Name", ((android.widget.TextView) Mailbox.row(list, 0).findViewById(R.id.envelope_from)).getText().toString().trim());

		// a scroll to the end while offline loads nothing, and the next one online loads the rest
		ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the offline scroll.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		Mailbox.scrollToEnd(list);
		// Still ten data rows plus the footer after the offline scroll.
		assertEquals(10, list.getAdapter().getCount() - 1);
		shadowOf(network).setActiveNetworkInfo(online);
		Mailbox.scrollToEnd(list);
		Mailbox.envelopes(inbox, 11);
		assertEquals("mail 1", Mailbox.rows(list, R.id.envelope_subject).get(10));
		// Row 10 is mail 1, which was answered, so it carries the reply icon.
		assertEquals(R.drawable.icon_reply, status(list, 10));
	}

	/**
	 * Builds the row view afresh from the adapter and returns the resource id its status icon was
	 * made from, or 0 when the icon has no drawable.
	 */
	private static int status(ListView list, int position) {
		ImageView icon = (ImageView) Mailbox.row(list, position).findViewById(R.id.envelope_status_icon);
		return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
