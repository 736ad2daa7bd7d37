/*
 * Holds one address book entry as mutable fields and lists, filled through setters after the empty
 * constructor, plus a helper that picks the first usable email address. Because equals and
 * hashCode read only id, a contact in a list or set is found by id alone even when its other
 * fields differ.
 */
package com.tortalia.model.pab;

import java.io.Serializable;
import java.util.List;

/**
 * One address book entry. Identity is the id only: equals and hashCode ignore every other field.
 * defaultId is the row id of the matching device contact, as text. The photo is kept in its own
 * table, so image is transient and a deserialized contact has none.
 */
public class Contact implements Serializable {
	/**
	 * Once a contact is in a HashSet or HashMap key, changing id changes its hash and the
	 * collection no longer finds it.
	 */
	private String id;
	private String displayName;
	private String sn;
	private String middleName;
	private String givenName;
	private String company;
	private String jobTitle;
	private String inetCalendar;
	private String inetFreeBusy;
	private String defaultId;
	private String anniversary;
	private String birth;
	/**
	 * groupIds and groups are set on their own; nothing in this class keeps the ids and the Group
	 * objects in step.
	 */
	private List<String> groupIds;
	private List<Address> addresses;
	private List<Phone> phones;
	private List<Email> emails;
	private List<Service> services;
	private List<Group> groups;
	private transient byte[] image;

	public Contact() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getInetCalendar() {
		return inetCalendar;
	}

	public void setInetCalendar(String inetCalendar) {
		this.inetCalendar = inetCalendar;
	}

	public String getInetFreeBusy() {
		return inetFreeBusy;
	}

	public void setInetFreeBusy(String inetFreeBusy) {
		this.inetFreeBusy = inetFreeBusy;
	}

	public String getDefaultId() {
		return defaultId;
	}

	public void setDefaultId(String defaultId) {
		this.defaultId = defaultId;
	}

	public String getAnniversary() {
		return anniversary;
	}

	public void setAnniversary(String anniversary) {
		this.anniversary = anniversary;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public List<String> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<String> groupIds) {
		this.groupIds = groupIds;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}

	public List<Phone> getPhones() {
		return phones;
	}

	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}

	public List<Email> getEmails() {
		return emails;
	}

	public void setEmails(List<Email> emails) {
		this.emails = emails;
	}

	public List<Service> getServices() {
		return services;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	/**
	 * The first address in the email list that is not empty, or null when there is none.
	 */
	public String getFirstEmailAddress() {
		// A null list and a list without any usable entry both give null.
		if (emails == null)
			return null;
		for (Email email : emails) {
			// Null entries and blank addresses are skipped, but the address is returned untrimmed:
			// for entries null, "  " and " x " the result is " x ".
			if (email != null && email.getAddress() != null && email.getAddress().trim().length() > 0)
				return email.getAddress();
		}
		return null;
	}

	@Override
	public String toString() {
		// Only id and displayName are printed, so a log line never carries phones, emails or the
		// image.
		return "Contact [id=" + id + ", displayName=" + displayName + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id adds 0, so every contact without an id hashes to 31 and they share one bucket.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means an instance of a subclass never
		// equals a plain Contact with the same id.
		if (getClass() != obj.getClass())
			return false;
		Contact other = (Contact) obj;
		// Two contacts whose ids are both null count as equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
