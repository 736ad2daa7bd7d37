package com.tortalia.model.pab;

import java.io.Serializable;

/**
 * An instant messaging account: the service name (type) and the id on it.
 */
public class Service implements Serializable {
	private String type;
	private String id;

	public Service(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
