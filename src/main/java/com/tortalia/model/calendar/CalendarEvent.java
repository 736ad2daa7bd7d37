package com.tortalia.model.calendar;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.constant.CalendarConstant.Frequency;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One calendar event, or one instance of a repeating event (then rid is set). The field names are
 * the gateway's JSON keys. Dates are CALENDAR_DATE_FORMAT text (CALENDAR_ALLDATE_FORMAT when 8
 * characters long); category, frequency, notifyTime and notifyType hold the names of the
 * CalendarConstant enums. Identity is id plus rid only.
 */
public class CalendarEvent implements Serializable {
	private String id;
	private String rid;
	private String mod;
	private String summary;
	private String dtStart;
	private String dtEnd;
	private String location;
	private String desc;
	private String category;
	private int isAllDay;
	private String frequency;
	private String until;
	private List<Attendee> attendees;
	private String notifyTime;
	private String notifyType;

	public CalendarEvent() {
	}

	public String getId() {
		return id;
	}

	public String getRid() {
		return rid;
	}

	public String getMod() {
		return mod;
	}

	public void setMod(String mod) {
		this.mod = mod;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDtStart() {
		return dtStart;
	}

	public void setDtStart(String dtStart) {
		this.dtStart = dtStart;
	}

	public String getDtEnd() {
		return dtEnd;
	}

	public void setDtEnd(String dtEnd) {
		this.dtEnd = dtEnd;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getIsAllDay() {
		return isAllDay;
	}

	public void setIsAllDay(int isAllDay) {
		this.isAllDay = isAllDay;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getUntil() {
		return until;
	}

	public List<Attendee> getAttendees() {
		return attendees;
	}

	public void setAttendees(List<Attendee> attendees) {
		this.attendees = attendees;
	}

	public String getNotifyTime() {
		return notifyTime;
	}

	public void setNotifyTime(String notifyTime) {
		this.notifyTime = notifyTime;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	/**
	 * Sets the repeat rule. NONE or null clears both frequency and until. Otherwise the enum name
	 * is stored, and until becomes the last second of that local day in EVENT_UNTIL_DATA_DATE form
	 * (UTC); a null date or epoch 0 means the repeat has no end.
	 */
	public void setFrequency(Frequency frequency, Date until) {
		if (frequency == null || frequency == Frequency.NONE) {
			this.frequency = null;
			this.until = null;
			return;
		}
		this.frequency = frequency.name();
		if (until == null || until.getTime() == 0) {
			this.until = null;
		} else {
			Calendar end = Calendar.getInstance();
			end.setTime(until);
			end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE), 23, 59, 59);
			this.until = CalendarConstant.EVENT_UNTIL_DATA_DATE.format(end.getTime());
		}
	}

	@Override
	public String toString() {
		return "CalendarEvent [id=" + id + ", rid=" + rid + ", summary=" + summary + ", dtStart=" + dtStart
				+ ", dtEnd=" + dtEnd + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarEvent other = (CalendarEvent) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (rid == null) {
			if (other.rid != null)
				return false;
		} else if (!rid.equals(other.rid))
			return false;
		return true;
	}
}
