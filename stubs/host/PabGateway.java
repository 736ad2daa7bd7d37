// Stands in for the address book (PAB) part of the mail provider's gateway: groups and contacts
// kept in memory per account, answered in the JSON the app reads (every reply wrapped in "resutls").
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PabGateway implements GatewayServer.Area {
	/** Contact fields the app never sends, so an update keeps the stored ones. */
	private static final String[] KEPT = {"sn", "givenName", "middlename", "anniversary", "dateOfBirth"};

	/**
	 * One account's address book. Membership is recorded once, in each group's "members"; a
	 * contact's "memberOfPIGroups" is derived from it on the way out, so the two always agree.
	 */
	private static class Book {
		final Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
		final Map<String, JsonObject> contacts = new LinkedHashMap<String, JsonObject>();
		int lastId;
	}

	private final Map<String, Book> books = new HashMap<String, Book>();

	/** Copies of the account's groups: id, commonName, memberOfPIBook, members. */
	public synchronized List<JsonObject> groups(String account) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject group : book(account).groups.values()) {
			list.add(group.deepCopy());
		}
		return list;
	}

	/** Copies of the account's contacts as the app receives them (with memberOfPIGroups). */
	public synchronized List<JsonObject> contacts(String account) {
		Book book = book(account);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject contact : book.contacts.values()) {
			list.add(out(book, contact));
		}
		return list;
	}

	/** Forgets every account's groups and contacts. */
	public synchronized void clear() {
		books.clear();
	}

	public synchronized JsonElement handle(String account, String method, List<String> path, String body) {
		Book book = book(account);
		List<String> p = path.subList(1, path.size());
		JsonElement result;
		String command = path.get(0);
		if (command.equals("getGroup")) {
			result = new JsonArray();
			for (JsonObject group : groups(account)) {
				result.getAsJsonArray().add(group);
			}
		} else if (command.equals("addGroup")) {
			JsonObject group = new JsonObject();
			group.addProperty("id", "g" + (++book.lastId));
			group.addProperty("commonName", p.get(0));
			group.addProperty("memberOfPIBook", account);
			group.add("members", members(book, p.get(1)));
			book.groups.put(group.get("id").getAsString(), group);
			result = group.deepCopy();
		} else if (command.equals("updateGroup")) {
			JsonObject group = book.groups.get(p.get(0));
			if (group != null) {
				group.addProperty("commonName", p.get(1));
				group.add("members", members(book, p.get(2)));
			}
			result = new JsonPrimitive(group != null);
		} else if (command.equals("removeGroup")) {
			result = new JsonPrimitive(book.groups.remove(p.get(0)) != null);
		} else if (command.equals("getPageContact")) {
			result = page(book, Integer.parseInt(p.get(0)), Integer.parseInt(p.get(1)));
		} else if (command.equals("getAllContact")) {
			result = new JsonArray();
			for (JsonObject contact : contacts(account)) {
				result.getAsJsonArray().add(contact);
			}
		} else if (command.equals("addPabContact")) {
			result = out(book, create(book, JsonParser.parseString(body).getAsJsonObject()));
		} else if (command.equals("updatePabContact")) {
			result = new JsonPrimitive(update(book, JsonParser.parseString(body).getAsJsonObject()));
		} else if (command.equals("removeMember")) {
			boolean removed = book.contacts.remove(p.get(0)) != null;
			setGroupsOf(book, p.get(0), null);
			result = new JsonPrimitive(removed);
		} else if (command.equals("createUpdateBatchContacts")) {
			// One "id:true|false" per input entry, same order: no or unknown id creates, else updates.
			result = new JsonArray();
			for (JsonElement item : JsonParser.parseString(body).getAsJsonArray()) {
				String reply = "null:false";
				if (item.isJsonObject()) {
					JsonObject contact = item.getAsJsonObject();
					String id = GatewayServer.string(contact, "id");
					if (id != null && book.contacts.containsKey(id)) {
						reply = id + ":" + update(book, contact);
					} else {
						reply = GatewayServer.string(create(book, contact), "id") + ":true";
					}
				}
				result.getAsJsonArray().add(reply);
			}
		} else {
			result = JsonNull.INSTANCE;
		}
		JsonObject reply = new JsonObject();
		reply.add("resutls", result);
		return reply;
	}

	private Book book(String account) {
		if (!books.containsKey(account)) {
			books.put(account, new Book());
		}
		return books.get(account);
	}

	/** The known contact ids of a comma-joined list; "null" means none. */
	private static JsonArray members(Book book, String ids) {
		JsonArray members = new JsonArray();
		if (!ids.equals("null")) {
			for (String id : ids.split(",")) {
				JsonPrimitive member = new JsonPrimitive(id.trim());
				if (book.contacts.containsKey(id.trim()) && !members.contains(member)) {
					members.add(member);
				}
			}
		}
		return members;
	}

	/** Page numbers start at 1; pageCount is at least 1. */
	private static JsonObject page(Book book, int page, int pageSize) {
		List<JsonObject> all = new ArrayList<JsonObject>(book.contacts.values());
		int size = Math.max(1, pageSize);
		int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
		JsonArray contacts = new JsonArray();
		for (JsonObject contact : all.subList(from, Math.min(all.size(), from + size))) {
			contacts.add(out(book, contact));
		}
		JsonObject result = new JsonObject();
		result.add("contacts", contacts);
		result.addProperty("count", all.size());
		result.addProperty("page", page);
		result.addProperty("pageSize", pageSize);
		result.addProperty("pageCount", Math.max(1, (all.size() + size - 1) / size));
		return result;
	}

	/** Stores the contact under a new id and joins it to the groups it names. */
	private static JsonObject create(Book book, JsonObject body) {
		JsonObject contact = body.deepCopy();
		String id = "c" + (++book.lastId);
		contact.addProperty("id", id);
		JsonElement groupIds = contact.remove("memberOfPIGroups");
		book.contacts.put(id, contact);
		setGroupsOf(book, id, groupIds);
		return contact;
	}

	/** Replaces the stored contact (fields absent from the body are cleared, except KEPT). */
	private static boolean update(Book book, JsonObject body) {
		String id = GatewayServer.string(body, "id");
		JsonObject old = id == null ? null : book.contacts.get(id);
		if (old == null) {
			return false;
		}
		JsonObject contact = body.deepCopy();
		for (String field : KEPT) {
			if (!contact.has(field) && old.has(field)) {
				contact.add(field, old.get(field));
			}
		}
		JsonElement groupIds = contact.remove("memberOfPIGroups");
		book.contacts.put(id, contact);
		setGroupsOf(book, id, groupIds);
		return true;
	}

	/** Makes the contact a member of exactly the known groups among groupIds (null: of none). */
	private static void setGroupsOf(Book book, String contactId, JsonElement groupIds) {
		JsonPrimitive member = new JsonPrimitive(contactId);
		for (JsonObject group : book.groups.values()) {
			group.getAsJsonArray("members").remove(member);
		}
		if (groupIds != null && groupIds.isJsonArray()) {
			for (JsonElement groupId : groupIds.getAsJsonArray()) {
				JsonObject group = groupId.isJsonPrimitive() ? book.groups.get(groupId.getAsString()) : null;
				if (group != null && !group.getAsJsonArray("members").contains(member)) {
					group.getAsJsonArray("members").add(member);
				}
			}
		}
	}

	/** A copy of the stored contact with memberOfPIGroups derived from the groups. */
	private static JsonObject out(Book book, JsonObject contact) {
		JsonObject copy = contact.deepCopy();
		JsonArray groupIds = new JsonArray();
		JsonPrimitive member = new JsonPrimitive(GatewayServer.string(contact, "id"));
		for (JsonObject group : book.groups.values()) {
			if (group.getAsJsonArray("members").contains(member)) {
				groupIds.add(group.get("id"));
			}
		}
		copy.add("memberOfPIGroups", groupIds);
		return copy;
	}
}
