package com.tortalia.model;

/**
 * The list columns of a stored Draft: id (its creation time in ms), mode and subject. The delete
 * mark is only a selection made on the draft list screen and is never stored.
 */
public class DraftHeader {

	private long id;
	private int mode;
	private String subject;
	private boolean isDelete;

	public DraftHeader(long id, int mode, String subject) {
		this.id = id;
		this.mode = mode;
		this.subject = subject;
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

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
}
