/*
 * Holds one JsonContact under resutls, stored by reference and null until set.
 */
package com.tortalia.model.pab.json;

public class JsonContactResult{
	private JsonContact resutls;

	public JsonContact getResutls() {
		return resutls;
	}

	public void setResutls(JsonContact results) {
		this.resutls = results;
	}
}
