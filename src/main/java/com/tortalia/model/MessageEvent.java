/*
 * Records a pending change to one flag on one message, copying folder, UID, subject and sent date
 * from a LocalEnvelope, for later syncing with the server. status starts as STATUS_NEW_EVENT and
 * is set to STATUS_SYNC_SUCCESS or STATUS_SYNC_FAIL by callers, and syncDate stays null until
 * setSyncDate is called. getRealFlag turns the stored flag name into a javax.mail Flags.Flag.
 * Equality covers flag, value, folder and UID but not subject, dates or status, so the same change
 * recorded twice compares equal.
 */
package com.tortalia.model;

import java.io.Serializable;
import java.util.Date;

import javax.mail.Flags;

public class MessageEvent implements Serializable {
	public static final String FLAG_ANSWERED = "ANSWERED";
	public static final String FLAG_DELETED = "DELETED";
	public static final String FLAG_DRAFT = "DRAFT";
	public static final String FLAG_FLAGGED = "FLAGGED";
	public static final String FLAG_RECENT = "RECENT";
	public static final String FLAG_SEEN = "SEEN";
	public static final String FLAG_USER = "USER";

	public static final int STATUS_NEW_EVENT = 0;
	public static final int STATUS_SYNC_FAIL = -1;
	public static final int STATUS_SYNC_SUCCESS = 1;

	private Date syncDate;
	private String folderFullName;
	private long uid;
	private String subject;
	private Date sendDate;
	private String flag;
	private boolean flagValue;
	private int status;

	/**
	 * A null envelope throws NullPointerException; syncDate is left null here.
	 */
	public MessageEvent(LocalEnvelope localEnvelope, String flag, boolean flagValue) {
		this.folderFullName = localEnvelope.getFolderFullName();
		this.uid = localEnvelope.getUid();
		this.subject = localEnvelope.getSubject();
		this.sendDate = localEnvelope.getSentDate();
		this.flag = flag;
		this.flagValue = flagValue;
		this.status = STATUS_NEW_EVENT;
	}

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
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public Date getSendDate() {
		return sendDate;
	}
	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public boolean getFlagValue() {
		return flagValue;
	}
	public void setFlagValue(boolean flagValue) {
		this.flagValue = flagValue;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public Date getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}

	
	
	/**
	 * Example: "SEEN" gives Flags.Flag.SEEN. Matching is case-sensitive, so "seen" or any unknown
	 * name returns null, and a null flag throws NullPointerException.
	 */
	public Flags.Flag getRealFlag() {
		if(flag.equals(FLAG_ANSWERED)){
			return Flags.Flag.ANSWERED;
		} 
		else if(flag.equals(FLAG_DELETED)){
			return Flags.Flag.DELETED;
		} 
		else if(flag.equals(FLAG_DRAFT)){
			return Flags.Flag.DRAFT;
		} 
		else if(flag.equals(FLAG_FLAGGED)){
			return Flags.Flag.FLAGGED;
		} 
		else if(flag.equals(FLAG_RECENT)){
			return Flags.Flag.RECENT;
		} 
		else if(flag.equals(FLAG_SEEN)){
			return Flags.Flag.SEEN;
		} 
		else if(flag.equals(FLAG_USER)){
			return Flags.Flag.USER;
		} 
		else {
			return null;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((flag == null) ? 0 : flag.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (flagValue ? 1231 : 1237);
		result = prime * result + ((folderFullName != null) ? folderFullName.hashCode() : 0);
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
		MessageEvent other = (MessageEvent) obj;
		if (flag == null) {
			if (other.flag != null)
				return false;
		} else if (!flag.equals(other.flag))
			return false;
		if (flagValue != other.flagValue)
			return false;
		if (folderFullName == null) {
			if (other.folderFullName != null)
				return false;
		} else if (!folderFullName.equals(other.folderFullName))
			return false;
		if (uid != other.uid)
			return false;
		return true;
	}

}
