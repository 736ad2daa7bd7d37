/*
 * Holds one postal address as plain mutable fields, filled through setters after the empty
 * constructor. It is Serializable because Contact keeps a list of them and must serialize that
 * list with the rest of the entry.
 */
package com.tortalia.model.pab;

import java.io.Serializable;

/**
 * A postal address and its type, home or work.
 */
public class Address implements Serializable {
	/**
	 * Free text as far as this class goes: nothing here checks it against home or work.
	 */
	private String type;
	private String country;
	private String state;
	private String city;
	private String address;
	private String postalCode;

	/**
	 * Leaves every field null until a setter fills it.
	 */
	public Address() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
