package com.tortalia.model.pab.json;

import java.util.List;

/**
 * One page of contacts as the gateway sends it, with the paging numbers.
 */
public class JsonPagePabContact{
	private List<JsonContact> contacts;
	private int count;
	private int page;
	private int pageSize;
	private int pageCount;

	public List<JsonContact> getContacts() {
		return contacts;
	}

	public int getCount() {
		return count;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageCount() {
		return pageCount;
	}
}
