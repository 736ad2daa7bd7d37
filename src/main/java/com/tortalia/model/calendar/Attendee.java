package com.tortalia.model.calendar;

import java.io.Serializable;

/**
 * An event attendee: display name and mail address.
 */
public class Attendee implements Serializable {
	private String name;
	private String mail;

	public Attendee(String name, String mail) {
		this.name = name;
		this.mail = mail;
	}

	public String getName() {
		return name;
	}

	public String getMail() {
		return mail;
	}
}
