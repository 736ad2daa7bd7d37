/*
 * Constants for the calendar gateway: command path segments for the cal base URL, notify and
 * recurrence codes, event categories, and shared date formats for gateway timestamps and display.
 * The date formats are static SimpleDateFormat instances, which are not synchronized, so code
 * formatting on another thread works on a clone, as convertListToMap in CalendarFacadeImpl does.
 */
package com.tortalia.constant;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class CalendarConstant extends CoreConstant{ 
	
	public static final int EVENT_FIELD_SUMMARY = 0;
	public static final int EVENT_FIELD_DATETIME = 1;
	public static final int EVENT_FIELD_LOCATION = 2;
	public static final int EVENT_FIELD_NOTIFY = 3;
	public static final int EVENT_FIELD_ATTENDEES = 4;
	public static final int EVENT_FIELD_CATEGORY = 5;
	public static final int EVENT_FIELD_DESC = 6;
	public static final int EVENT_FIELD_FREQUENCY = 7;
	
	public enum Frequency {
		NONE,
		DAILY, 
		WEEKLY, 
		MONTHLY, 
		YEARLY, 
	}
	
	/**
	 * All is not a real category: convertListToMap treats it, like null, as no filter, and
	 * compares any other constant's name with the event's category string.
	 */
	public enum Category {
		All, 
		Appointment, 
		Breakfast, 
		Business, 
		ConferenceCall, 
		Dinner,
		Holiday,
		Lunch,
		Meeting,
		Personal,
		Seminar,
		Training,
		Travel,
		Vacation,
		Anniversary,
		Birthday,
		Call,
		Class,
		Interview,
		Other
	}
	
	public enum NotifyType {
		All, 
		Ring, 
		Vibrate
	}
	
	public enum NotifyTime {
		None, 
		Minute5, 
		Minute15, 
		Minute30, 
		Hour1, 
		Hour2, 
		Day1, 
		Day2, 
		Day0
	}
	
	public static final String CALENDAR_GATE_WAY_HOST = "https://imap.mail.example:41443/gateway-web/rest/cal/";
	
	/**
	 * Each command ends in a slash so its arguments can follow as further path segments, e.g.
	 * getEvents/<start>/<end>.
	 */
	public static final String CMD_GET_CALENDAR = "getCalendars/";
	public static final String CMD_STORE_EVENT = "storeevents/";
	public static final String CMD_STORE_EVENT2 = "storeEvent/";
	public static final String CMD_GET_EVENTS = "getEvents/";
	public static final String CMD_REMOVE_EVENT = "removeEvent/";

	/**
	 * Lead times in minutes: 60 is one hour, 1440 is 24 × 60 (one day), 2880 two days; -1 means no
	 * reminder.
	 */
	public static final int NOTIFY_TIME_NONE = -1;
	public static final int NOTIFY_TIME_DAY = 0;
	public static final int NOTIFY_TIME_5MIN = 5;
	public static final int NOTIFY_TIME_15MIN = 15;
	public static final int NOTIFY_TIME_30MIN = 30;
	public static final int NOTIFY_TIME_1HR = 60;
	public static final int NOTIFY_TIME_2HR = 120;
	public static final int NOTIFY_TIME_1DAY = 1440;
	public static final int NOTIFY_TIME_2DAY = 2880;
	
	public static final int NOTIFY_TYPE_NONE = 0;
	public static final int NOTIFY_TYPE_ALL = 1;
	public static final int NOTIFY_TYPE_RING = 2;
	
	public static final int NOT_ALL_DAY = 0;
	public static final int ALL_DAY = 1;
	
	/**
	 * Mod values sent with remove and store requests: "1" acts on the one instance, "4" on every
	 * instance of the event.
	 */
	public static final String CALENDAR_RECURRENCE_ONE = "1";
	public static final String CALENDAR_RECURRENCE_ALL = "4";

	/**
	 * The Z is a quoted literal, so the date-time format is set to UTC to match it. The all-day
	 * format is a plain date in the default zone.
	 */
	public static final SimpleDateFormat CALENDAR_DATE_FORMAT 
		= new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		CALENDAR_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public static final SimpleDateFormat CALENDAR_ALLDATE_FORMAT 
		= new SimpleDateFormat("yyyyMMdd");
	/**簡易日期，註：要注意時區問題*/
	public static final SimpleDateFormat EVENT_DATE_KEY_FORMAT
		= new SimpleDateFormat("yyyyMMdd");

	public static final SimpleDateFormat EVENT_TIME24_FORMAT
		= new SimpleDateFormat("HH:mm");
	
	public static final SimpleDateFormat EVENT_DAY_CAPTION = new SimpleDateFormat("E yyyy/MM/dd");
	
	public static final SimpleDateFormat EVENT_DAY_DETAIL = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
	
	public static final SimpleDateFormat EVENT_ALLDAY_DETAIL = new SimpleDateFormat("yyyy/MM/dd E");
	
	/**
	 * Only the date part is formatted, in the default zone; the time 235959 and the Z are quoted
	 * literals, giving the last second of that day.
	 */
	public static final SimpleDateFormat EVENT_UNTIL_DATE = new SimpleDateFormat("yyyyMMdd'T235959Z'");
	
	public static final SimpleDateFormat EVENT_UNTIL_DISPLAY_DATE 
		= new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * The until of a repeat as the gateway takes it: an instant in UTC, as its Z says.
	 */
	public static final SimpleDateFormat EVENT_UNTIL_DATA_DATE
		= new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		EVENT_UNTIL_DATA_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
