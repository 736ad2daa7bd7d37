package com.tortalia.hibox.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tortalia.hibox.App;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.EnvelopeActivity;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.hibox.service.HiboxService;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewMailTest {
	@After
	public void down() {
		Host.down();
	}

	/**
	 * The checker polls every few minutes; its first round runs when the app starts with the
	 * stored account, so new mail is delivered before that next start.
	 */
	@Test
	public void newInboxMailIsStoredAndNotifiedAndTheNotificationOpensTheInbox() throws Exception {
		Mailbox.synced(App.started());
		Mailbox.send("new one", "first");
		// the server dates mail to the second, and the list puts the newest date first
		Thread.sleep(1000);
		Mailbox.send("new two", "second");
		Host.down();
		Host.launch();

		final NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the new-mail notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(HiboxService.NOTIFY_ID_NEW_MAIL) != null;
			}
		}, 20000);
		Notification notification = shadowOf(notifications).getNotification(HiboxService.NOTIFY_ID_NEW_MAIL);
		ShadowNotification shown = shadowOf(notification);
		assertEquals("New mail", shown.getContentTitle());
		// The stand-in marks a mail read when its body is fetched, even from a folder opened read-only
		// as the checker does, so the unread count is the server's count after the round.
		assertEquals("2 new, " + Mailbox.unreadOnServer("INBOX") + " unread", shown.getContentText());
		assertTrue(shown.isOngoing());

		List<LocalEnvelope> stored = new LocalEnvelopeDao(Host.app()).getLocalEnvelopes("INBOX");
		assertEquals(Arrays.asList("new two", "new one"), Arrays.asList(stored.get(0).getSubject(), stored.get(1).getSubject()));
		assertTrue(new LocalMessageDao(Host.app()).checkExist("INBOX", stored.get(0).getUid()));

		notification.contentIntent.send();
		EnvelopeActivity inbox = (EnvelopeActivity) Host.top();
		assertEquals("Y", inbox.getIntent().getStringExtra("byNotify"));
		assertEquals("INBOX", MailManager.getInstance().getLocalFolder().getFullName());
		assertEquals(Arrays.asList("new two", "new one"), Mailbox.rows(Mailbox.envelopes(inbox, 2), R.id.envelope_subject));
	}
}
