/*
 * Robolectric tests of mail drafts. A draft is reached as the last row of the folder list,
 * composed on the compose screen, saved, listed, reopened and sent, and the sent mail is checked
 * in GreenMail's mailboxes through Compose. One test covers a new mail with cc and an attachment.
 * Another covers a reply whose original must survive moving to another message. A third covers
 * deleting only the selected draft.
 */
package com.tortalia.hibox.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.AttachmentActivity;
import com.tortalia.hibox.activity.DraftActivity;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.manager.MailManager;

import host.Host;
import host.MediaStoreProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {
	@After
	public void down() {
		Host.down();
	}

	/** Main screen → folder list → its last row, the drafts. */
	private static DraftActivity drafts(MainActivity main) throws Exception {
		ListView folders = Compose.folders(main);
		// The drafts entry is the folder list's last row; Compose.folder leaves that row out of
		// its search.
		App.click(folders, folders.getAdapter().getCount() - 1);
		return (DraftActivity) Host.top();
	}

	private static ListView list(DraftActivity drafts) {
		return (ListView) drafts.findViewById(R.id.draft_list);
	}

	/** Saves the compose screen as a draft and goes back to the list. */
	private static void save(MailAddActivity add) throws Exception {
		// Saving is confirmed by this toast before the screen is left; the back button and
		// Host.back then return to the drafts list.
		add.saveDraft(null);
		assertEquals("Saved to drafts.", ShadowToast.getTextOfLatestToast());
		add.goBack(null);
		Host.back();
	}

	@Test
	public void aDraftIsSavedListedOpenedAndSent() throws Exception {
		MainActivity main = App.started();
		// A file placed in the media store's images is the first row the attachment picker lists.
		FileUtils.writeStringToFile(new File(MediaStoreProvider.images(), "plan.png"), "plan image", "UTF-8");
		DraftActivity drafts = drafts(main);
		drafts.callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();
		Compose.typeAddresses(add, 0, "kim@draft.example");
		Compose.typeAddresses(add, 1, "lee@draft.example");
		Compose.type(add, "Plan", "Draft text");
		add.addAttachment(null);
		App.click((ListView) ((AttachmentActivity) Host.top()).getLocalActivityManager().getCurrentActivity()
				.findViewById(android.R.id.list), 0);
		Host.back();
		save(add);
		assertEquals(1, list(drafts).getAdapter().getCount());
		ViewGroup row = (ViewGroup) App.row(list(drafts), 0);
		assertEquals("Plan", Compose.text(row, R.id.draft_subject));
		// A draft started from the drafts list is shown with the mode "New mail".
		assertEquals("New mail", Compose.text(row, R.id.draft_mode));

		App.click(list(drafts), 0);
		add = (MailAddActivity) Host.top();
		String shown = Compose.texts(add);
		assertTrue(shown, shown.contains("kim@draft.example") && shown.contains("lee@draft.example") && shown.contains("Plan")
				&& shown.contains("Draft text"));
		// Row 5 of the compose list holds the first attachment, below to, cc, bcc, subject and
		// text.
		assertEquals("plan.png", Compose.text((ViewGroup) App.row(Compose.fields(add), 5), R.id.attachment_name));
		Compose.send(add);
		Host.back();
		// Sending a draft removes it from the list.
		assertEquals(0, list(drafts).getAdapter().getCount());

		MimeMessage mail = Compose.received("kim@draft.example", 1).get(0);
		assertEquals("Plan", mail.getSubject());
		assertEquals("lee@draft.example", mail.getHeader("Cc", ","));
		// Body part 1 of the sent mail is the attachment, under its file name.
		assertEquals("plan.png", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
	}

	@Test
	public void aReplyDraftKeepsItsOriginal() throws Exception {
		MainActivity main = App.started();
		String me = MailAccountManager.getAccount().getId();
		Compose.deliver(me, "max@from.example", "Lunch", "Lunch at one?", null);
		Compose.deliver(me, "ned@from.example", "Other", "Another mail", null);
		EnvelopeActivity envelope = Compose.folder(main, "INBOX", 2);
		// The envelope order is not fixed, so this finds Lunch's index: 0 if it comes first, 1
		// otherwise.
		int lunch = MailManager.getInstance().getLocalEnvelopes().get(0).getSubject().equals("Lunch") ? 0 : 1;
		MessageActivity message = Compose.open(envelope, lunch);
		// Passing the reply button makes the new mail a reply to the open message.
		message.callNewMail(message.findViewById(R.id.reply_btn));
		MailAddActivity add = (MailAddActivity) Host.top();
		Compose.type(add, "", "Fine");
		save(add);
		// The user reads on before coming back to the draft.
		if (lunch == 0)
			message.goNextMail(null);
		else
			message.goPreMail(null);
		// This waits for the next message to load, so the app's focused message is no longer Lunch
		// when the draft is reopened.
		Compose.loaded(message);
		// Three more backs leave the message, envelope and folder screens for the main screen.
		message.goBack(null);
		Host.back();
		Host.back();
		Host.back();
		DraftActivity drafts = drafts(main);
		assertEquals("Reply", Compose.text((ViewGroup) App.row(list(drafts), 0), R.id.draft_mode));
		App.click(list(drafts), 0);
		add = (MailAddActivity) Host.top();
		assertTrue(Compose.texts(add).contains("max@from.example"));
		Compose.send(add);

		MimeMessage reply = Compose.received("max@from.example", 1).get(0);
		assertEquals("Re: Lunch", reply.getSubject());
		Multipart body = (Multipart) reply.getContent();
		assertTrue(((String) body.getBodyPart(0).getContent()).startsWith("Fine"));
		// The reply's text is part 0 and starts with "Fine"; the original text is carried in part
		// 2.
		assertEquals("Lunch at one?", body.getBodyPart(2).getContent());
	}

	@Test
	public void onlySelectedDraftsAreDeleted() throws Exception {
		MainActivity main = App.started();
		DraftActivity drafts = drafts(main);
		// Two drafts are saved: one titled "One" and one with an empty subject.
		for (String subject : new String[] { "One", "" }) {
			drafts.callNewMail(null);
			MailAddActivity add = (MailAddActivity) Host.top();
			Compose.type(add, subject, "A text longer than thirty characters, cut in the list");
			save(add);
			// The short sleep gives the two drafts different save times; the later one, with no
			// subject, is listed first.
			Thread.sleep(5);
		}
		// With an empty subject, the row shows the first 30 characters of the text followed by
		// "...".
		assertEquals("A text longer than thirty char...", Compose.text((ViewGroup) App.row(list(drafts), 0), R.id.draft_subject));
		// In selection mode, deleting with nothing selected shows a toast and removes nothing.
		drafts.changeActivityMode(null);
		drafts.doDeleteMessage(null);
		assertEquals("No mail selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(drafts).getAdapter().getCount());
		// In selection mode, a tap on row 0 selects that draft rather than opening it.
		App.click(list(drafts), 0);
		assertTrue(App.row(list(drafts), 0).findViewById(R.id.draft_mode).getWidth() > 0);
		drafts.doDeleteMessage(null);
		// Only the selected draft, the one without a subject, is deleted, so "One" remains.
		assertEquals(1, list(drafts).getAdapter().getCount());
		assertEquals("One", Compose.text((ViewGroup) App.row(list(drafts), 0), R.id.draft_subject));
	}
}
