package com.tortalia.model.calendar.json;

import com.tortalia.model.calendar.CalendarEvent;

import java.util.List;

/**
 * Holds a list of CalendarEvent under result; null when the reply has none.
 */
public class JsonCalendarEventsResult {
	private List<CalendarEvent> result;

	public List<CalendarEvent> getResult() {
		return result;
	}
}
