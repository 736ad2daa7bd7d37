package host;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for the provider's IMAP and SMTP servers: GreenMail, a real mail server, run in this
 * JVM on 127.0.0.1 at the ports the app uses (IMAP 143, SMTP 587). The host names the app uses
 * resolve here through stubs/hosts. Each account gets the folders the app names.
 */
public final class MailServers {
	public static final String[] FOLDERS = { "Drafts", "Sent", "Trash" };
	private static GreenMail greenMail;

	private MailServers() {
	}

	/** Starts the servers once per JVM and returns them. */
	public static synchronized GreenMail start() {
		if (greenMail == null) {
			greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
					new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
			greenMail.start();
		}
		return greenMail;
	}

	/** Adds a user whose login and address are both the given id, with INBOX and the app's folders. */
	public static GreenMailUser addUser(String id, String password) {
		GreenMailUser user = start().setUser(id, id, password);
		try {
			for (String folder : FOLDERS) {
				if (greenMail.getManagers().getImapHostManager().getFolder(user, folder) == null)
					greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return user;
	}
}
