/*
 * Holds one address and its type as mutable fields; the two-argument constructor sets both, while
 * the empty one leaves both null for the setters.
 */
package com.tortalia.model.pab;

import java.io.Serializable;

/**
 * An email address and its type: master, home or work.
 */
public class Email implements Serializable {
	private String type;
	private String address;

	public Email() {
	}

	public Email(String type, String address) {
		this.type = type;
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
