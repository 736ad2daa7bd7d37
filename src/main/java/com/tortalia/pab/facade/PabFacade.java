/*
 * Declares the address-book operations for one account: fetching, paging, adding, updating and
 * removing contacts and groups on the server, with removal either by object or by id. It also
 * declares in-memory helpers that merge two lists, copy local ids onto server copies, and
 * reconcile group membership from either side.
 */
package com.tortalia.pab.facade;

import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;

import java.util.List;

public interface PabFacade {
	public List<Contact> getAllContact();
	public PagePabContact getPageContact(int pageIndex, int pageSize);
	public Contact addContactByObject(Contact contact);
	public boolean updateContactByObject(Contact contact);
	public boolean removeContact(Contact contact);
	public boolean removeContact(String contactId);
	public void mergeLocalIdPhotoToServer(
		List<Contact> contactListAfter, 
		List<Contact> contactListBefore);
	public List<Group> fixGroupContactRelation(List<Group> groups, List<Contact> contacts); 
	
	
	public List<Group> getAllGroup();
	public Group addGroup(Group group);
	public boolean updateGroup(Group group);
	public boolean removeGroup(Group group);
	public boolean removeGroup(String groupId);
	public void mergeLocalIdToServer(List<Group> groupListAfter, List<Group> groupListBefore);
	
	public List<Group> mergeGroups(List<Group> groups1, List<Group> groups2);
	public List<Contact> mergeContacts(List<Contact> contacts1, List<Contact> contacts2);
	/**
	 * Both refresh methods change the passed elements and return the same list. With onlyRemove
	 * set, they strip the given group or contact instead of reconciling membership.
	 */
	public List<Contact> refreshContactGroupRelation(
			List<Contact> contacts, Group group, boolean onlyRemove);
	public List<Group> refreshGroupContactRelation(
			List<Group> groups, Contact contact, boolean onlyRemove);
	public int refreshGroupsToServer(List<Group> groups);
	public Contact mergeDeviceContact(
			Contact contact0, Contact contactIpmobile, int deviceType);
	public List<Contact> storeBatchContacts(List<Contact> contacts); // return Contact List
}
