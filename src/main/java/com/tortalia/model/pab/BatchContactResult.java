/*
 * Records whether a batch contact operation succeeded for an id, built either from explicit values
 * or by parsing a reply of the form id:flag.
 */
package com.tortalia.model.pab;

public class BatchContactResult {
	private boolean success = false;
	private String  id;
	
	public BatchContactResult(String id, boolean success) {
		this.id = id;
		this.success = success;
	}
	
	public BatchContactResult(String response) {
		this.id = null;
		
		if (response == null)
			return;
		
		String[] split = response.split(":");
		
		// For example " abc : true " gives id abc and success true, while "a:b:c", "null:true" or
		// "abc:" leave id null, so isSuccess reports false.
		if ((split == null) || (split.length != 2) || (split[0].trim().equals("null")))
			return;
		
		id = split[0].trim();
		// Boolean.parseBoolean ignores case and yields false for any text other than true.
		success = Boolean.parseBoolean(split[1].trim());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSuccess() {
		// Requiring a non-null id means a true flag alone never counts as success.
		return success && (id != null);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
