/*
 * Holds a JsonContact list under resutls; the setter keeps the caller's list, not a copy.
 */
package com.tortalia.model.pab.json;

import java.util.List;

public class JsonContactsResult{
	private List<JsonContact> resutls;

	public List<JsonContact> getResutls() {
		return resutls;
	}

	public void setResutls(List<JsonContact> results) {
		this.resutls = results;
	}
	
}
