package com.tortalia.model.calendar.json;

/**
 * One calendar of the account, as listed by getCalendars.
 */
public class JsonCalendar {
	private String id;

	public String getId() {
		return id;
	}
}
