/*
 * Address book gateway base URL and the command paths for contacts, groups and batch contact
 * storage.
 */
package com.tortalia.constant;

public final class PabConstant extends CoreConstant{

	public static final String PAB_GATE_WAY_HOST = "https://imap.mail.example:41443/gateway-web/rest/pab/";

	/**
	 * Paging command with two %d slots, filled in with String.format before use; the other
	 * commands take no placeholders.
	 */
	public static final String CMD_GET_PAGE_CONTACT = "getPageContact/%d/%d";

	public static final String CMD_GET_ALL_CONTACT = "getAllContact/";
	public static final String CMD_REMOVE_CONTACT = "removeMember/";
	public static final String CMD_ADD_CONTACT = "addPabContact/";
	public static final String CMD_UPDATE_CONTACT = "updatePabContact/";

	public static final String CMD_GET_ALL_GROUP = "getGroup/";
	public static final String CMD_REMOVE_GROUP = "removeGroup/";
	public static final String CMD_ADD_GROUP = "addGroup/";
	public static final String CMD_UPDATE_GROUP = "updateGroup/";

	public static final String CMD_STORE_BATCH_CONTACTS = "createUpdateBatchContacts/";

}
