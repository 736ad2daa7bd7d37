/*
 * Converts between JSON strings and the calendar and address-book model types with Gson, which is
 * created per call, so no state is shared between calls. Parsing methods deserialize into a Json*
 * wrapper and take its result payload. For groups and contacts they then map that payload through
 * the private convert helpers into Group and Contact objects. The contact mapping also runs the
 * other way: convertContactToJsonContact flattens a Contact's lists into the fixed numbered slots
 * of JsonContact for objectToJsonString. Most parsers return null for empty input, and the boolean
 * readers return false.
 */
package com.tortalia.util;

import com.google.gson.Gson;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.json.JsonCalendar;
import com.tortalia.model.calendar.json.JsonCalendarEventsResult;
import com.tortalia.model.calendar.json.JsonCalendarResponse;
import com.tortalia.model.pab.Address;
import com.tortalia.model.pab.BatchContactResult;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.model.pab.Phone;
import com.tortalia.model.pab.Service;
import com.tortalia.model.pab.json.JsonBooleanResult;
import com.tortalia.model.pab.json.JsonBooleanResult2;
import com.tortalia.model.pab.json.JsonContact;
import com.tortalia.model.pab.json.JsonContactResult;
import com.tortalia.model.pab.json.JsonContactsResult;
import com.tortalia.model.pab.json.JsonGroup;
import com.tortalia.model.pab.json.JsonGroupResult;
import com.tortalia.model.pab.json.JsonGroupsResult;
import com.tortalia.model.pab.json.JsonPagePabContactResult;
import com.tortalia.model.pab.json.JsonStringListResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONUtility {
    /**
     * Returns null for null input, instead of the "null" literal that Gson would produce.
     */
    public static String objectToJsonString(Object object){
        if(object == null)
            return null;

        Gson gson = new Gson();

        return gson.toJson(object);
    }

    public static String getCalendarIdFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return null;

        Gson gson = new Gson();
        JsonCalendarResponse response = gson.fromJson(jsonString, JsonCalendarResponse.class);

        if(response == null)
            return null;

        // The response holds a raw map whose "result" entry is read as a list. Only the first
        // element supplies the id, so with several calendars only the first one's id is returned.
        // The result is null when the map, the key or the list is missing, or when the list is
        // empty.
        Map hashMap = response.getCalendarResponse();

        if(hashMap == null || !hashMap.containsKey("result"))
            return null;

        List list = (List)hashMap.get("result");
        if(list != null && list.size() > 0)
            return ((JsonCalendar)list.get(0)).getId();
        else
            return null;
    }

    /**
     * Returns the first event of the parsed result list; any further events are ignored.
     */
    public static CalendarEvent getCalendarEventFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return null;

        Gson gson = new Gson();
        JsonCalendarEventsResult jsonCalendarEventsResult = gson.fromJson(jsonString, JsonCalendarEventsResult.class);
        CalendarEvent calendarEvent = jsonCalendarEventsResult.getResult().get(0);

        return calendarEvent;
    }

    /**
     * Returns the result list exactly as Gson built it for JsonCalendarEventsResult, with no
     * conversion step.
     */
    public static List<CalendarEvent> getCalendarEventsFromJsonString(String jsonString) {
        if(jsonString == null || jsonString.length() == 0)
            return null;

        Gson gson = new Gson();
        JsonCalendarEventsResult jsonCalendarEventsResult = gson.fromJson(jsonString, JsonCalendarEventsResult.class);
        List list = jsonCalendarEventsResult.getResult();

        return list;
    }

    /**
     * Gson fills JsonGroup objects first, and convertGroups then maps each into a Group in the
     * same order, giving one entry per parsed group.
     */
    public static List<Group> getGroupsFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return null;

        Gson gson = new Gson();
        JsonGroupsResult jsonGroupsResult = gson.fromJson(jsonString, JsonGroupsResult.class);

        List list = jsonGroupsResult.getResutls();
        list = convertGroups(list);

        return list;
    }

    /**
     * Converts the single payload from JsonGroupResult.getResutls; a null payload gives a null
     * Group.
     */
    public static Group getGroupFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return null;

        Gson gson = new Gson();
        JsonGroupResult jsonGroupResult = gson.fromJson(jsonString, JsonGroupResult.class);

        Group group = convertGroup(jsonGroupResult.getResutls());

        return group;
    }

    /**
     * Reads the value through JsonBooleanResult.getResutls. Blank input gives false, so callers
     * cannot tell a missing answer from a false one.
     */
    public static boolean getBooleanFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return false;

        Gson gson = new Gson();
        JsonBooleanResult jsonBooleanResult = gson.fromJson(jsonString, JsonBooleanResult.class);

        boolean result = jsonBooleanResult.getResutls();
        return result;
    }

	/**
	 * Same contract as getBooleanFromJsonString, but it reads the value under "result", through
	 * JsonBooleanResult2.getResult.
	 */
	@Deprecated
    public static boolean getResultBooleanFromJsonString(String jsonString){
        if(jsonString == null || jsonString.length() == 0)
            return false;

        Gson gson = new Gson();
        JsonBooleanResult2 jsonBooleanResult = gson.fromJson(jsonString, JsonBooleanResult2.class);

        boolean result = jsonBooleanResult.getResult();
        return result;
    }

    /**
     * Walks the list in order. A null element yields a null entry rather than being skipped,
     * because convertGroup returns null for it.
     */
    private static List<Group> convertGroups(List<JsonGroup> jsonGroups) {
        if (jsonGroups == null)
            return null;

        List<Group> list = new ArrayList<Group>();

        Iterator iterator = jsonGroups.iterator();
        while (iterator.hasNext()) {
            JsonGroup jsonGroup = (JsonGroup) iterator.next();

            list.add(convertGroup(jsonGroup));
        }

        return list;
    }

    /**
     * Maps commonName to the group name and members to the contact ids; id and memberOfPIBook
     * carry over unchanged.
     */
    private static Group convertGroup(JsonGroup jsonGroup) {
        if (jsonGroup == null)
            return null;
        System.out.println(jsonGroup);
        Group group = new Group();

        group.setId(jsonGroup.getId());
        group.setName(jsonGroup.getCommonName());
        group.setMemberOfPIBook(jsonGroup.getMemberOfPIBook());
        group.setContactIds(jsonGroup.getMembers());

        return group;
    }

    /**
     * Has no blank check of its own; Gson returns null for empty input, which then makes this
     * return null.
     */
    public static List<Contact> getContactsFromJsonString(String jsonString){
        Gson gson = new Gson();
        JsonContactsResult jsonContactsResult = gson.fromJson(jsonString, JsonContactsResult.class);

        if(jsonContactsResult == null)
            return null;

        List list = jsonContactsResult.getResutls();
        list = convertContacts(list);

        return list;
    }

    /**
     * Builds a PagePabContact from the payload. The contacts go through convertContacts, and the
     * paging values count, page, pageSize and pageCount are copied unchanged. Returns null when
     * the parse result or its payload is null.
     */
    public static PagePabContact getPageContactFromJsonString(String jsonString){
        Gson gson = new Gson();
        JsonPagePabContactResult jsonPagePabContactResult = gson.fromJson(jsonString, JsonPagePabContactResult.class);

        if(jsonPagePabContactResult == null || jsonPagePabContactResult.getResutls() == null)
            return null;

        List list = jsonPagePabContactResult.getResutls().getContacts();
        list = convertContacts(list);

        PagePabContact pagePabContact = new PagePabContact();
        pagePabContact.setContacts(list);
        pagePabContact.setCount(jsonPagePabContactResult.getResutls().getCount());
        pagePabContact.setPage(jsonPagePabContactResult.getResutls().getPage());
        pagePabContact.setPageSize(jsonPagePabContactResult.getResutls().getPageSize());
        pagePabContact.setPageCount(jsonPagePabContactResult.getResutls().getPageCount());

        return pagePabContact;
    }

    /**
     * Each string in the parsed list becomes one BatchContactResult, in the same order. An empty
     * or absent list gives null rather than an empty list.
     */
    public static List<BatchContactResult> getBatchContactResultsFromJsonString(String jsonString){
        if(ValidationUtility.isEmpty(jsonString))
            return null;

        Gson gson = new Gson();
        JsonStringListResult jsonStringListResult =  gson.fromJson(jsonString, JsonStringListResult.class);

        List<String> list = jsonStringListResult.getResutls();
        if(list == null || list.size() <= 0)
            return null;

        List<BatchContactResult> batchContactResults = new ArrayList<BatchContactResult>();
        Iterator<String> iterator = list.iterator();

        while(iterator.hasNext()){
            batchContactResults.add(new BatchContactResult(iterator.next()));
        }

        return batchContactResults;
    }

    /**
     * The raw input is printed to standard output, then one contact payload is parsed and mapped
     * with convertContact.
     */
    public static Contact getContactFromJsonString(String jsonString){
        System.out.println("json=" + jsonString);
        Gson gson = new Gson();
        JsonContactResult jsonContactResult = gson.fromJson(jsonString, JsonContactResult.class);

        JsonContact jsonContact = jsonContactResult.getResutls();
        Contact contact = convertContact(jsonContact);

        return contact;
    }

    /**
     * Keeps the order and size of the input; a null element becomes a null Contact.
     */
    private static List<Contact> convertContacts(List<JsonContact> jsonContacts){
        if(jsonContacts == null)
            return null;

        List<Contact> contacts = new ArrayList<Contact>();

        Iterator<JsonContact> iterator = jsonContacts.iterator();
        while(iterator.hasNext()){
            JsonContact jsonContact = iterator.next();
            Contact contact = convertContact(jsonContact);

            contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Turns the flat numbered JsonContact fields into lists. A home address is kept when either
     * home country or home postal address is set. So a contact with only homeCountry "X" gets one
     * Address of type "home" with null state, city, address and postal code. Work addresses follow
     * the same rule.
     */
    private static Contact convertContact(JsonContact jsonContact){
        if(jsonContact == null)
            return null;

        Contact contact = new Contact();

        contact.setId(jsonContact.getId());
        contact.setDisplayName(jsonContact.getDisplayName());
        contact.setSn(jsonContact.getSn());
        contact.setMiddleName(jsonContact.getMiddlename());
        contact.setGivenName(jsonContact.getGivenName());
        contact.setCompany(jsonContact.getCompany());
        contact.setJobTitle(jsonContact.getJobTitle());
        contact.setInetCalendar(jsonContact.getInetCalendar());
        contact.setInetFreeBusy(jsonContact.getInetFreeBusy());
        contact.setGroupIds(jsonContact.getMemberOfPIGroups());
        List<Address> addresses = new ArrayList<Address>();

        if(jsonContact.getHomeCountry() != null || jsonContact.getHomePostalAddress() != null){
            Address address = new Address();
            address.setCountry(jsonContact.getHomeCountry());
            address.setState(jsonContact.getHomeState());
            address.setCity(jsonContact.getHomeCity());
            address.setAddress(jsonContact.getHomePostalAddress());
            address.setPostalCode(jsonContact.getHomePostalCode());
            address.setType("home");

            addresses.add(address);
        }

        if(jsonContact.getWorkCountry() != null || jsonContact.getWorkPostalAddress() != null){
            Address address = new Address();
            address.setCountry(jsonContact.getWorkCountry());
            address.setState(jsonContact.getWorkState());
            address.setCity(jsonContact.getWorkCity());
            address.setAddress(jsonContact.getWorkPostalAddress());
            address.setPostalCode(jsonContact.getWorkPostalCode());
            address.setType("work");

            addresses.add(address);
        }

        contact.setAddresses(addresses);

        // Each of the five phone slots is added when its type or its number is set, in slot order.
        // List position therefore follows the slot, not the type: slots 1 and 4 filled give a list
        // of two. Types are taken from the JSON unchecked.
        List<Phone> phones = new ArrayList<Phone>();

        if(jsonContact.getPiPhone1Type() != null || jsonContact.getPiPhone1() != null){
            phones.add(new Phone(jsonContact.getPiPhone1Type(), jsonContact.getPiPhone1()));
        }

        if(jsonContact.getPiPhone2Type() != null || jsonContact.getPiPhone2() != null){
            phones.add(new Phone(jsonContact.getPiPhone2Type(), jsonContact.getPiPhone2()));
        }

        if(jsonContact.getPiPhone3Type() != null || jsonContact.getPiPhone3() != null){
            phones.add(new Phone(jsonContact.getPiPhone3Type(), jsonContact.getPiPhone3()));
        }

        if(jsonContact.getPiPhone4Type() != null || jsonContact.getPiPhone4() != null){
            phones.add(new Phone(jsonContact.getPiPhone4Type(), jsonContact.getPiPhone4()));
        }

        if(jsonContact.getPiPhone5Type() != null || jsonContact.getPiPhone5() != null){
            phones.add(new Phone(jsonContact.getPiPhone5Type(), jsonContact.getPiPhone5()));
        }

        contact.setPhones(phones);

        // The three email slots follow the same rule as the phones: a slot is added when its type
        // or address is set, in slot order.
        List<Email> emails = new ArrayList<Email>();

        if(jsonContact.getPiEmail1Type() != null || jsonContact.getPiEmail1() != null){
            emails.add(new Email(jsonContact.getPiEmail1Type(), jsonContact.getPiEmail1()));
        }

        if(jsonContact.getPiEmail2Type() != null || jsonContact.getPiEmail2() != null){
            emails.add(new Email(jsonContact.getPiEmail2Type(), jsonContact.getPiEmail2()));
        }

        if(jsonContact.getPiEmail3Type() != null || jsonContact.getPiEmail3() != null){
            emails.add(new Email(jsonContact.getPiEmail3Type(), jsonContact.getPiEmail3()));
        }

        contact.setEmails(emails);

        // There are only two IM slots, and each becomes a Service when its service name or its id
        // is set.
        List<Service> services = new ArrayList<Service>();

        if(jsonContact.getPiIM1Service() != null || jsonContact.getPiIM1ID() != null){
            Service s1 = new Service(jsonContact.getPiIM1Service(), jsonContact.getPiIM1ID());

            services.add(s1);
        }

        if(jsonContact.getPiIM2Service() != null || jsonContact.getPiIM2ID() != null){
            Service s2 = new Service(jsonContact.getPiIM2Service(), jsonContact.getPiIM2ID());

            services.add(s2);
        }

        contact.setServices(services);

        return contact;
    }

    /**
     * Converts each contact in order with convertContactToJsonContact; null input gives null.
     */
    public static List<JsonContact> convertContactsToJsonContacts(List<Contact> contacts){
        if(contacts == null)
            return null;

        List<JsonContact> jsonContacts = new ArrayList<JsonContact>();

        Iterator<Contact> iterator = contacts.iterator();
        while(iterator.hasNext()){
            Contact contact = iterator.next();
            JsonContact jsonContact = convertContactToJsonContact(contact);

            jsonContacts.add(jsonContact);
        }

        return jsonContacts;
    }

    /**
     * Lists are matched to numbered slots by type, so a Contact built by convertContact can move
     * entries on the way back. For example, a phone read from slot 1 with type "work" is written
     * to slot 4.
     */
    public static JsonContact convertContactToJsonContact(Contact contact){
        if(contact == null)
            return null;

        JsonContact jsonContact = new JsonContact();

        jsonContact.setId(contact.getId());
        jsonContact.setDisplayName(contact.getDisplayName());
        jsonContact.setCompany(contact.getCompany());
        jsonContact.setJobTitle(contact.getJobTitle());
        jsonContact.setInetCalendar(contact.getInetCalendar());
        jsonContact.setInetFreeBusy(contact.getInetFreeBusy());
        jsonContact.setMemberOfPIGroups(contact.getGroupIds());

        // Only addresses typed "home" or "work" are copied. When two addresses share a type, the
        // later one overwrites the earlier.
        List<Address> addresses = contact.getAddresses();
        if(addresses != null){
            Iterator<Address> iterator = addresses.iterator();
            while(iterator.hasNext()){
                Address address = iterator.next();

                if("home".equals(address.getType())){
                    jsonContact.setHomeCountry(address.getCountry());
                    jsonContact.setHomeState(address.getState());
                    jsonContact.setHomeCity(address.getCity());
                    jsonContact.setHomePostalAddress(address.getAddress());
                    jsonContact.setHomePostalCode(address.getPostalCode());
                }else if("work".equals(address.getType())){
                    jsonContact.setWorkCountry(address.getCountry());
                    jsonContact.setWorkState(address.getState());
                    jsonContact.setWorkCity(address.getCity());
                    jsonContact.setWorkPostalAddress(address.getAddress());
                    jsonContact.setWorkPostalCode(address.getPostalCode());
                }
            }
        }

        // Phones use a fixed type-to-slot map: mobile 1, home 2, homefax 3, work 4, workfax 5.
        // Entries with a null or other type are skipped, and for a repeated type the last number
        // wins.
        List<Phone> phones = contact.getPhones();
        if(phones != null){
            for(int i = 0; i < phones.size(); ++i){
                Phone phone = phones.get(i);

                if(phone == null || phone.getType() == null)
                    continue;

                if(phone.getType().equals("mobile")){
                    jsonContact.setPiPhone1Type(phone.getType());
                    jsonContact.setPiPhone1(phone.getPhoneNumber());
                }else if(phone.getType().equals("home")){
                    jsonContact.setPiPhone2Type(phone.getType());
                    jsonContact.setPiPhone2(phone.getPhoneNumber());
                }else if(phone.getType().equals("homefax")){
                    jsonContact.setPiPhone3Type(phone.getType());
                    jsonContact.setPiPhone3(phone.getPhoneNumber());
                }else if(phone.getType().equals("work")){
                    jsonContact.setPiPhone4Type(phone.getType());
                    jsonContact.setPiPhone4(phone.getPhoneNumber());
                }else if(phone.getType().equals("workfax")){
                    jsonContact.setPiPhone5Type(phone.getType());
                    jsonContact.setPiPhone5(phone.getPhoneNumber());
                }
            }
        }

        // Emails map master to slot 1, home to slot 2 and work to slot 3, with the same skipping
        // and last-wins rules as phones.
        List<Email> emails = contact.getEmails();
        if(emails != null){
            for(int i = 0; i < emails.size(); ++i){
                Email email = emails.get(i);
                if(email == null || email.getType() == null)
                    continue;

                if(email.getType().equals("master")){
                    jsonContact.setPiEmail1Type(email.getType());
                    jsonContact.setPiEmail1(email.getAddress());
                }else if(email.getType().equals("home")){
                    jsonContact.setPiEmail2Type(email.getType());
                    jsonContact.setPiEmail2(email.getAddress());
                }else if(email.getType().equals("work")){
                    jsonContact.setPiEmail3Type(email.getType());
                    jsonContact.setPiEmail3(email.getAddress());
                }
            }
        }

        // Services are placed by list position, not by type: index 0 fills IM slot 1, index 1
        // fills slot 2, and any further services are dropped.
        List<Service> services = contact.getServices();
        if(services != null){
            for(int i = 0; i < services.size(); ++i){
                Service service = services.get(i);
                if(i == 0){
                    jsonContact.setPiIM1Service(service.getType());
                    jsonContact.setPiIM1ID(service.getId());
                }else if(i == 1){
                    jsonContact.setPiIM2Service(service.getType());
                    jsonContact.setPiIM2ID(service.getId());
                }
            }
        }

        jsonContact.setMemberOfPIGroups(contact.getGroupIds());

        return jsonContact;
    }
}
