package com.tortalia.model.calendar;

import java.io.Serializable;

/**
 * The local reminder setting of one event id: the names of a NotifyTime and a NotifyType.
 */
public class CalendarEventNotify implements Serializable {
	private String id;
	private String notifyTime;
	private String notifyType;

	public CalendarEventNotify(String id, String notifyTime, String notifyType) {
		this.id = id;
		this.notifyTime = notifyTime;
		this.notifyType = notifyType;
	}

	public String getId() {
		return id;
	}

	public String getNotifyTime() {
		return notifyTime;
	}

	public String getNotifyType() {
		return notifyType;
	}
}
