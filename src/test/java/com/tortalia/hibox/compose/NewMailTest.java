/*
 * Drives the compose screen through Robolectric from start to finish. Each test starts the app and
 * opens INBOX through Compose.folder, then asks for a new mail and fills the MailAddActivity with
 * the Compose helpers. It then checks what arrives at the addressed accounts on the test mail
 * server. Host.top() is read right after each step that opens a screen, so each cast relies on the
 * screen just started being on top. The attachment picker is a TabHost of local activities,
 * reached through its LocalActivityManager.
 */
package com.tortalia.hibox.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.AttachmentActivity;
import com.tortalia.hibox.activity.AttachmentImageActivity;
import com.tortalia.hibox.activity.AttachmentMusicActivity;
import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.manager.MailAccountManager;

import com.icegreen.greenmail.user.GreenMailUser;

import host.Host;
import host.MailServers;
import host.MediaStoreProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class NewMailTest {
	/**
	 * Runs after every test, whether it passed or failed, so Host.down is reached even when an
	 * assertion stops a test midway.
	 */
	@After
	public void down() {
		Host.down();
	}

	/**
	 * The To, Cc and Bcc rows are filled through indexes 0, 1 and 2. The checks at the end expect
	 * the Bcc recipient to get a copy while no Bcc header is left in the mail the To recipient
	 * reads.
	 */
	@Test
	public void newMailFromTheEnvelopeListReachesToCcAndBccWithAnAttachment() throws Exception {
		MainActivity main = App.started();
		// The file is written into the folder that MediaStoreProvider serves for images before the
		// picker opens, so the image tab lists it as row 0. Only its name and disposition are
		// checked after sending, not its content.
		File photo = new File(MediaStoreProvider.images(), "photo.png");
		FileUtils.writeStringToFile(photo, "not really a png", "UTF-8");
		EnvelopeActivity envelope = Compose.folder(main, "INBOX", 0);
		// The handler is called directly with a null view instead of a tap. The compose screen is
		// then expected on top of the host.
		envelope.callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();
		Compose.typeAddresses(add, 0, "Ann <ann@to.example>");
		Compose.typeAddresses(add, 1, "bob@cc.example");
		Compose.typeAddresses(add, 2, "carl@bcc.example");
		Compose.type(add, "Hello there", "The text of the mail");
		// Opens the attachment picker, whose current tab at first is the image list, as the casts
		// on the next two lines expect.
		add.addAttachment(null);
		AttachmentActivity picker = (AttachmentActivity) Host.top();
		AttachmentImageActivity images = (AttachmentImageActivity) picker.getLocalActivityManager().getCurrentActivity();
		App.click((ListView) images.findViewById(android.R.id.list), 0);
		// Tapping a row is expected to finish the picker at once, before Host.back() returns to
		// the compose screen.
		assertTrue(picker.isFinishing());
		Host.back();
		// The To row shows the display name "Ann" taken from the typed address.
		assertTrue(Compose.texts(add).contains("Ann"));
		Compose.send(add);
		assertTrue(add.isFinishing());

		// The copy read at ann's address carries To and Cc headers but no Bcc header, yet carl
		// still receives the mail, as the last line checks.
		MimeMessage to = Compose.received("ann@to.example", 1).get(0);
		assertEquals("Hello there", to.getSubject());
		assertEquals("Ann <ann@to.example>", to.getHeader("To", ","));
		assertEquals("bob@cc.example", to.getHeader("Cc", ","));
		assertNull(to.getHeader("Bcc"));
		// Part 0 is the typed text and part 1 the picked file, so the attachment follows the body.
		Multipart body = (Multipart) to.getContent();
		assertEquals("The text of the mail", body.getBodyPart(0).getContent());
		assertEquals("photo.png", body.getBodyPart(1).getFileName());
		assertEquals(Part.ATTACHMENT, body.getBodyPart(1).getDisposition());
		assertEquals(1, Compose.received("bob@cc.example", 1).size());
		assertEquals("Hello there", Compose.received("carl@bcc.example", 1).get(0).getSubject());
	}

	/**
	 * Picks one image and one song in two trips to the picker and opens the picker a third time,
	 * leaving it without a choice. It then removes the image and sends only the song.
	 */
	@Test
	public void attachmentsArePickedFromTheImageAndMusicTabsAndCanBeRemoved() throws Exception {
		MainActivity main = App.started();
		// A real 640 by 480 PNG is written so the image tab can decode a thumbnail. The song is a
		// text file whose bytes are compared after sending.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", new File(MediaStoreProvider.images(), "a.png"));
		FileUtils.writeStringToFile(new File(MediaStoreProvider.audio(), "song.mp3"), "music bytes", "UTF-8");
		Compose.folder(main, "INBOX", 0).callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();
		Compose.typeAddresses(add, 0, "hana@att.example");
		add.addAttachment(null);
		AttachmentActivity picker = (AttachmentActivity) Host.top();
		final ListView images = (ListView) picker.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		// Thumbnails appear asynchronously, so the row's ImageView is polled for up to 20000 ms
		// until it holds a drawable.
		Host.waitFor("thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) App.row(images, 0).findViewById(R.id.image)).getDrawable() != null;
			}
		}, 20000);
		// made for the row's height, not for the 32 pixels of a row never measured
		assertTrue(((BitmapDrawable) ((ImageView) App.row(images, 0).findViewById(R.id.image)).getDrawable()).getBitmap().getHeight() > 32);
		App.click(images, 0);
		Host.back();
		add.addAttachment(null);
		picker = (AttachmentActivity) Host.top();
		((TabHost) picker.findViewById(R.id.tabhost)).setCurrentTab(1);
		// After the TabHost is switched to tab 1, the current local activity is the music list.
		// Its first row shows "song" as title and "Music" as album.
		AttachmentMusicActivity music = (AttachmentMusicActivity) picker.getLocalActivityManager().getCurrentActivity();
		ListView songs = (ListView) music.findViewById(android.R.id.list);
		assertEquals("song", Compose.text((ViewGroup) App.row(songs, 0), R.id.title));
		assertEquals("Music", Compose.text((ViewGroup) App.row(songs, 0), R.id.album));
		App.click(songs, 0);
		Host.back();
		// The third picker visit, closed with goBack, adds nothing; the attachment row still holds
		// two entries afterwards.
		add.addAttachment(null);
		((AttachmentActivity) Host.top()).goBack(null);
		Host.back();

		// Row 5 of the compose field list holds the attachments, one child per file in the order
		// picked.
		ViewGroup attachments = (ViewGroup) App.row(Compose.fields(add), 5);
		assertEquals(2, attachments.getChildCount());
		assertEquals("a.png", Compose.text((ViewGroup) attachments.getChildAt(0), R.id.attachment_name));
		// The row is fetched again from the adapter after the delete, because the old view does
		// not reflect the removal.
		attachments.getChildAt(0).findViewById(R.id.attachment_delete).performClick();
		attachments = (ViewGroup) App.row(Compose.fields(add), 5);
		assertEquals(1, attachments.getChildCount());
		assertEquals("song.mp3", Compose.text((ViewGroup) attachments.getChildAt(0), R.id.attachment_name));
		Compose.send(add);

		// Two parts remain, the text and the song, and the song's bytes come back unchanged.
		Multipart body = (Multipart) Compose.received("hana@att.example", 1).get(0).getContent();
		assertEquals(2, body.getCount());
		assertEquals("song.mp3", body.getBodyPart(1).getFileName());
		assertEquals("music bytes", IOUtils.toString(body.getBodyPart(1).getInputStream(), "UTF-8"));
	}

	/**
	 * Walks through three refusals in order. First a mail with no recipients, then an invalid
	 * address in the contact editor, then a failed send caused by changing the account's password
	 * on the server. A retry follows after the password is restored.
	 */
	@Test
	public void mailWithoutRecipientsOrWithABadAddressIsRefusedAndAFailedSendIsReported() throws Exception {
		MainActivity main = App.started();
		// The account id is looked up again below to find the matching GreenMail user.
		String me = MailAccountManager.getAccount().getId();
		Compose.folder(main, "INBOX", 0).callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();
		Compose.type(add, "Nobody", "to send to");
		// With every recipient row empty, the send is refused with a toast and the compose screen
		// stays open.
		Compose.send(add);
		assertEquals("Please add at least one recipient.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Tapping the value of field row 0 opens the address editor for the To list.
		App.row(Compose.fields(add), 0).findViewById(R.id.address_value).performClick();
		ContactListEditActivity edit = (ContactListEditActivity) Host.top();
		((EditText) edit.findViewById(R.id.new_address)).setText("not an address");
		// The bad address is rejected with a toast and not added, so the list stays empty.
		// Completing while that text is still in the box then keeps the editor open.
		edit.addAddress(null);
		assertEquals("Not a valid email address: not an address", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) edit.findViewById(R.id.address_list)).getAdapter().getCount());
		edit.doComplete(null);
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.new_address)).setText("ivan@fail.example");
		// A valid address that is typed but never added with addAddress still reaches the To list
		// on completion, as the later delivery to ivan shows.
		edit.doComplete(null);
		Host.back();

		// The server user behind the app's account gets a new password, so the app's next send
		// with its stored password fails.
		GreenMailUser account = MailServers.start().getManagers().getUserManager().getUserByEmail(me);
		account.setPassword("changed");
		Compose.send(add);
		// The failure is reported and nothing reaches ivan. The screen stays open, so the same
		// draft can be sent again.
		assertEquals("The mail could not be sent.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, Compose.inbox("ivan@fail.example").size());
		// Restoring App.PASSWORD lets the second send from the same screen go through.
		account.setPassword(App.PASSWORD);
		Compose.send(add);
		assertEquals("The mail has been sent.", ShadowToast.getTextOfLatestToast());
		assertEquals("Nobody", Compose.received("ivan@fail.example", 1).get(0).getSubject());
	}
}
