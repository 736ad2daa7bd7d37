/*
 * Maps string keys to lists of JsonCalendar; the getter returns the same map reference the setter
 * stored, or null.
 */
package com.tortalia.model.calendar.json;

import java.util.List;
import java.util.Map;

public class JsonCalendarResponse 
{
	private Map<String, List<JsonCalendar>> calendarResponse;

	public Map<String, List<JsonCalendar>> getCalendarResponse() {
		return calendarResponse;
	}

	public void setCalendarResponse(Map<String, List<JsonCalendar>> calendarResponse) {
		this.calendarResponse = calendarResponse;
	}
	
	
}
