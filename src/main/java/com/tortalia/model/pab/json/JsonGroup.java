package com.tortalia.model.pab.json;

import java.util.List;

/**
 * A group as the gateway sends it; members holds the ids of its contacts.
 */
public class JsonGroup{
	private String id;
	private String commonName;
	private String memberOfPIBook;
	private List<String> members;

	public String getId() {
		return id;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getMemberOfPIBook() {
		return memberOfPIBook;
	}

	public List<String> getMembers() {
		return members;
	}

	@Override
	public String toString() {
		return "JsonGroup [id=" + id + ", commonName=" + commonName + ", memberOfPIBook=" + memberOfPIBook
				+ ", members=" + members + "]";
	}
}
