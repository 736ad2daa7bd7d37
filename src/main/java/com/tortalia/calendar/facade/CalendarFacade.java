/*
 * Calendar operations for an account: fetching events over a date range, optionally with local
 * notify settings laid over them, and grouping them by day. It also stores and removes events and
 * reads the calendar id and time zone. CalendarFacadeImpl answers failures with null or false.
 */
package com.tortalia.calendar.facade;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.model.Account;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Event operations over a date range.
 */
public interface CalendarFacade {
	List<CalendarEvent> getCalendarEvents(Date startDate
			, Date endDate);

	List<CalendarEvent> getCalendarEvents(Date startDate
			, Date endDate
			, List<CalendarEventNotify> filters);

	Map<String, List<CalendarEvent>> getCalendarEventsMap(Date startDate
			, Date endDate);

	Map<String, List<CalendarEvent>> convertListToMap(
			List<CalendarEvent> source);
	
	Map<String, List<CalendarEvent>> convertListToMap(
			List<CalendarEvent> source, CalendarConstant.Category type);
	
	/**
	 * Takes a bare event id and removes every instance of it.
	 */
	boolean removeCalendarEvent(String query);
	boolean removeCalendarEvent(CalendarEvent query);
	
	CalendarEvent storeCalendarEvent(CalendarEvent query);
	List<CalendarEvent> storeCalendarEvent2(CalendarEvent query);

	String getCalendarId();
	String getCalendarId(Account account);
	String getTimezone();
	String getTimezone(Account account);

}
