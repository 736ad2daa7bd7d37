/*
 * Plain serializable bean whose id and password start null and are filled through the setters
 * after the no-argument constructor; it has no validation or equality logic.
 */
package com.tortalia.model;

import java.io.Serializable;

/**
 * Login credentials: the account id and its password.
 */
public class Account implements Serializable {
	private String id;
	private String password;

	public Account() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
