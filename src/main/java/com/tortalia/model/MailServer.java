/*
 * A host and port server description plus a protocol string, used to build javax.mail Sessions for
 * an account. getAccountSession chooses properties by protocol: "imap" returns the shared default
 * session, and "smtp" builds a new authenticated session, adding SSL socket-factory settings when
 * isSSL is set. Any other protocol, including "imaps", returns null. Equality and hashing add
 * protocol to the Server fields but ignore isSSL.
 */
package com.tortalia.model;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

public class MailServer extends Server implements Serializable {
	public static final String IMAP_PROTOCOL = "imap";
	public static final String IMAP_SSL_PROTOCOL = "imaps";
	public static final String SMTP_PROTOCOL = "smtp";

	private String protocol;
	private boolean isSSL;

	public MailServer(String host, int port, String protocol) {
		this(host, port, protocol, false);
	}

	public MailServer(String host, int port, String protocol, boolean isSSL) {
		super(host, port);
		this.protocol = protocol;
		this.isSSL = isSSL;
	}

	public String getProtocol() {
		return protocol;
	}

	public Session getAccountSession(Account account) {
		Session session = null;
		Properties props = new Properties();
		if (protocol.equals(IMAP_PROTOCOL)) {
			props.put("mail.store.protocol", protocol);
			// getDefaultInstance returns the JVM-wide default session; once it exists, properties
			// passed in later calls are ignored. No host or port is set on this path.
			session = Session.getDefaultInstance(props, null);
		} else if (protocol.equals(SMTP_PROTOCOL)) {
			if (isSSL) {
				props.put("mail.transport.protocol", protocol);
				props.put("mail.host", super.getHost());
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.port", super.getPort());
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.socketFactory.port", super.getPort());
				// With fallback off, JavaMail will not retry over a plain socket if the SSL
				// connection fails.
				props.put("mail.smtp.socketFactory.fallback", "false");
				props.put("mail.smtp.quitwait", "false");
			} else {
				props.put("mail.smtp.host", super.getHost());
				props.put("mail.smtp.port", super.getPort());
				props.put("mail.smtp.auth", true);
				props.put("mail.smtp.tls.enable", true);
			}
			// The authenticator supplies the account's credentials when the SMTP server asks for
			// login.
			session = Session.getInstance(props, new MailAuthenticator(account));
		}
		return session;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MailServer other = (MailServer) obj;
		if (protocol == null) {
			if (other.protocol != null)
				return false;
		} else if (!protocol.equals(other.protocol))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + "MailServer [protocol=" + protocol + ", isSSL=" + isSSL + "]";
	}

	/**
	 * An inner class, so each instance also holds a reference to its MailServer.
	 */
	class MailAuthenticator extends Authenticator {
		Account account;

		public MailAuthenticator(Account account) {
			this.account = account;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Reads the id and password at authentication time, so later changes to the account
			// are picked up.
			return new PasswordAuthentication(account.getId(), account.getPassword());
		}
	}
}
