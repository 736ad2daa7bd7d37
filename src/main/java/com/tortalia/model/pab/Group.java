/*
 * Holds one address book group as mutable fields, with a name search that ignores case. As in
 * Contact, equals and hashCode read only id, and contactIds and contacts are set separately;
 * nothing here keeps those two in step.
 */
package com.tortalia.model.pab;

import java.io.Serializable;
import java.util.List;

/**
 * One address book group with the ids of its member contacts. Identity is the id only: equals
 * and hashCode ignore every other field.
 */
public class Group implements Serializable {
	private String id;
	private String name;
	private String defaultId;
	private String memberOfPIBook;
	private List<String> contactIds;
	private List<Contact> contacts;

	public Group() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultId() {
		return defaultId;
	}

	public void setDefaultId(String defaultId) {
		this.defaultId = defaultId;
	}

	public String getMemberOfPIBook() {
		return memberOfPIBook;
	}

	public void setMemberOfPIBook(String memberOfPIBook) {
		this.memberOfPIBook = memberOfPIBook;
	}

	public List<String> getContactIds() {
		return contactIds;
	}

	public void setContactIds(List<String> contactIds) {
		this.contactIds = contactIds;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * True when the word is empty or the name contains it, ignoring case.
	 */
	public boolean search(String word) {
		// A null or blank word matches every group, even one without a name.
		if (word == null || word.trim().length() == 0)
			return true;
		// A group without a name matches no word that has text in it.
		if (name == null)
			return false;
		// The word is trimmed but the name is not, and both are lowercased in the default locale:
		// the word " ann " matches the name "Joanna".
		return name.toLowerCase().contains(word.trim().toLowerCase());
	}

	@Override
	public String toString() {
		return "Group [id=" + id + ", name=" + name + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id adds 0, so every group without an id hashes to 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		Group other = (Group) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
