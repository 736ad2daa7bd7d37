/*
 * Wraps one fetched mail message as a serializable value that is identified by its folder's full
 * name and its IMAP UID. The constructor records both, then has MessageFacadeImpl.convertParts
 * build the LocalPart tree held in rootPart, passing the attachment-caching flag along. Equality
 * and hashing use only the folder name and UID, so two instances for the same message are equal
 * whatever their parts hold. compareTo sorts by folder name and then by UID, highest first.
 */
package com.tortalia.model;

import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

public class LocalMessage implements Serializable, Comparable<LocalMessage> {
	private String folderFullName;
	private long uid;
	private LocalPart rootPart;
	private boolean isCacheAttachment = false;

	public String getFolderFullName() {
		return folderFullName;
	}

	public void setFolderFullName(String folderFullName) {
		this.folderFullName = folderFullName;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public boolean isCacheAttachment() {
		return isCacheAttachment;
	}

	public void setCacheAttachment(boolean cacheAttachment) {
		this.isCacheAttachment = cacheAttachment;
	}

	public LocalPart getRootPart() {
		return rootPart;
	}

	public LocalMessage(Message message, boolean isCacheAttachment) {
		this.isCacheAttachment = isCacheAttachment;
		System.out.println("~~~~~~new LocalMessage==>isCacheAttachment=" + isCacheAttachment);
		this.folderFullName = message.getFolder().getFullName();
		try {
			// The cast assumes an IMAP folder; any other folder type throws an unchecked
			// ClassCastException that is not caught here. On MessagingException the UID stays 0.
			this.uid = ((IMAPFolder) message.getFolder()).getUID(message);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		// Must come after isCacheAttachment is assigned, because initPart reads that field.
		initPart(message);
	}

	private void initPart(Message message) {
		try {
			long begin = new Date().getTime();
			System.out.println("...convertParts begin=");
			// If either exception is thrown, rootPart stays null and the error is only printed, so
			// callers of getRootPart must handle null.
			rootPart = new MessageFacadeImpl().convertParts(message, isCacheAttachment);
			long end = new Date().getTime();
			System.out.println("...convertParts end cost=" + (end - begin));
		} catch (IOException e) {

			e.printStackTrace();
		} catch (MessagingException e) {

			e.printStackTrace();
		}

	}

	@Override
	public String toString() {
		return "LocalMessage [folderFullName=" + folderFullName + ", uid=" + uid + ", isCacheAttachment="
				+ isCacheAttachment + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((folderFullName == null) ? 0 : folderFullName.hashCode());
		// Folds the 64-bit UID into an int by XORing its high and low halves.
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
		LocalMessage other = (LocalMessage) obj;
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
	public int compareTo(LocalMessage other) {
		// Unlike equals, a null folderFullName here throws NullPointerException.
		int folderResult = folderFullName.compareTo(other.getFolderFullName());
		// Example: in the same folder, UIDs 5 and 9 give Long(9).compareTo(5) > 0, so the message
		// with UID 5 sorts after the one with UID 9.
		if (folderResult != 0) {
			return folderResult;
		}
		// newer (higher) uids first within the same folder
		return ((Long) other.getUid()).compareTo(uid);

	}
}
