package com.tortalia.manager;

import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding the address book groups and the contact page last shown.
 */
public class PabManager {

	private static PabManager pabManager;
	private List<Group> groups = new ArrayList<Group>();
	private PagePabContact pagePabContact;

	private PabManager(){}

	public static PabManager getInstance(){
		if(pabManager == null)
			pabManager = new PabManager();
		return pabManager;
	}

	public List<Group> getGroups(){
		return groups;
	}

	/**
	 * Keeps the given list itself, so a caller may change the list it got from getGroups and hand
	 * the same list back.
	 */
	public void setGroups(List<Group> groups){
		this.groups = groups;
	}

	public PagePabContact getPagePabContact(){
		return pagePabContact;
	}

	public void setPagePabContact(PagePabContact pagePabContact){
		this.pagePabContact = pagePabContact;
	}
}
