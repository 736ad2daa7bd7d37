/*
 * Holds one JsonGroup under resutls; it stays null until setResutls runs.
 */
package com.tortalia.model.pab.json;

public class JsonGroupResult{
	private JsonGroup resutls;

	public JsonGroup getResutls() {
		return resutls;
	}

	public void setResutls(JsonGroup results) {
		this.resutls = results;
	}
}
