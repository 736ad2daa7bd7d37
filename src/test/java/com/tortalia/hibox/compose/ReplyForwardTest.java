/*
 * Checks replying and forwarding from the message screen. Each test delivers mail into the user's
 * INBOX with Compose.deliver and opens it through Compose.open. It then taps a button of the
 * message screen through tap, which hands that button's view to callNewMail. Which button's view
 * is passed decides whether the compose screen starts empty, as a reply or as a forward. The sent
 * results are read back at the recipients' addresses with Compose.received and checked part by
 * part. The last test writes one message into the local cache by hand before navigating to it.
 */
package com.tortalia.hibox.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ReplyForwardTest {
	/**
	 * Releases the host after every test, including failed ones.
	 */
	@After
	public void down() {
		Host.down();
	}

	/** The message screen's button with the id, as the user taps it. */
	private static MailAddActivity tap(MessageActivity message, int id) throws Exception {
		// The same handler serves three buttons and the results differ per id, so the real view is
		// looked up and passed instead of null.
		message.callNewMail(message.findViewById(id));
		return (MailAddActivity) Host.top();
	}

	/**
	 * First checks that the new-mail button gives an empty form of six rows. Then it checks that a
	 * reply is prefilled with the sender, the "Re:" subject and the original's attachment.
	 */
	@Test
	public void replyAnswersTheSenderOnceAndCarriesTheOriginal() throws Exception {
		MainActivity main = App.started();
		String me = MailAccountManager.getAccount().getId();
		Compose.deliver(me, "dora@from.example", "Question", "Is it done?", "notes.bin");
		MessageActivity message = Compose.open(Compose.folder(main, "INBOX", 1), 0);

		MailAddActivity add = tap(message, R.id.new_mail);
		assertEquals("New mail", Compose.text((ViewGroup) add.getWindow().getDecorView(), R.id.mail_add_title));
		// A plain new mail has six field rows; the reply form below has a seventh row, at index 6,
		// holding the original's attachment.
		assertEquals(6, Compose.fields(add).getAdapter().getCount());
		add.goBack(null);
		Host.back();

		add = tap(message, R.id.reply_btn);
		String shown = Compose.texts(add);
		assertTrue(shown, shown.contains("Reply") && shown.contains("dora@from.example") && shown.contains("Re: Question"));
		assertTrue(shown, Compose.text((ViewGroup) App.row(Compose.fields(add), 6), R.id.attachment_name).equals("notes.bin"));
		// The typed subject is ignored for a reply: the received mail keeps "Re: Question".
		Compose.type(add, "ignored subject", "Yes, it is.");
		Compose.send(add);
		assertEquals("The mail has been sent.", ShadowToast.getTextOfLatestToast());

		MimeMessage reply = Compose.received("dora@from.example", 1).get(0);
		assertEquals("Re: Question", reply.getSubject());
		assertEquals("dora@from.example", reply.getHeader("To", ","));
		Multipart body = (Multipart) reply.getContent();
		// Four parts arrive: the typed text first, the original's text at index 2, and the
		// original attachment at index 3 with its content intact. Part 1 is not asserted.
		assertEquals(4, body.getCount());
		assertTrue(((String) body.getBodyPart(0).getContent()).startsWith("Yes, it is."));
		assertEquals("Is it done?", body.getBodyPart(2).getContent());
		assertEquals("notes.bin", body.getBodyPart(3).getFileName());
		assertEquals("content of notes.bin", org.apache.commons.io.IOUtils.toString(body.getBodyPart(3).getInputStream(), "UTF-8"));
	}

	/**
	 * The mail is delivered with an empty file name. The only requirement is that a reply to it
	 * still goes out with the "Re:" subject.
	 */
	@Test
	public void replyToMailWithANamelessInlinePartIsSent() throws Exception {
		MainActivity main = App.started();
		Compose.deliver(MailAccountManager.getAccount().getId(), "ivy@from.example", "Picture", "See it", "");
		MailAddActivity add = tap(Compose.open(Compose.folder(main, "INBOX", 1), 0), R.id.reply_btn);
		// An empty subject still yields "Re: Picture" in the received mail.
		Compose.type(add, "", "Nice");
		Compose.send(add);
		assertEquals("The mail has been sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("Re: Picture", Compose.received("ivy@from.example", 1).get(0).getSubject());
	}

	/**
	 * Before sending the forward, the original's text is edited in a dialog and its attachment is
	 * removed.
	 */
	@Test
	public void forwardCarriesTheEditedOriginalWithoutItsDeletedAttachment() throws Exception {
		MainActivity main = App.started();
		String me = MailAccountManager.getAccount().getId();
		Compose.deliver(me, "dora@from.example", "Report", "Figures inside", "figures.bin");
		MessageActivity message = Compose.open(Compose.folder(main, "INBOX", 1), 0);
		MailAddActivity add = tap(message, R.id.forward_btn);
		assertTrue(Compose.texts(add).contains("Fwd: Report"));
		Compose.typeAddresses(add, 0, "erin@fwd.example");
		Compose.type(add, "", "See below.");

		ViewGroup source = (ViewGroup) App.row(Compose.fields(add), 6);
		// The button with id contect_edit_btn in row 6 opens an AlertDialog whose view is an
		// EditText. Setting its text and pressing the positive button replaces the forwarded text.
		source.findViewById(R.id.contect_edit_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(dialog).getView()).setText("Figures corrected");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Host.idle lets the queued UI work run; row 6 is then fetched again, since the old view
		// does not show the change.
		Host.idle();
		source = (ViewGroup) App.row(Compose.fields(add), 6);
		// After attachment_save_btn is tapped, row 6 holds no attachment_name view, and the sent
		// mail has three parts instead of four.
		source.findViewById(R.id.attachment_save_btn).performClick();
		Host.idle();
		source = (ViewGroup) App.row(Compose.fields(add), 6);
		assertNull(source.findViewById(R.id.attachment_name));
		Compose.send(add);

		MimeMessage forward = Compose.received("erin@fwd.example", 1).get(0);
		assertEquals("Fwd: Report", forward.getSubject());
		Multipart body = (Multipart) forward.getContent();
		// Three parts arrive: the typed text, a part 1 that is not asserted, and the edited
		// original text at index 2, with no attachment.
		assertEquals(3, body.getCount());
		assertTrue(((String) body.getBodyPart(0).getContent()).startsWith("See below."));
		assertEquals("Figures corrected", body.getBodyPart(2).getContent());
	}

	/**
	 * Two mails arrive, one with and one without an attachment. Only the one without is saved to
	 * the local cache before the other is opened and the screen moves to it.
	 */
	@Test
	public void replyAfterMovingToACachedMessageAnswersThatMessage() throws Exception {
		MainActivity main = App.started();
		String me = MailAccountManager.getAccount().getId();
		Compose.deliver(me, "fay@from.example", "First", "first text", "first.bin");
		Compose.deliver(me, "gil@from.example", "Second", "second text", null);
		EnvelopeActivity envelope = Compose.folder(main, "INBOX", 2);
		// What the background cache does: the mail without an attachment is kept locally.
		List<LocalEnvelope> envelopes = MailManager.getInstance().getLocalEnvelopes();
		// The test does not fix the order of local envelopes, so the index of "First" is found
		// from the subjects and the other mail sits at 1 - first. For example, with first = 1,
		// envelopes.get(0) is "Second" and is cached, row 1 is opened, and goPreMail moves to row
		// 0.
		int first = envelopes.get(0).getSubject().equals("First") ? 0 : 1;
		MessageFacadeImpl facade = new MessageFacadeImpl();
		javax.mail.Message second = facade.getMessage("INBOX", envelopes.get(1 - first).getUid());
		// The converted server message is stored before the message screen opens, so it is already
		// local when the screen moves to it.
		new LocalMessageDao(main).saveLocalMessage(facade.convertServerMessageToLocalMessage(second, false));
		MessageActivity message = Compose.open(envelope, first);
		assertTrue(Compose.texts(message).contains("First"));
		if (first == 0)
			message.goNextMail(null);
		else
			message.goPreMail(null);
		// Compose.loaded waits for the message moved to before its text is read.
		Compose.loaded(message);
		assertTrue(Compose.texts(message).contains("Second"));

		// The reply must go to gil with the second mail's text at part 2, and nothing may reach
		// fay. This shows the reply follows the message shown after moving, not the one opened
		// first.
		MailAddActivity add = tap(message, R.id.reply_btn);
		assertTrue(Compose.texts(add).contains("gil@from.example"));
		Compose.type(add, "", "Answer");
		Compose.send(add);
		MimeMessage reply = Compose.received("gil@from.example", 1).get(0);
		assertEquals("Re: Second", reply.getSubject());
		assertEquals("second text", ((Multipart) reply.getContent()).getBodyPart(2).getContent());
		assertFalse(Compose.inbox("fay@from.example").size() > 0);
	}
}
