/*
 * Implements the address-book facade for the account returned by getAccount. Remote methods build
 * a command from PabConstant, send it through ConnectionUtility, and turn the JSON reply into
 * model objects or a boolean with JSONUtility. The other methods work only in memory: they merge
 * two lists of groups or contacts, copy defaultId onto later lists by matching id, and keep each
 * contact's groupIds and each group's contactIds in step. Those helpers change the objects they
 * receive in place. Contact writes go as a serialized JSON body, group writes as plain string
 * arguments.
 */
package com.tortalia.pab.facade.impl;

import com.tortalia.constant.PabConstant;
import com.tortalia.mail.facade.impl.PublicImpl;
import com.tortalia.model.pab.BatchContactResult;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.model.pab.Phone;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.util.ConnectionUtility;
import com.tortalia.util.JSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PAB facade implementation.
 */
public class PabFacadeImpl extends PublicImpl implements PabFacade {

	/**
	 * get all groups.
	 */
	public List<Group> getAllGroup() {
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_GET_ALL_GROUP);
		return JSONUtility.getGroupsFromJsonString(jsonStr);
	}
	
	public Group addGroup(Group group) {
		if(group == null) {
			return null;
		}
		
		// The contact ids travel as one comma-joined string built by getIdStrs, so a group without
		// members sends the literal text "null".
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_ADD_GROUP, 
			group.getName(), getIdStrs(group.getContactIds()));
		
		return JSONUtility.getGroupFromJsonString(jsonStr);
	}
	
	/**
	 * Joins ids by prefixing each with a comma and then dropping the first character, e.g.
	 * ["a","b"] gives ",a,b" and then "a,b". A null or empty list yields the string "null" rather
	 * than a null reference.
	 */
	private String getIdStrs(List<String> ids) {
		String idStrs = "";
		if(ids != null && ids.size() > 0) {
			for(String id : ids) {
				idStrs += "," + id;
			}
			idStrs = idStrs.substring(1); 
		} else {
			idStrs = "null";
		}
		return idStrs;
	}
	
	public boolean updateGroup(Group group) {
		if(group == null) {
			return false;
		}
		
		// Sends id, name and member list in that order; the reply's boolean decides the result.
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_UPDATE_GROUP, 

			group.getId(), group.getName(), getIdStrs(group.getContactIds()));
		
		return JSONUtility.getBooleanFromJsonString(jsonStr);
	}

	public boolean removeGroup(Group group) {
		if(group == null) {
			return false;
		}
		
		// Delegates by id, so both overloads issue the same remove command.
		return removeGroup(group.getId());
	}
	
	public boolean removeGroup(String groupId) {
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_REMOVE_GROUP, groupId);
		
		return JSONUtility.getBooleanFromJsonString(jsonStr);
	}
	
	/**
	 * for only add new group, merge localId to server id
	 * 
	 */
	public void mergeLocalIdToServer(List<Group> groupListAfter, List<Group> groupListBefore) {
		// With nothing before there is nothing to copy. Otherwise groupListAfter must be non-null
		// and every group in both lists needs a non-null id, since matching calls getId().equals.
		if(groupListBefore == null || groupListBefore.size() <= 0) {
			return;
		}
		
		// Each earlier group is compared with every later one, and every later group sharing its
		// id receives that earlier group's defaultId.
		for(Group groupBefore : groupListBefore) {
			for(Group groupAfter: groupListAfter) {
				if(groupAfter.getId().equals(groupBefore.getId())) {
					groupAfter.setDefaultId(groupBefore.getDefaultId());
				}
			}
		}
	}
	
	/**
	 * get all contacts.
	 */
	public List<Contact> getAllContact() {
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_GET_ALL_CONTACT);
		
		// A null reply yields null instead of reaching the parser.
		if(jsonStr == null) {
			return null;
		}
		return JSONUtility.getContactsFromJsonString(jsonStr);
	}
	
	public PagePabContact getPageContact(int pageIndex, int pageSize) {
		// CMD_GET_PAGE_CONTACT is a format pattern taking the page index and then the page size.
		String cmd = String.format(PabConstant.CMD_GET_PAGE_CONTACT, pageIndex, pageSize);
		System.out.println("cmd==" + cmd);
		
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), cmd);
		
		if(jsonStr == null) {
			return null;
		}
		return JSONUtility.getPageContactFromJsonString(jsonStr);
	}
	
	public Contact addContactByObject(Contact contact) {
		if(contact == null) {
			return null;
		}
		
		try {
			// The contact is converted to its JSON model and serialized; any exception from
			// conversion, sending or parsing is printed and turned into a null result.
			String jsonStr = JSONUtility.objectToJsonString(JSONUtility.convertContactToJsonContact(contact));
			System.out.println("object->json=" + jsonStr);

			String jsonStrResult = ConnectionUtility.sendPabRequestWithObject(
				getAccount(), PabConstant.CMD_ADD_CONTACT, jsonStr);

			System.out.println("jsonResult=" + jsonStrResult);
			
			return JSONUtility.getContactFromJsonString(jsonStrResult);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Joins the contact's email addresses with commas; a null or empty email list gives null.
	 */
	private String getEmailsStr(Contact contact) {
		if(contact == null || contact.getEmails() == null 
				|| contact.getEmails().size() <= 0 ) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(Email e : contact.getEmails()) {
			sb.append("," + e.getAddress());
		}
		
		// Strips the comma added before the first address.
		if(sb.toString().length() > 0) {
			return sb.substring(1);
		}
		
		return null;
	}
	
	/**
	 * Same join over the email types, so position n here matches position n in the address string.
	 */
	private String getEmailTypesStr(Contact contact) {
		if(contact == null || contact.getEmails() == null 
				|| contact.getEmails().size() <= 0 ) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(Email e : contact.getEmails()) {
			sb.append("," + e.getType());
		}
		
		if(sb.toString().length() > 0) {
			return sb.substring(1);
		}
		
		return null;
	}
	
	/**
	 * Phone counterpart of the email join, with numbers and types kept in the same order.
	 */
	private String getPhonesStr(Contact contact) {
		if(contact == null || contact.getPhones() == null 
				|| contact.getPhones().size() <= 0 ) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(Phone p : contact.getPhones()) {
			sb.append("," + p.getPhoneNumber());
		}
		
		if(sb.toString().length() > 0) {
			return sb.substring(1);
		}
		
		return null;
	}
	
	private String getPhoneTypesStr(Contact contact) {
		if(contact == null || contact.getPhones() == null 
				|| contact.getPhones().size() <= 0 ) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(Phone p : contact.getPhones()) {
			sb.append("," + p.getType());
		}
		
		if(sb.toString().length() > 0) {
			return sb.substring(1);
		}
		
		return null;
	}
	
	/**
	 * Only the first address is read; any later addresses are ignored.
	 */
	private String getCountriesStr(Contact contact) {
		if(contact == null || contact.getAddresses() == null 
			|| contact.getAddresses().size() <= 0 ) {
			return null;
		}
		
		return contact.getAddresses().get(0).getCountry();
	}
	
	private String getAddressesStr(Contact contact) {
		if(contact == null || contact.getAddresses() == null 
			|| contact.getAddresses().size() <= 0 ) {
			return null;
		}
		
		return contact.getAddresses().get(0).getAddress();
	}
	
	public boolean updateContactByObject(Contact contact) {
		if(contact == null) {
			return false;
		}
		
		try {
			// Same serialization path as addContactByObject, but the reply is read as a boolean
			// and any exception gives false.
			String jsonStr = JSONUtility.objectToJsonString(JSONUtility.convertContactToJsonContact(contact));
			System.out.println("object->json=" + jsonStr);

			String jsonStrResult = ConnectionUtility.sendPabRequestWithObject(
				getAccount(), PabConstant.CMD_UPDATE_CONTACT, jsonStr);

			System.out.println("jsonResult=" + jsonStrResult);

			return JSONUtility.getBooleanFromJsonString(jsonStrResult);

		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean removeContact(Contact contact) {
		if(contact == null) {
			return false;
		}
		
		return removeContact(contact.getId());
	}
	
	public boolean removeContact(String contactId) {
		String jsonStr = ConnectionUtility.sendPabRequest(getAccount(), PabConstant.CMD_REMOVE_CONTACT, contactId);
		
		return JSONUtility.getBooleanFromJsonString(jsonStr);
	}
	
	/**
	 * for only add new contact, merge localId to server id
	 * 
	 */
	public void mergeLocalIdPhotoToServer(
			List<Contact> contactListAfter, List<Contact> contactListBefore) {
		// Same id-matching copy as for groups: only defaultId moves from an earlier contact to a
		// later one with the same id, and contactListAfter must be non-null when contactListBefore
		// has entries.
		if(contactListBefore == null || contactListBefore.size() <= 0) {
			return;
		}
		
		for(Contact contactBefore : contactListBefore) {
			for(Contact contactAfter: contactListAfter) {
				if(contactAfter.getId().equals(contactBefore.getId())) {
					contactAfter.setDefaultId(contactBefore.getDefaultId());
				}
			}
		}
	}
	
	/**
	 *  only refresh belong to which group after sync
	 */
	public List<Group> fixGroupContactRelation(List<Group> groups, List<Contact> contacts) {
		// Missing either list leaves groups untouched and returns it as given.
		if(groups == null || contacts == null) {
			return groups;
		}
		
		// Builds membership from the contact side: each contact is appended to every group whose
		// id is in its groupIds, and null lists on the group are created first. Nothing checks for
		// an existing entry, so a contact already listed in a group is added again.
		for(Contact contact : contacts) {
			List<String> groupIds = contact.getGroupIds();
			if(groupIds == null || groupIds.size() == 0) {
				continue;
			}
			
			for(Group group : groups) {
				if(groupIds.contains(group.getId())) {
					List<String> contactIds = group.getContactIds();
					List<Contact> contactList = group.getContacts();
					
					if(contactIds == null) {
						contactIds = new ArrayList<String>();
					}
					if(contactList == null) {
						contactList = new ArrayList<Contact>();
					}
					
					contactIds.add(contact.getId());
					contactList.add(contact);
					
					// Setting the lists back is what attaches newly created lists to the group.
					group.setContactIds(contactIds);
					group.setContacts(contactList);
				}
			}
		}
		
		return groups;
	}
	
	
	/**
	 * Indexes groups1 under both "ID@"+id and "NAME@"+name, then folds in groups2. A group2
	 * matching by id, or failing that by name, copies its non-null fields onto the existing group
	 * object; an unmatched group2 is added as is.
	 */
	public List<Group> mergeGroups(List<Group> groups1, List<Group> groups2) {
		List<Group> groups = new ArrayList<Group>();
		
		Map<String, Group> groupMap = new HashMap<String, Group>();
		for(Group group1 : groups1) {
			groupMap.put("ID@" + group1.getId(), group1);
			groupMap.put("NAME@" + group1.getName(), group1);
		}
		
		for(Group group2 : groups2) {
			if(groupMap.containsKey("ID@" + group2.getId())
				|| groupMap.containsKey("NAME@" + group2.getName())) {
				Group groupExisted = null;
				// The id match wins when a group2 matches one group by id and another by name.
				if(groupMap.containsKey("ID@" + group2.getId())) {
					groupExisted = groupMap.get("ID@" + group2.getId());
				} else {
					groupExisted = groupMap.get("NAME@" + group2.getName());
				}
				
				if(group2.getContactIds() != null) {
					groupExisted.setContactIds(group2.getContactIds());
				}
				if(group2.getContacts() != null) {
					groupExisted.setContacts(group2.getContacts());
				}
				if(group2.getDefaultId() != null) {
					groupExisted.setDefaultId(group2.getDefaultId());
				}
				if(group2.getMemberOfPIBook() != null) {
					groupExisted.setMemberOfPIBook(group2.getMemberOfPIBook());
				}
				if(group2.getName() != null) {
					// A renamed group leaves its old name key, which would list it twice.
					if(groupMap.get("NAME@" + groupExisted.getName()) == groupExisted) {
						groupMap.remove("NAME@" + groupExisted.getName());
					}
					groupExisted.setName(group2.getName());
				}
				
				// Re-keying after the update registers the new name, so later groups2 entries can
				// match it.
				groupMap.put("ID@" + groupExisted.getId(), groupExisted);
				groupMap.put("NAME@" + groupExisted.getName(), groupExisted);
				
			} else {
				groupMap.put("ID@" + group2.getId(), group2);
				groupMap.put("NAME@" + group2.getName(), group2);
			}
		}
		
		Set<String> groupMapKeySet = groupMap.keySet();
		
		// Only NAME keys are read, so each group is returned once per name key, and groups sharing
		// one name keep only the last one put. Output order follows HashMap iteration, not input
		// order.
		for(String key : groupMapKeySet) {
			if(key.startsWith("NAME")) {
				groups.add(groupMap.get(key));
			}
		}
		
		// Clearing the key set also empties the map, since it is a live view; the returned list
		// keeps its own references.
		groupMapKeySet.clear();
		groupMap.clear();
		
		return groups;
	}
	
	/**
	 * For each contact in contacts1, finds the first contact in contacts2 with the same id, copies
	 * every non-null field and non-empty list onto contact1, and removes it from contacts2. The
	 * result keeps contacts1 order, followed by the contacts2 entries that matched nothing. The
	 * caller's contacts2 list shrinks with each match, and contacts1 ids must be non-null.
	 */
	public List<Contact> mergeContacts(List<Contact> contacts1, List<Contact> contacts2) {
		List<Contact> contacts = new ArrayList<Contact>();
		
		for(Contact contact1 : contacts1) {
			for(int i = 0; i < contacts2.size(); i++) {
				Contact contact2 = contacts2.get(i);
				if(contact1.getId().equals(contact2.getId())) {
					if(contact2.getAddresses() != null 
						&& contact2.getAddresses().size() > 0) {
						contact1.setAddresses(contact2.getAddresses());
					}
					if(contact2.getAnniversary() != null) {
						contact1.setAnniversary(contact2.getAnniversary());
					}
					if(contact2.getBirth() != null) {
						contact1.setBirth(contact2.getBirth());
					}
					if(contact2.getCompany() != null) {
						contact1.setCompany(contact2.getCompany());
					}
					if(contact2.getDefaultId() != null) {
						contact1.setDefaultId(contact2.getDefaultId());
					}
					if(contact2.getDisplayName() != null) {
						contact1.setDisplayName(contact2.getDisplayName());
					}
					if(contact2.getEmails() != null 
							&& contact2.getEmails().size() > 0) {
						contact1.setEmails(contact2.getEmails());
					}
					if(contact2.getGivenName() != null) {
						contact1.setGivenName(contact2.getGivenName());
					}
					if(contact2.getGroupIds() != null
						&& contact2.getGroupIds().size() > 0) {
						contact1.setGroupIds(contact2.getGroupIds());
					}
					if(contact2.getGroups() != null
							&& contact2.getGroups().size() > 0) {
						contact1.setGroups(contact2.getGroups());
					}
					if(contact2.getInetCalendar() != null) {
						contact1.setInetCalendar(contact2.getInetCalendar());
					}
					if(contact2.getInetFreeBusy() != null) {
						contact1.setInetFreeBusy(contact2.getInetFreeBusy());
					}
					if(contact2.getJobTitle() != null) {
						contact1.setJobTitle(contact2.getJobTitle());
					}
					if(contact2.getMiddleName() != null) {
						contact1.setMiddleName(contact2.getMiddleName());
					}
					if(contact2.getPhones() != null
							&& contact2.getPhones().size() > 0) {
						contact1.setPhones(contact2.getPhones());
					}
					if(contact2.getServices() != null
							&& contact2.getServices().size() > 0) {
						contact1.setServices(contact2.getServices());
					}
					if(contact2.getSn() != null) {
						contact1.setSn(contact2.getSn());
					}
					
					// Removing the match and breaking stops the index loop before it reads a
					// shifted position, and keeps the matched contact out of the tail appended
					// below.
					contacts2.remove(i);
					break;
				}
			}
			contacts.add(contact1);
		}
		
		for(Contact contact2 : contacts2) {
			contacts.add(contact2);
		}
		
		return contacts;
	}
	
	/**
	 * Updates each contact's groupIds from one group's contactIds. Example: a group g1 listing
	 * ["c1"] turns contact c1 with [] into ["g1"] and contact c2 with ["g1"] into []. With
	 * onlyRemove, g1 is stripped from every contact regardless of the group's list.
	 */
	public List<Contact> refreshContactGroupRelation(List<Contact> contacts, Group group, boolean onlyRemove) {
		if(contacts == null || group == null) {
			return contacts;
		}
		
		List<String> contactIds = group.getContactIds();
		if(contactIds == null) {
			contactIds = new ArrayList<String>();
		}
		
		for(Contact contact : contacts) {
			List<String> groupIds = contact.getGroupIds();
			if(groupIds == null) {
				groupIds = new ArrayList<String>();
			}
			
			if(onlyRemove) {
				groupIds.remove(group.getId());
			} else {
				if(contactIds.contains(contact.getId())) {
					if(!groupIds.contains(group.getId())) {
						groupIds.add(group.getId());
					}
				} else {
					if(groupIds.contains(group.getId())) {
						groupIds.remove(group.getId());
					}
				}
			}
			// Writing back attaches the list created for contacts whose groupIds was null.
			contact.setGroupIds(groupIds);
		}
		
		return contacts;
	}
	
	
	/**
	 *  refresh the contact's id in the contactIds of every group,
	 *  according to the contact's groupIds
	 */
	public List<Group> refreshGroupContactRelation(List<Group> groups, Contact contact, boolean onlyRemove) {
		if(groups == null || contact == null) {
			return groups;
		}
		
		// The mirror of refreshContactGroupRelation: the contact's groupIds decide membership. A
		// null groupIds becomes an empty list, so without onlyRemove the contact is removed from
		// every group.
		List<String> groupIds = contact.getGroupIds();
		if(groupIds == null) {
			groupIds = new ArrayList<String>();
		}
		
		for(Group group: groups) {
			List<String> contactIds = group.getContactIds();
			if(contactIds == null) {
				contactIds = new ArrayList<String>();
			}
			
			if(onlyRemove) {
				contactIds.remove(contact.getId());
			} else {
				if(groupIds.contains(group.getId())) {
					if(!contactIds.contains(contact.getId())) {
						contactIds.add(contact.getId());
					}
				} else {
					if(contactIds.contains(contact.getId())) {
						contactIds.remove(contact.getId());
					}
				}
			}
			group.setContactIds(contactIds);
		}
		
		return groups;
	}


	public int refreshGroupsToServer(List<Group> groups) {
		int updateAllCount = 0;
		
		return updateAllCount;
	}

	@Override
	public Contact mergeDeviceContact(Contact deviceContact, Contact storedContact,
			int deviceType) {
		// A missing side returns the other unchanged, so two nulls give null.
		if(deviceContact == null) {
			return storedContact;
		}
		if(storedContact == null) {
			return deviceContact;
		}
		
		// For deviceType up to 4, storedContact keeps its name only when both parts are present and
		// its given name occurs inside deviceContact's, e.g. "Jo" inside "John". deviceContact's
		// given name must then be non-null. Higher types always take deviceContact's name.
		if(deviceType <= 4) {
			if(storedContact.getSn() == null || storedContact.getGivenName() == null
					|| deviceContact.getGivenName().indexOf(storedContact.getGivenName()) < 0) {
				storedContact.setSn(deviceContact.getSn());
				storedContact.setGivenName(deviceContact.getGivenName());
			}
		} else {
			storedContact.setSn(deviceContact.getSn());
			storedContact.setGivenName(deviceContact.getGivenName());
		}
		
		// deviceContact's non-empty lists and non-null image override storedContact, which is
		// changed in place and returned.
		if(deviceContact.getPhones() != null
				&& deviceContact.getPhones().size() > 0) {
			
			storedContact.setPhones(deviceContact.getPhones());
		}
		if(deviceContact.getEmails() != null
				&& deviceContact.getEmails().size() > 0) {
			storedContact.setEmails(deviceContact.getEmails());
		}
		if(deviceContact.getAddresses() != null
				&& deviceContact.getAddresses().size() > 0) {
			storedContact.setAddresses(deviceContact.getAddresses());
		}
		if(deviceContact.getImage() != null) {
			storedContact.setImage(deviceContact.getImage());
		}
		
		return storedContact;
	}

	@Override
	public List<Contact> storeBatchContacts(List<Contact> contacts) {
		if(contacts == null) {
			return null;
		}
		
		try {
			// Any exception from conversion, sending or parsing is printed and gives null.
			String jsonStr = JSONUtility.objectToJsonString(JSONUtility.convertContactsToJsonContacts(contacts));
			System.out.println("object->json=" + jsonStr);

			String jsonStrResult = ConnectionUtility.sendPabRequestWithObject(
				getAccount(), PabConstant.CMD_STORE_BATCH_CONTACTS, jsonStr);
			
			System.out.println("jsonResult=" + jsonStrResult);
			
			List<BatchContactResult> batchContactResults = JSONUtility.getBatchContactResultsFromJsonString(jsonStrResult);
			
			// The reply must hold one result per submitted contact, in the same order; a missing
			// or differently sized result list returns null with contacts unchanged.
			if(batchContactResults == null || contacts.size() != batchContactResults.size()) {
				return null;
			}
			
			// walk backwards so removing failed entries keeps the indexes aligned
			for(int i=batchContactResults.size()-1; i>=0; i--) {
				if(batchContactResults.get(i).isSuccess()) {
					// Successful entries take the server-assigned id and failed ones are dropped
					// from the caller's own list. Example: results success, failure, success leave
					// two contacts carrying the first and third ids.
					contacts.get(i).setId(batchContactResults.get(i).getId());
				} else {
					contacts.remove(i);
				}
			}
			
			return contacts;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
