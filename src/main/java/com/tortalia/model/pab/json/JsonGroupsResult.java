/*
 * Holds a JsonGroup list under resutls; the getter returns the stored reference unchanged.
 */
package com.tortalia.model.pab.json;

import java.util.List;

public class JsonGroupsResult{
	private List<JsonGroup> resutls;

	public List<JsonGroup> getResutls() {
		return resutls;
	}

	public void setResutls(List<JsonGroup> results) {
		this.resutls = results;
	}
}
