package com.tortalia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail saved before sending, stored whole as a serialized blob. The id is the creation time in
 * milliseconds. Mode is 1 new, 2 forward, 3 reply. Recipients are kept as Strings in the
 * "name<address>" form that MailDisplay(String) reads back, because MailDisplay is not
 * Serializable. A reply or forward also keeps the folder and uid of its source message, and the
 * source message as shown, so it comes back even when it is neither focused nor cached.
 */
public class Draft implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int mode;
	private String subject;
	private String content;
	private List<String> to = new ArrayList<String>();
	private List<String> cc = new ArrayList<String>();
	private List<String> bcc = new ArrayList<String>();
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private String sourceFolderFullName;
	private long sourceUid = -1L;
	private LocalMessage source;

	public Draft(long id, int mode) {
		this.id = id;
		this.mode = mode;
	}

	public long getId() {
		return id;
	}

	public int getMode() {
		return mode;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getTo() {
		return to;
	}

	public void setTo(List<String> to) {
		this.to = to;
	}

	public List<String> getCc() {
		return cc;
	}

	public void setCc(List<String> cc) {
		this.cc = cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public void setBcc(List<String> bcc) {
		this.bcc = bcc;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Null for a new mail.
	 */
	public String getSourceFolderFullName() {
		return sourceFolderFullName;
	}

	public void setSourceFolderFullName(String sourceFolderFullName) {
		this.sourceFolderFullName = sourceFolderFullName;
	}

	/**
	 * -1 for a new mail.
	 */
	public long getSourceUid() {
		return sourceUid;
	}

	public void setSourceUid(long sourceUid) {
		this.sourceUid = sourceUid;
	}

	/**
	 * Null for a new mail.
	 */
	public LocalMessage getSource() {
		return source;
	}

	public void setSource(LocalMessage source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return "Draft [id=" + id + ", mode=" + mode + ", subject=" + subject + ", to=" + to + ", cc=" + cc
				+ ", bcc=" + bcc + ", attachments=" + attachments + ", sourceFolderFullName=" + sourceFolderFullName
				+ ", sourceUid=" + sourceUid + "]";
	}
}
