package com.tortalia.calendar.facade.impl;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.mail.facade.impl.PublicImpl;
import com.tortalia.model.Account;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;
import com.tortalia.util.ConnectionUtility;
import com.tortalia.util.JSONUtility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Calendar operations on the gateway's cal area, for the signed-in account. The URL parameters
 * are getEvents/start/end and removeEvent/id/rid/mod/; events travel as JSON. Failures (no
 * account, no answer, an answer that is not the expected JSON) give null or false.
 */
public class CalendarFacadeImpl extends PublicImpl implements CalendarFacade {

    public List<CalendarEvent> getCalendarEvents(Date startDate, Date endDate) {
        return getCalendarEvents(startDate, endDate, null);
    }

    /**
     * The events and instances of the range, each with the local notify setting of its id (from
     * filters) in place of the gateway's; null on failure.
     */
    public List<CalendarEvent> getCalendarEvents(
            Date startDate
            , Date endDate
            , List<CalendarEventNotify> filters) {
        
        try {
            // The literal "null" marks a missing bound, so a one-sided range still sends both
            // sides, e.g. <start>/null.
            String startStr = "null";
            String endStr = "null";
            
            if (startDate != null) {
                startStr = CalendarConstant.CALENDAR_DATE_FORMAT.format(startDate);
            }
            if (endDate != null) {
                endStr = CalendarConstant.CALENDAR_DATE_FORMAT.format(endDate);
            }
            
            if (getAccount() == null) {
                return null;
            }
            List<CalendarEvent> events = JSONUtility.getCalendarEventsFromJsonString(
                    ConnectionUtility.sendCalendarRequest(getAccount(), CalendarConstant.CMD_GET_EVENTS, startStr, endStr));
            if (events != null && filters != null) {
                for (CalendarEvent event : events) {
                    for (CalendarEventNotify notify : filters) {
                        if (notify.getId().equals(event.getId())) {
                            event.setNotifyTime(notify.getNotifyTime());
                            event.setNotifyType(notify.getNotifyType());
                        }
                    }
                }
            }
            return events;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    public Map<String, List<CalendarEvent>> getCalendarEventsMap(Date startDate, Date endDate) {
        return convertListToMap(getCalendarEvents(startDate, endDate));
    }

    public Map<String, List<CalendarEvent>> convertListToMap(List<CalendarEvent> source) {
        return convertListToMap(source, CalendarConstant.Category.All);
    }

    /**
     * Groups the events by the day they start on (EVENT_DATE_KEY_FORMAT keys, in day order), each
     * day's events by start time. A category other than All (or null) keeps only its events.
     */
    public Map<String, List<CalendarEvent>> convertListToMap(List<CalendarEvent> source,
            CalendarConstant.Category type) {
        Map<String, List<CalendarEvent>> map = new TreeMap<String, List<CalendarEvent>>();
        if (source == null) {
            return map;
        }
        // A copy, since a gateway load may be formatting with the shared one on its own thread.
        SimpleDateFormat utc = (SimpleDateFormat) CalendarConstant.CALENDAR_DATE_FORMAT.clone();
        for (CalendarEvent event : new ArrayList<CalendarEvent>(source)) {
            if (type != null && type != CalendarConstant.Category.All && !type.toString().equals(event.getCategory())) {
                continue;
            }
            // A UTC start is keyed by the local day it falls on; a whole day keeps its date.
            String key = event.getDtStart().length() <= 8 ? event.getDtStart() : CalendarConstant.EVENT_DATE_KEY_FORMAT.format(
                    utc.parse(event.getDtStart(), new ParsePosition(0)));
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<CalendarEvent>());
            }
            map.get(key).add(event);
        }
        for (List<CalendarEvent> events : map.values()) {
            Collections.sort(events, new Comparator<CalendarEvent>() {
                public int compare(CalendarEvent a, CalendarEvent b) {
                    return a.getDtStart().compareTo(b.getDtStart());
                }
            });
        }
        return map;
    }

    /**
     * Removes every instance of the event id.
     */
    public boolean removeCalendarEvent(String query) {
        CalendarEvent event = new CalendarEvent();
        event.setMod(CalendarConstant.CALENDAR_RECURRENCE_ALL);
        return removeCalendarEvent(query, event);
    }

    /**
     * Removes the instance (mod "1") or every instance (mod "4") of the event.
     */
    public boolean removeCalendarEvent(CalendarEvent query) {
        return removeCalendarEvent(query.getId(), query);
    }

    private boolean removeCalendarEvent(String id, CalendarEvent query) {
        try {
            if (getAccount() == null) {
                return false;
            }
            return JSONUtility.getResultBooleanFromJsonString(ConnectionUtility.sendCalendarRequest(getAccount(),
                    CalendarConstant.CMD_REMOVE_EVENT, id, query.getRid(), query.getMod()));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public CalendarEvent storeCalendarEvent(CalendarEvent query) {
        try {
            if (getAccount() == null) {
                return null;
            }
            return JSONUtility.getCalendarEventFromJsonString(ConnectionUtility.sendCalendarRequestWithObject(getAccount(),
                    CalendarConstant.CMD_STORE_EVENT, JSONUtility.objectToJsonString(query)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores a new event (no id) or changes one (mod "1": this instance, "4": all); returns every
     * instance of its id as the gateway now has them, or null on failure.
     */
    public List<CalendarEvent> storeCalendarEvent2(CalendarEvent query) {
        try {
            if (getAccount() == null) {
                return null;
            }
            return JSONUtility.getCalendarEventsFromJsonString(ConnectionUtility.sendCalendarRequestWithObject(getAccount(),
                    CalendarConstant.CMD_STORE_EVENT2, JSONUtility.objectToJsonString(query)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCalendarId() {
        return getCalendarId(getAccount());
    }

    public String getCalendarId(Account account) {
        try {
            if (account == null) {
                return null;
            }
            return JSONUtility.getCalendarIdFromJsonString(ConnectionUtility.sendCalendarRequest(account,
                    CalendarConstant.CMD_GET_CALENDAR));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTimezone() {
        return getTimezone(getAccount());
    }

    /**
     * Event times travel in UTC and are shown in the device's zone, which this returns.
     */
    public String getTimezone(Account account) {
        return TimeZone.getDefault().getID();
    }
}
