/*
 * Holds one CalendarEvent under result; it stays null until setResult stores one.
 */
package com.tortalia.model.calendar.json;

import com.tortalia.model.calendar.CalendarEvent;

public class JsonCalendarEventResult {
	private CalendarEvent result;

	public CalendarEvent getResult() {
		return result;
	}

	public void setResult(CalendarEvent result) {
		this.result = result;
	}
}
