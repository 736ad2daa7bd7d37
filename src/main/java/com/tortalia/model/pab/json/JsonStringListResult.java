/*
 * Holds a list of strings under resutls; the list is shared, not copied.
 */
package com.tortalia.model.pab.json;

import java.util.List;

public class JsonStringListResult {
	private List<String> resutls;

	public List<String> getResutls() {
		return resutls;
	}

	public void setResutls(List<String> results) {
		this.resutls = results;
	}
}
