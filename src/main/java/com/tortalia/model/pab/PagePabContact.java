package com.tortalia.model.pab;

import java.util.List;

/**
 * One page of contacts with the paging numbers: count of all contacts, page number, page size
 * and number of pages.
 */
public class PagePabContact {
	private List<Contact> contacts;
	private int count;
	private int page;
	private int pageSize;
	private int pageCount;

	public PagePabContact() {
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
