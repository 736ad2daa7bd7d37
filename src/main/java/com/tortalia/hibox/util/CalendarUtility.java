/*
 * Converts calendar event values between stored strings, enum constants, display labels and dates.
 * The valueOf methods turn stored strings into Category, NotifyTime, NotifyType or Frequency
 * constants and return null for empty input. The get...String methods turn those constants into
 * localized labels from the app resources, and getCategoryColor picks a fixed color per category.
 * The date helpers parse event start strings, build all-day bounds and a default start time, and
 * getNotifyTime combines parseEventDateTime and valueOfNotifyTime to find when an event's reminder
 * should fire; every method is static and keeps no state.
 */
package com.tortalia.hibox.util;

import android.content.Context;
import android.graphics.Color;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.constant.CalendarConstant.Category;
import com.tortalia.constant.CalendarConstant.Frequency;
import com.tortalia.constant.CalendarConstant.NotifyTime;
import com.tortalia.constant.CalendarConstant.NotifyType;
import com.tortalia.hibox.R;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.util.ValidationUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtility {
	/**
	 * Null and any category without its own branch, such as Other, fall through to white; each
	 * listed category has a fixed hex color.
	 */
	public static int getCategoryColor(Category category){
		if (category == null)
			return Color.parseColor("#FFFFFF");
		else if (category.equals(Category.All))
			return Color.parseColor("#666666");
		else if (category.equals(Category.Appointment))
			return Color.parseColor("#FF0000");
		else if (category.equals(Category.Breakfast))
			return Color.parseColor("#FF6600");
		else if (category.equals(Category.Business))
			return Color.parseColor("#FFCC00");
		else if (category.equals(Category.ConferenceCall))
			return Color.parseColor("#ACE500");
		else if (category.equals(Category.Dinner))
			return Color.parseColor("#0099CC");
		else if (category.equals(Category.Holiday))
			return Color.parseColor("#A852EF");
		else if (category.equals(Category.Lunch))
			return Color.parseColor("#FFA67F");
		else if (category.equals(Category.Meeting))
			return Color.parseColor("#F97C85");
		else if (category.equals(Category.Personal))
			return Color.parseColor("#403C44");
		else if (category.equals(Category.Seminar))
			return Color.parseColor("#00FF00");
		else if (category.equals(Category.Training))
			return Color.parseColor("#32CD32");
		else if (category.equals(Category.Travel))
			return Color.parseColor("#FF00FF");
		else if (category.equals(Category.Vacation))
			return Color.parseColor("#66CDAA");
		else if (category.equals(Category.Anniversary))
			return Color.parseColor("#48D1CC");
		else if (category.equals(Category.Birthday))
			return Color.parseColor("#FF6347");
		else if (category.equals(Category.Call))
			return Color.parseColor("#008080");
		else if (category.equals(Category.Class))
			return Color.parseColor("#C0C0C0");
		else if (category.equals(Category.Interview))
			return Color.parseColor("#C71585");
		return Color.parseColor("#FFFFFF");
	}

	/**
	 * Null gives an empty label; a category with no branch falls back to its enum constant name.
	 */
	public static String getCategoryString(Context context, Category category){
		if (category == null) return "";
		if (category.equals(Category.All))
			return context.getResources().getString(R.string.category_all);
		else if (category.equals(Category.Appointment))
			return context.getResources().getString(R.string.category_appointment);
		else if (category.equals(Category.Breakfast))
			return context.getResources().getString(R.string.category_breakfast);
		else if (category.equals(Category.Business))
			return context.getResources().getString(R.string.category_bussiness);
		else if (category.equals(Category.ConferenceCall))
			return context.getResources().getString(R.string.category_conference_call);
		else if (category.equals(Category.Dinner))
			return context.getResources().getString(R.string.category_dinner);
		else if (category.equals(Category.Holiday))
			return context.getResources().getString(R.string.category_holiday);
		else if (category.equals(Category.Holiday))
			return context.getResources().getString(R.string.category_holiday);
		else if (category.equals(Category.Lunch))
			return context.getResources().getString(R.string.category_lunch);
		else if (category.equals(Category.Meeting))
			return context.getResources().getString(R.string.category_meeting);
		else if (category.equals(Category.Personal))
			return context.getResources().getString(R.string.category_personal);
		else if (category.equals(Category.Seminar))
			return context.getResources().getString(R.string.category_seminar);
		else if (category.equals(Category.Training))
			return context.getResources().getString(R.string.category_training);
		else if (category.equals(Category.Travel))
			return context.getResources().getString(R.string.category_travel);
		else if (category.equals(Category.Vacation))
			return context.getResources().getString(R.string.category_vacation);
		else if (category.equals(Category.Anniversary))
			return context.getResources().getString(R.string.category_anniversary);
		else if (category.equals(Category.Birthday))
			return context.getResources().getString(R.string.category_birthday);
		else if (category.equals(Category.Call))
			return context.getResources().getString(R.string.category_call);
		else if (category.equals(Category.Class))
			return context.getResources().getString(R.string.category_class);
		else if (category.equals(Category.Interview))
			return context.getResources().getString(R.string.category_interview);
		else if (category.equals(Category.Other))
			return context.getResources().getString(R.string.category_other);
		return category.toString();
	}

	public static Category valueOfCategory(String str){
		// Unlike the other valueOf helpers, an unrecognized non-empty name is not dropped:
		// Enum.valueOf throws, the exception is swallowed and the value becomes Other. Only empty
		// input yields null.
		if (ValidationUtility.isEmpty(str)) return null;
		try {
			return Category.valueOf(str);
		} catch (Exception e) {
		}
		return Category.Other;
	}

	public static String getNotifyTimeString(Context context, NotifyTime notifyTime){
		// Null and None share the generic none label, so an event without a reminder reads the
		// same either way.
		if (notifyTime == null || notifyTime.equals(NotifyTime.None))
			return context.getResources().getString(R.string.none);
		else if (notifyTime.equals(NotifyTime.Minute5))
			return context.getResources().getString(R.string.notify_time_min5);
		else if (notifyTime.equals(NotifyTime.Minute15))
			return context.getResources().getString(R.string.notify_time_min15);
		else if (notifyTime.equals(NotifyTime.Minute30))
			return context.getResources().getString(R.string.notify_time_min30);
		else if (notifyTime.equals(NotifyTime.Hour1))
			return context.getResources().getString(R.string.notify_time_hr1);
		else if (notifyTime.equals(NotifyTime.Hour2))
			return context.getResources().getString(R.string.notify_time_hr2);
		else if (notifyTime.equals(NotifyTime.Day1))
			return context.getResources().getString(R.string.notify_time_day1);
		else if (notifyTime.equals(NotifyTime.Day2))
			return context.getResources().getString(R.string.notify_time_day2);
		else if (notifyTime.equals(NotifyTime.Day0))
			return context.getResources().getString(R.string.notify_time_day0);
		return notifyTime.toString();
	}

	/**
	 * Empty input and any name that is not a NotifyTime constant both return null, which
	 * getNotifyTime treats as no reminder.
	 */
	public static NotifyTime valueOfNotifyTime(String str){
		if (ValidationUtility.isEmpty(str)) return null;
		try {
			return NotifyTime.valueOf(str);
		} catch (Exception e) {
		}
		return null;
	}

	public static String getNotifyTypeString(Context context, NotifyType notifyType){
		// Null yields an empty label, though EventNotification treats a null type as all alerts.
		if (notifyType == null) return "";
		else if (notifyType.equals(NotifyType.All))
			return context.getResources().getString(R.string.notify_type_all);
		else if(notifyType.equals(NotifyType.Ring))
			return context.getResources().getString(R.string.notify_type_ring);
		else if (notifyType.equals(NotifyType.Vibrate))
			return context.getResources().getString(R.string.notify_type_vibrate);
		return notifyType.toString();
	}

	/**
	 * Returns null for empty or unknown names; EventNotification then applies every alert default.
	 */
	public static NotifyType valueOfNotifyType(String str){
		if (ValidationUtility.isEmpty(str)) return null;
		try {
			return NotifyType.valueOf(str);
		} catch (Exception e) {
		}
		return null;
	}

	public static String getFrequencyString(Context context, Frequency frequency){
		// A null frequency is the non-repeating case and gets the no-repeat label rather than an
		// empty string.
		if (frequency == null)
			return context.getResources().getString(R.string.frequency_norepeat);
		else if (frequency.equals(Frequency.DAILY))
			return context.getResources().getString(R.string.frequency_daily);
		else if (frequency.equals(Frequency.WEEKLY))
			return context.getResources().getString(R.string.frequency_weekly);
		else if (frequency.equals(Frequency.MONTHLY))
			return context.getResources().getString(R.string.frequency_monthly);
		else if (frequency.equals(Frequency.YEARLY))
			return context.getResources().getString(R.string.frequency_yearly);
		return frequency.toString();
	}
	
	public static Frequency valueOfFrequency(String str){
		// Empty or unknown names both give null, which getFrequencyString shows as no repeat.
		if (ValidationUtility.isEmpty(str)) return null;
		try {
			return Frequency.valueOf(str);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Strings of at most eight characters are parsed with the all-day pattern and longer ones with
	 * the date-time pattern; empty input and any parse failure give null.
	 */
	public static Date parseEventDateTime(String str){
		try {
			if (ValidationUtility.isEmpty(str)) return null;
			if (str.length() <= 8) return CalendarConstant.CALENDAR_ALLDATE_FORMAT.parse(str);
			return CalendarConstant.CALENDAR_DATE_FORMAT.parse(str);
		} catch (Exception e) {}
		return null;
	}

	public static String parseEventDateTimeToString(SimpleDateFormat sd, String str){
		// If the string is empty or unparsable, parseEventDateTime returns null, formatting that
		// null throws, and the raw input string is returned unchanged for display.
		try {
			return sd.format(parseEventDateTime(str));
		} catch (Exception e) {}
		return str;
	}

	public static Date parseEventUntilDate(String str){
		try {
			// Uses a separate pattern from event start strings; null or unparsable input is caught
			// and returns null.
			return CalendarConstant.EVENT_UNTIL_DATA_DATE.parse(str);
		} catch (Exception e) {}
		return null;
	}
	
	
	
	public static String getFieldName(Context context, int index){
		// The index is one of the CalendarConstant EVENT_FIELD_ values; any other index gives an
		// empty name.
		switch (index) {
		case CalendarConstant.EVENT_FIELD_SUMMARY: return context.getString(R.string.summary);
		case CalendarConstant.EVENT_FIELD_DATETIME: return context.getString(R.string.datetime);
		case CalendarConstant.EVENT_FIELD_LOCATION: return context.getString(R.string.location);
		case CalendarConstant.EVENT_FIELD_NOTIFY: return context.getString(R.string.notify);
		case CalendarConstant.EVENT_FIELD_ATTENDEES: return context.getString(R.string.attendees);
		case CalendarConstant.EVENT_FIELD_CATEGORY: return context.getString(R.string.category);
		case CalendarConstant.EVENT_FIELD_DESC: return context.getString(R.string.desc);
		case CalendarConstant.EVENT_FIELD_FREQUENCY: return context.getString(R.string.frequency);
		}
		return "";
	}	
	
	public static Calendar getDefaultEventStime(){
		// Passes a fresh calendar for the current moment, so the result is today's date at the
		// rounded time.
		return getDefaultEventStime(Calendar.getInstance());
	}

	/**
	 * Only the hour and minute come from the current clock, rounded up to the next half hour:
	 * minute 0 stays, 1 to 29 becomes 30, and 30 to 59 moves to the next hour at 0, so 10:10 gives
	 * 10:30 and 10:45 gives 11:00. The passed calendar keeps its date, has seconds and
	 * milliseconds zeroed, and is modified and returned as the same object. At 23:45 the rounded
	 * clock rolls past midnight, but only its hour and minute are copied, so the result is 00:00
	 * on the passed calendar's own day.
	 */
	public static Calendar getDefaultEventStime(Calendar now){
		Calendar current = Calendar.getInstance();
		if (current.get(Calendar.MINUTE) >= 30){
			current.add(Calendar.HOUR, 1);
			current.set(Calendar.MINUTE, 0);
		}
		else if (current.get(Calendar.MINUTE) > 0){
			current.set(Calendar.MINUTE, 30);
		}
		now.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }
	
	/**
	 * Truncates the instant to 00:00:00.000 of its day in the default time zone, giving the start
	 * of an all-day range.
	 */
	public static long getAllDateStart(long dtStart){
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(dtStart);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/**
	 * Moves the instant to 23:59:59.000 of the same day; milliseconds are zeroed, so the end lies
	 * one second before the next midnight.
	 */
	public static long getAllDateEnd(long dtEnd){
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(dtEnd);
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 59);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}
	
	/**
	 * Month is Calendar's zero-based month, so 0 means January, and the time is reset to midnight.
	 * Out-of-range values roll over because Calendar is lenient by default, so day 32 lands in the
	 * following month.
	 */
	public static Date getDate(int year, int month, int date){
		Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, month);
        now.set(Calendar.DAY_OF_MONTH, date);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
        return now.getTime();
	}
	
	/**
	 * Returns null when there is no event, no known notify time, no parsable start or the None
	 * setting. Otherwise it shifts the start back by the chosen offset, so a 09:00 start with
	 * Hour1 gives 08:00 and with Day1 gives 09:00 on the previous day.
	 */
	public static Date getNotifyTime(CalendarEvent event){
		if (event == null || CalendarUtility.valueOfNotifyTime(event.getNotifyTime()) == null) return null;
		Date dtStart = CalendarUtility.parseEventDateTime(event.getDtStart());
		if (dtStart == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(dtStart);
		NotifyTime notifyTime = CalendarUtility.valueOfNotifyTime(event.getNotifyTime());
		if (notifyTime.equals(NotifyTime.None)) return null;
		if (notifyTime.equals(NotifyTime.Minute5)) cal.add(Calendar.MINUTE, -5);
		else if (notifyTime.equals(NotifyTime.Minute15)) cal.add(Calendar.MINUTE, -15);
		else if (notifyTime.equals(NotifyTime.Minute30)) cal.add(Calendar.MINUTE, -30);
		else if (notifyTime.equals(NotifyTime.Hour1)) cal.add(Calendar.HOUR, -1);
		else if (notifyTime.equals(NotifyTime.Hour2)) cal.add(Calendar.HOUR, -2);
		else if (notifyTime.equals(NotifyTime.Day1)) cal.add(Calendar.DAY_OF_MONTH, -1);
		else if (notifyTime.equals(NotifyTime.Day2)) cal.add(Calendar.DAY_OF_MONTH, -2);
		else if (notifyTime.equals(NotifyTime.Day0)){
			 // Day0 means the start of the event's own day: a 14:30 start notifies at 00:00 that
			 // same day.
			 cal.set(Calendar.HOUR_OF_DAY, 0);
	         cal.set(Calendar.MINUTE, 0);
	         cal.set(Calendar.SECOND, 0);
	         cal.set(Calendar.MILLISECOND, 0);
		}
		// A notify time value that matches none of the branches leaves the start time unchanged.
		return cal.getTime();
	}
}
