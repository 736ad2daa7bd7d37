package com.tortalia.model.pab;

import java.io.Serializable;

/**
 * A phone number and its type: mobile, home, homefax, work or workfax.
 */
public class Phone implements Serializable {
	private String type;
	private String phoneNumber;

	public Phone() {
	}

	public Phone(String type, String phoneNumber) {
		this.type = type;
		this.phoneNumber = phoneNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
