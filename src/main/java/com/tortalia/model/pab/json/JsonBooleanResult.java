/*
 * Holds one Boolean under resutls; it is null until set, unlike primitive false.
 */
package com.tortalia.model.pab.json;

public class JsonBooleanResult{
	private Boolean resutls;

	public Boolean getResutls() {
		return resutls;
	}

	public void setResutls(Boolean results) {
		this.resutls = results;
	}
}
