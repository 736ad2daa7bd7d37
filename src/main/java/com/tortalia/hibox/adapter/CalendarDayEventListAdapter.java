/*
 * Shows the events of a single day, filtered by category. CalendarManager's events are grouped by
 * date key through the calendar facade, and generateEvents looks up the day's key in that map.
 * setDay swaps the day, rebuilds the list and redraws. Each row shows the category colour, the
 * start time or an all-day label, the summary and the description.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.calendar.facade.impl.CalendarFacadeImpl;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CalendarDayEventListAdapter extends BaseAdapter {
	
	private Context context;
	private CalendarConstant.Category category;
	private List<CalendarEvent> events;
	
	private Calendar day;
	
	private CalendarFacade calendarFacade = new CalendarFacadeImpl();
	
	public CalendarDayEventListAdapter(Context context, CalendarConstant.Category category, Calendar calendar)
	{
		this.context = context;
		this.category = category;
		this.day = calendar;
		generateEvents();
	}

	private void generateEvents()
	{
		// The list starts empty, so a null day or a day with no entry shows an empty list.
		events = new ArrayList<CalendarEvent>();
		if(day == null)	return;
		
		Map<String, List<CalendarEvent>> eventDateListMap = calendarFacade.convertListToMap(CalendarManager.getInstance().getEvents(), category);
		// The key must be formatted with the same EVENT_DATE_KEY_FORMAT as the map's keys, or no
		// day would ever match.
		if(eventDateListMap != null && eventDateListMap.containsKey(CalendarConstant.EVENT_DATE_KEY_FORMAT.format(day.getTime()))){
			// This is the map's own list for that key, not a copy.
			events = eventDateListMap.get(CalendarConstant.EVENT_DATE_KEY_FORMAT.format(day.getTime()));
		}
	}
	
	
	@Override
	public int getCount() {
		return events == null ? 0 : events.size();
	}
	
	@Override
	public CalendarEvent getItem(int position) {
		return events.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is not reused.
		View viewContainer = LayoutInflater.from(context).inflate(R.layout.calendar_day_event_list_item, null);
		
		CalendarEvent event = events.get(position);
		
		TextView categoryV = (TextView)viewContainer.findViewById(R.id.category_rectangle);
		try {
			categoryV.setBackgroundColor(CalendarUtility.getCategoryColor(CalendarUtility.valueOfCategory(event.getCategory())));
		} catch (Exception e) {}
		
		TextView timeV = (TextView)viewContainer.findViewById(R.id.event_stime);
		
		// All-day events show a label instead of a 24-hour start time.
		if (event.getIsAllDay() == CalendarConstant.ALL_DAY) {
			timeV.setText(R.string.all_day);
		} else {
			timeV.setText(CalendarUtility.parseEventDateTimeToString(
					CalendarConstant.EVENT_TIME24_FORMAT, event.getDtStart()));
		}
		
		TextView summaryV = (TextView)viewContainer.findViewById(R.id.event_summary);
		summaryV.setText(event.getSummary());
		
		TextView descV = (TextView)viewContainer.findViewById(R.id.event_desc);
		descV.setText(event.getDesc());
		
		return viewContainer;
	}

	public void setDay(Calendar day)
	{
		this.day = day;
	
		// The map is rebuilt from the manager's current events, so events added since construction
		// also appear after setDay.
		generateEvents();
	
		notifyDataSetChanged();
	}
}
