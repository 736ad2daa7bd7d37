package com.tortalia.hibox.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.activity.MessageActivity;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalMessage;
import com.tortalia.manager.MailAccountManager;

import host.Host;
import host.MailServers;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Test helper for the mail screens: mail put into the logged-in account's folders on the mail
 * stand-in (one minute apart, so the received order is defined), the server's view of a folder,
 * and the rows a list shows.
 */
final class Mailbox {
	static final String SENDER = "Sender Name <sender@mail.example>";
	private static long clock = System.currentTimeMillis() - 2 * 3600 * 1000L;

	private Mailbox() {
	}

	static String user() {
		return MailAccountManager.getAccount().getId();
	}

	/** A plain text message from SENDER to the user. */
	static MimeMessage text(String subject, String body) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(SENDER));
		message.setRecipients(Message.RecipientType.TO, user());
		message.setSubject(subject);
		message.setSentDate(new Date(clock));
		message.setText(body);
		message.saveChanges();
		return message;
	}

	/** A message with a plain and an html alternative and one attached file. */
	static MimeMessage rich(String subject, String plain, String html, String fileName, byte[] data) throws MessagingException {
		MimeMessage message = text(subject, "");
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plainPart = new MimeBodyPart();
		plainPart.setText(plain, "utf-8");
		alternative.addBodyPart(plainPart);
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent(html, "text/html; charset=utf-8");
		alternative.addBodyPart(htmlPart);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(body);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
		file.setFileName(fileName);
		file.setDisposition(Part.ATTACHMENT);
		mixed.addBodyPart(file);
		message.setContent(mixed);
		message.saveChanges();
		return message;
	}

	/** Stores the message in the user's folder on the server, received one minute after the last one; returns its uid. */
	static long put(String folder, MimeMessage message, Flags.Flag... flags) throws Exception {
		Flags set = new Flags();
		for (Flags.Flag flag : flags)
			set.add(flag);
		clock += 60 * 1000L;
		return folder(folder).appendMessage(message, set, new Date(clock));
	}

	/** Sends a plain text message to the user over SMTP, as new mail arrives. */
	static void send(String subject, String body) {
		GreenMailUtil.sendTextEmail(user(), "sender@mail.example", subject, body, MailServers.start().getSmtp().getServerSetup());
	}

	static MailFolder folder(String name) {
		return MailServers.start().getManagers().getImapHostManager()
				.getFolder(MailServers.start().getManagers().getUserManager().getUser(user()), name);
	}

	/** Subjects of the messages the server holds in the folder (not marked deleted), oldest first. */
	static List<String> onServer(String folder) throws MessagingException {
		List<String> subjects = new ArrayList<String>();
		for (StoredMessage message : folder(folder).getNonDeletedMessages())
			subjects.add(message.getMimeMessage().getSubject());
		return subjects;
	}

	static int unreadOnServer(String folder) {
		int unread = 0;
		for (StoredMessage message : folder(folder).getNonDeletedMessages())
			if (!message.isSet(Flags.Flag.SEEN))
				unread++;
		return unread;
	}

	static boolean seenOnServer(String folder, long uid) {
		return folder(folder).getMessage(uid).isSet(Flags.Flag.SEEN);
	}

	/** The text of the view with the given id in each data row the list shows (the footer left out). */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) row(list, i).findViewById(textId);
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of the list. */
	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		Host.idle();
	}

	/** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.idle();
	}

	/** Waits until the main screen shows that the folders have been synced. */
	static MainActivity synced(MainActivity main) throws Exception {
		final TextView refreshed = (TextView) main.findViewById(R.id.main_refresh_time);
		Host.waitFor("the folders synced", new Callable<Boolean>() {
			public Boolean call() {
				return !refreshed.getText().toString().endsWith("not yet");
			}
		}, 20000);
		return main;
	}

	/** From the main screen: the mail button, then the folder whose row name starts with the given text. */
	static EnvelopeActivity openFolder(Activity main, final String name) throws Exception {
		main.findViewById(R.id.go_mail).performClick();
		final ListView folders = (ListView) Host.top().findViewById(R.id.folder_list);
		final int[] row = new int[1];
		Host.waitFor("the folder row " + name, new Callable<Boolean>() {
			public Boolean call() {
				List<String> names = rows(folders, R.id.folder_list_name);
				for (row[0] = 0; row[0] < names.size() - 1; row[0]++)
					if (names.get(row[0]).startsWith(name))
						return true;
				return false;
			}
		}, 20000);
		tap(folders, row[0]);
		return (EnvelopeActivity) Host.top();
	}

	/** Opens the mail in the given row of the folder's list and waits until it has come from the server. */
	static MessageActivity read(ListView envelopes, int position) throws Exception {
		final long uid = ((LocalEnvelope) envelopes.getAdapter().getItem(position)).getUid();
		tap(envelopes, position);
		MessageActivity message = (MessageActivity) Host.top();
		loaded(message, uid);
		return message;
	}

	/** Waits until the message screen shows the mail with this uid as loaded from the server. */
	static void loaded(MessageActivity message, final long uid) throws Exception {
		final ListView list = (ListView) message.findViewById(R.id.message_list);
		Host.waitFor("mail " + uid + " from the server", new Callable<Boolean>() {
			public Boolean call() {
				if (list.getAdapter().getCount() == 0)
					return false;
				LocalMessage shown = (LocalMessage) list.getAdapter().getItem(0);
				return shown.getUid() == uid && shown.isCacheAttachment();
			}
		}, 20000);
	}

	/** The last row of the message screen: one web view per text part, one row per attachment. */
	static ViewGroup content(MessageActivity message) {
		ListView list = (ListView) message.findViewById(R.id.message_list);
		return (ViewGroup) row(list, list.getAdapter().getCount() - 1);
	}

	/** Taps the folder's refresh button and waits until its wait message has gone. */
	static void refresh(EnvelopeActivity folder) throws Exception {
		folder.findViewById(R.id.sync_refresh).performClick();
		final Dialog wait = ShadowDialog.getLatestDialog();
		Host.waitFor("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		}, 20000);
	}

	/** Waits until the envelope list shows the given number of mails. */
	static ListView envelopes(Activity activity, final int count) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.envelope_list);
		Host.waitFor(count + " envelopes", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() - 1 == count;
			}
		}, 20000);
		return list;
	}
}
