/*
 * A mail address with an optional display name, parcelable so lists of them can travel in Intent
 * extras. It parses "Name<addr>" strings, renders short, full and MIME-encoded forms, and bases
 * equality and hashing on both fields.
 */
package com.tortalia.hibox.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MailDisplay implements Parcelable {

	private String name;
	private String address;

	public MailDisplay() {
	}

	/**
	 * "Ann <a@x>" gives name "Ann " with its space and address "a@x"; "<a@x>" gives a null name.
	 * Without a '<' before a later '>', the whole string is the address; null leaves both fields
	 * null.
	 */
	public MailDisplay(String full) {
		if (full != null) {

			int left = full.indexOf("<");
			int right = full.indexOf(">");

			if (left >= 0 && right > left) {
				this.name = left > 0 ? full.substring(0, left) : null;
				this.address = full.substring(left + 1, right);
			} else {
				this.address = full;
			}
		}
	}

	public MailDisplay(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Only the address, never the name.
	 */
	public String getData() {
		return this.address;
	}

	public String getDisplayData() {
		if (name != null) {
			return name;
		} else {
			return address;
		}

	}

	/**
	 * No space goes between name and "<": "Ann" and "a@x" give "Ann<a@x>".
	 */
	public String getDisplayAllData() {
		if (name != null) {
			return name + "<" + address + ">";
		} else {
			return address;
		}

	}

	/**
	 * Only the name is MIME-encoded; if encoding fails, the unencoded full form is returned.
	 */
	public String getEncodeRFC822DisplayAllData() {
		if (name != null) {
			try {
				return MimeUtility.encodeText(name) + "<" + address + ">";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return getDisplayAllData();
			}
		} else {
			return address;
		}

	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order, name then address, must match the read order in createFromParcel.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(address);
	}

	public static final Parcelable.Creator<MailDisplay> CREATOR = new Parcelable.Creator<MailDisplay>() {
		public MailDisplay createFromParcel(Parcel in) {

			MailDisplay mailAddress = new MailDisplay();
			mailAddress.name = in.readString();
			mailAddress.address = in.readString();

			return mailAddress;
		}

		public MailDisplay[] newArray(int size) {
			return new MailDisplay[size];
		}
	};

	/**
	 * Uses the same two fields as equals, so hash-based collections and contains agree.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a MailDisplay.
		if (getClass() != obj.getClass())
			return false;
		MailDisplay other = (MailDisplay) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MailDisplay [name=" + name + ", address=" + address + "]";
	}

}
