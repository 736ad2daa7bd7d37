/*
 * Holds one JsonPagePabContact under resutls; it is null until setResutls stores a value.
 */
package com.tortalia.model.pab.json;

public class JsonPagePabContactResult{
	private JsonPagePabContact resutls;

	public JsonPagePabContact getResutls() {
		return resutls;
	}

	public void setResutls(JsonPagePabContact results) {
		this.resutls = results;
	}
}
