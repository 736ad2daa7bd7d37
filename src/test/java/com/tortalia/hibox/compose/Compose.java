package com.tortalia.hibox.compose;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.FolderActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.hibox.sync.ServerToClientTask;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalFolder;

import host.Host;
import host.MailServers;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Test helper: the mail screens driven like a user, and what GreenMail's mailboxes hold. */
final class Compose {
	private Compose() {
	}

	/** The messages in the INBOX of the address (GreenMail creates the user on delivery). */
	static List<MimeMessage> inbox(String address) throws Exception {
		List<MimeMessage> list = new ArrayList<MimeMessage>();
		GreenMailUser user = MailServers.start().getManagers().getUserManager().getUserByEmail(address);
		if (user == null)
			return list;
		MailFolder inbox = MailServers.start().getManagers().getImapHostManager().getInbox(user);
		for (StoredMessage message : inbox.getMessages())
			list.add(message.getMimeMessage());
		return list;
	}

	/** Puts a mail into the INBOX of the address, with a binary attachment when a name is given (inline and nameless when it is empty). */
	static void deliver(String to, String from, String subject, String text, String attachment) throws Exception {
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress(from));
		mail.setRecipients(Message.RecipientType.TO, to);
		mail.setSubject(subject);
		mail.setSentDate(new Date());
		if (attachment == null)
			mail.setText(text);
		else
			mail.setContent(GreenMailUtil.createMultipartWithAttachment(text, ("content of " + attachment).getBytes("UTF-8"),
					"application/octet-stream", attachment, attachment));
		if ("".equals(attachment)) {
			BodyPart part = ((Multipart) mail.getContent()).getBodyPart(1);
			part.setHeader("Content-Type", "application/octet-stream");
			part.setHeader("Content-Disposition", Part.INLINE);
		}
		mail.saveChanges();
		MailServers.start().getManagers().getUserManager().getUserByEmail(to).deliver(mail);
	}

	/** Waits until the address's INBOX holds n messages and returns them. */
	static List<MimeMessage> received(final String address, final int n) throws Exception {
		Host.waitFor(n + " mails for " + address, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return inbox(address).size() >= n;
			}
		}, 20000);
		return inbox(address);
	}

	/** Main screen → folder list, once the first folder sync has filled it. */
	static ListView folders(MainActivity main) throws Exception {
		Host.waitFor("first folder sync", new Callable<Boolean>() {
			public Boolean call() {
				return ServerToClientTask.getRootFolder() != null;
			}
		}, 30000);
		main.clickMailBtn(null);
		final ListView list = (ListView) ((FolderActivity) Host.top()).findViewById(R.id.folder_list);
		Host.waitFor("folder list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		}, 20000);
		return list;
	}

	/** Main screen → folder list → the folder's envelope list, once its envelopes are shown. */
	static EnvelopeActivity folder(MainActivity main, String name, final int envelopes) throws Exception {
		ListView list = folders(main);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			if (name.equals(((LocalFolder) adapter.getItem(i)).getFullName())) {
				App.click(list, i);
				break;
			}
		}
		final EnvelopeActivity envelope = (EnvelopeActivity) Host.top();
		final ListView envelopeList = (ListView) envelope.findViewById(R.id.envelope_list);
		Host.waitFor(envelopes + " envelopes", new Callable<Boolean>() {
			public Boolean call() {
				return envelopeList.getAdapter().getCount() - 1 >= envelopes;
			}
		}, 20000);
		return envelope;
	}

	/** Opens the envelope at the position and waits until the message screen has loaded it. */
	static MessageActivity open(EnvelopeActivity envelope, int position) throws Exception {
		App.click((ListView) envelope.findViewById(R.id.envelope_list), position);
		final MessageActivity message = (MessageActivity) Host.top();
		loaded(message);
		return message;
	}

	/** Waits until the message screen shows its message and has finished loading it from the server. */
	static void loaded(final MessageActivity message) throws Exception {
		final java.lang.reflect.Field loadThread = MessageActivity.class.getDeclaredField("loadThread");
		loadThread.setAccessible(true);
		Host.waitFor("message loaded", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread thread = (Thread) loadThread.get(message);
				return MailManager.getInstance().getFocusLocalMessage() != null && (thread == null || !thread.isAlive());
			}
		}, 20000);
		Host.idle();
	}

	/** The compose screen's list. */
	static ListView fields(MailAddActivity add) {
		return (ListView) add.findViewById(R.id.new_mail_list);
	}

	/** Types into the compose screen's subject (row 3) and text (row 4). */
	static void type(MailAddActivity add, String subject, String text) {
		((EditText) App.row(fields(add), 3).findViewById(R.id.subject_value)).setText(subject);
		((EditText) App.row(fields(add), 4).findViewById(R.id.content_value)).setText(text);
	}

	/** Taps an address field (0 to, 1 cc, 2 bcc), types the addresses in the editor and completes. */
	static void typeAddresses(MailAddActivity add, int field, String... addresses) throws Exception {
		App.row(fields(add), field).findViewById(R.id.address_value).performClick();
		ContactListEditActivity edit = (ContactListEditActivity) Host.top();
		EditText input = (EditText) edit.findViewById(R.id.new_address);
		for (String address : addresses) {
			input.setText(address);
			edit.addAddress(null);
		}
		edit.doComplete(null);
		Host.back();
	}

	/** Taps Send and waits until the screen has answered with a toast. */
	static void send(final MailAddActivity add) throws Exception {
		final int toasts = ShadowToast.shownToastCount();
		add.sendMail(null);
		Host.waitFor("send answer", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		}, 30000);
	}

	/** The texts the activity shows. */
	static String texts(Activity activity) throws Exception {
		return Host.screen(activity).toString();
	}

	/** The text of the view with the id inside the group. */
	static String text(ViewGroup group, int id) {
		return ((TextView) group.findViewById(id)).getText().toString();
	}
}
