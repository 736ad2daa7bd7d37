/*
 * Opens a rich mail's attachment from the message screen and checks two paths. Preview starts a
 * chooser around a VIEW intent that points to a copy in Constant.CACHE_DIR. Save goes through
 * DirectorySelectorActivity to a folder under the SD card root. Both steps finish asynchronously,
 * so each is awaited with Host.waitFor, and Mailbox builds and stores the mail and moves between
 * the screens.
 */
package com.tortalia.hibox.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.DirectorySelectorActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.util.FileUtility;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	@After
	public void down() {
		Host.down();
	}

	@Test
	public void anAttachmentOpensInTheSystemViewerAndSavesToAChosenFolder() throws Exception {
		// Mailbox.synced waits for the first folder sync before the mail is put on the server.
		MainActivity main = Mailbox.synced(App.started());
		final byte[] data = "%PDF-1.4 the plan".getBytes("US-ASCII");
		Mailbox.put("INBOX", Mailbox.rich("Plan", "see the plan", "<p>see the plan</p>", "plan.pdf", data));
		final MessageActivity message = Mailbox.read(Mailbox.envelopes(Mailbox.openFolder(main, "Inbox"), 1), 0);
		// Child 0 of the content row is the text view and child 1 the row for plan.pdf.
		View attachment = Mailbox.content(message).getChildAt(1);

		attachment.findViewById(R.id.attachment_preview_btn).performClick();
		// The one-element array carries the started intent out of the anonymous Callable, which
		// cannot assign to a local variable of the test.
		final Intent[] started = new Intent[1];
		Host.waitFor("the viewer chooser", new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(message).getNextStartedActivity()) != null;
			}
		}, 20000);
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent view = (Intent) started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The part was stored as application/octet-stream by Mailbox.rich, yet the viewer is asked
		// for application/pdf.
		assertEquals("application/pdf", view.getType());
		File cached = new File(view.getData().getPath());
		assertEquals(new File(Constant.CACHE_DIR).getPath(), cached.getParent());
		assertArrayEquals(data, Files.readAllBytes(cached.toPath()));

		// The Download folder is created first so the selector lists it, and its row index is
		// found by name rather than assumed.
		final File downloads = new File(FileUtility.getSDCardRoot(), "Download");
		downloads.mkdirs();
		attachment.findViewById(R.id.attachment_save_btn).performClick();
		DirectorySelectorActivity selector = (DirectorySelectorActivity) Host.top();
		ListView folders = selector.getListView();
		Mailbox.tap(folders, Mailbox.rows(folders, R.id.name).indexOf("Download"));
		selector.confirm(null);
		Host.back();
		// Saving finishes in the background, and the "File saved." toast marks when the file can
		// be compared.
		Host.waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				return "File saved.".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
		assertArrayEquals(data, Files.readAllBytes(new File(downloads, "plan.pdf").toPath()));
	}
}
