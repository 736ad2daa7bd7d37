package com.tortalia.model;

import com.tortalia.mail.facade.MessageFacade;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Header counterpart of LocalMessage: the fields a message list shows, copied out of a JavaMail
 * message. Identity is the folder full name plus the IMAP UID only; equals, hashCode and compareTo
 * ignore every other field. It keeps no reference to the message or the facade.
 */
public class LocalEnvelope implements Serializable, Comparable<LocalEnvelope> {
	private String folderFullName;
	private long uid;
	private int messageNumber;
	private Flags flags = new Flags();
	private String subject;
	private Address[] from;
	private Address[] to;
	private Address[] cc;
	private Address[] bcc;
	private Date sentDate;
	private Date receivedDate;
	private boolean hasAttachment = false;

	/**
	 * Reads the header fields from the message. A field that cannot be read is printed and left
	 * at its default (uid 0, empty flags, null text and dates), so the constructor throws no
	 * checked exception.
	 */
	public LocalEnvelope(Message message, MessageFacade messageFacade) {
		this.folderFullName = message.getFolder().getFullName();
		this.messageNumber = message.getMessageNumber();
		try {
			this.uid = messageFacade.getMessageUID(message);
			this.flags = message.getFlags();
			// getSubject decodes encoded words.
			this.subject = message.getSubject();
			this.from = message.getFrom();
			this.to = message.getRecipients(Message.RecipientType.TO);
			this.cc = message.getRecipients(Message.RecipientType.CC);
			this.bcc = message.getRecipients(Message.RecipientType.BCC);
			this.sentDate = message.getSentDate();
			this.receivedDate = message.getReceivedDate();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		if (this.flags == null) {
			this.flags = new Flags();
		}
		try {
			// true for inline parts too
			this.hasAttachment = messageFacade.checkAttachment(message);
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getFolderFullName() {
		return folderFullName;
	}

	public long getUid() {
		return uid;
	}

	public int getMessageNumber() {
		return messageNumber;
	}

	/**
	 * Returns the stored Flags itself, so changing it changes this envelope.
	 */
	public Flags getFlags() {
		return flags;
	}

	public void setFlags(Flags flags) {
		this.flags = flags;
	}

	public String getSubject() {
		return subject;
	}

	public Address[] getFrom() {
		return from;
	}

	public Address[] getTo() {
		return to;
	}

	public Address[] getCc() {
		return cc;
	}

	public Address[] getBcc() {
		return bcc;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public boolean hasAttachment() {
		return hasAttachment;
	}

	@Override
	public String toString() {
		return "LocalEnvelope [folderFullName=" + folderFullName + ", uid=" + uid + ", subject=" + subject + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((folderFullName == null) ? 0 : folderFullName.hashCode());
		result = prime * result + (int) (uid ^ (uid >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalEnvelope other = (LocalEnvelope) obj;
		if (folderFullName == null) {
			if (other.folderFullName != null)
				return false;
		} else if (!folderFullName.equals(other.folderFullName))
			return false;
		if (uid != other.uid)
			return false;
		return true;
	}

	@Override
	public int compareTo(LocalEnvelope other) {
		// Precondition: both folder names are non-null here, as in LocalMessage.
		int folderResult = folderFullName.compareTo(other.getFolderFullName());
		if (folderResult != 0) {
			return folderResult;
		}
		// newer (higher) uids first within the same folder
		return ((Long) other.getUid()).compareTo(uid);
	}
}
