/*
 * Checks mail search in the inbox. An empty word is refused with a toast, a search by sender finds
 * the one mail from that address, and a subject search for "report" pages through its 11 hits.
 * Tapping the folder name returns the list to the folder's own mail. The found helper waits for a
 * finished search by checking that the manager has left normal data mode, the hit count, and that
 * no loading-more row is shown.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.adapter.EnvelopeListAdapter;
import com.tortalia.manager.MailManager;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void searchFindsSubjectOrSenderPageByPage() throws Exception {
		MainActivity main = Mailbox.synced(App.started());
		for (int i = 1; i <= 11; i++)
			Mailbox.put("INBOX", Mailbox.text("Report " + i, "figures"));
		MimeMessage lunch = Mailbox.text("Lunch", "at noon");
		lunch.setFrom(new InternetAddress("boss@mail.example"));
		Mailbox.put("INBOX", lunch);
		EnvelopeActivity inbox = Mailbox.openFolder(main, "Inbox");
		EditText word = (EditText) inbox.findViewById(R.id.search_word);
		// doSearch is called directly with a null view. With the search field still empty it only
		// shows the prompt toast.
		inbox.doSearch(null);
		assertEquals("Please enter a search word.", ShadowToast.getTextOfLatestToast());

		// a search started before the folder's first page has reached the list: each list keeps its own mail
		Field loadThread = EnvelopeActivity.class.getDeclaredField("loadThread");
		// The private load thread is reached by reflection and joined, so the test knows when that
		// load has ended before checking the list.
		loadThread.setAccessible(true);
		((Thread) loadThread.get(inbox)).join();
		word.setText("boss@mail.example");
		inbox.doSearch(null);
		((Thread) loadThread.get(inbox)).join();
		ListView list = (ListView) inbox.findViewById(R.id.envelope_list);
		found(list, 1);
		inbox.findViewById(R.id.folder_name).performClick();
		Mailbox.envelopes(inbox, 10);

		word.setText("report");
		inbox.doSearch(null);
		// All eleven "Report" subjects match the lowercase word. The first page holds 10 with
		// Report 11 on top, and scrolling to the end brings the eleventh.
		found(list, 10);
		assertEquals("Report 11", Mailbox.rows(list, R.id.envelope_subject).get(0));
		Mailbox.scrollToEnd(list);
		found(list, 11);
		assertEquals("Report 1", Mailbox.rows(list, R.id.envelope_subject).get(10));

		// the stand-in matches FROM against whole addresses only
		word.setText("boss@mail.example");
		inbox.doSearch(null);
		found(list, 1);
		assertEquals(Arrays.asList("Lunch"), Mailbox.rows(list, R.id.envelope_subject));

		inbox.findViewById(R.id.folder_name).performClick();
		// The adapter holds one row more than the mails, so 10 mails give a count of 11. Lunch was
		// put last and is back on top in the folder view.
		assertEquals(10, list.getAdapter().getCount() - 1);
		assertEquals("Lunch", Mailbox.rows(list, R.id.envelope_subject).get(0));
	}

	/** Waits until the list shows a finished search with this many hits. */
	private static void found(final ListView list, final int count) throws Exception {
		// The adapter count minus one is the number of hits, because the list carries one extra
		// row.
		Host.waitFor(count + " hits", new Callable<Boolean>() {
			public Boolean call() {
				return !MailManager.getInstance().isInDataNormalMode() && list.getAdapter().getCount() - 1 == count
						&& !((EnvelopeListAdapter) list.getAdapter()).isShowLoadingMore();
			}
		}, 20000);
	}
}
