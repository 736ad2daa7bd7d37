/*
 * Describes a mail account with separate incoming and SMTP servers, and lazily creates and caches
 * one javax.mail Session for each from the matching MailServer. Both sessions are transient, so
 * after deserialization they are rebuilt on the next getter call.
 */
package com.tortalia.model;

import java.io.Serializable;

import javax.mail.Session;

public class MailAccount extends Account implements Serializable{
	private MailServer mailServer;
	private MailServer smtpMailServer;
	private transient Session session;
	private transient Session smtpSession;

	public MailAccount(String id, String password) {
		super();
		setId(id);
		setPassword(password);
	}

	public MailServer getMailServer() {
		return mailServer;
	}

	public void setMailServer(MailServer mailServer) {
		this.mailServer = mailServer;
	}

	public MailServer getSmtpMailServer() {
		return smtpMailServer;
	}

	public void setSmtpMailServer(MailServer smtpMailServer) {
		this.smtpMailServer = smtpMailServer;
	}

	public Session getSession() {
		if (null == session) {
			if (null != mailServer) {
				// With no server set this returns null and retries on the next call; once a
				// session is cached, a later setMailServer does not replace it.
				session = mailServer.getAccountSession(this);
			}
		}
		return session;
	}

	public Session getSmtpSession() {
		if (null == smtpSession) {
			if (null != smtpMailServer) {
				smtpSession = smtpMailServer.getAccountSession(this);
			}
		}
		return smtpSession;
	}
}
