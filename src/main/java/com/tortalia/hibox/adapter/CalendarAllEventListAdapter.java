/*
 * Builds one flat list for a ListView that mixes day captions with each day's events, starting
 * from a given date and filtered by category and an optional search word. generateEvents stores a
 * Long caption entry followed by that day's CalendarEvent objects. getView tells the two apart by
 * type, inflating a caption row for a Long and an event row otherwise. search replaces the word,
 * rebuilds the list and notifies the view.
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

public class CalendarAllEventListAdapter extends BaseAdapter {
	
	private Context context;
	private CalendarConstant.Category category;
	/**
	 * Holds Long millisecond values for captions and CalendarEvent objects for events, in display
	 * order.
	 */
	private List<Object> events;
	private String searchWord;
	
	private Calendar calendar;
	
	private CalendarFacade calendarFacade = new CalendarFacadeImpl();
	
	public CalendarAllEventListAdapter(Context context, CalendarConstant.Category category, Calendar calendar)
	{
		this.context = context;
		this.category = category;
		this.calendar = calendar;
		this.searchWord = "";
		generateEvents();
	}

	private void generateEvents()
	{
		events = new ArrayList<Object>();
		if(calendar == null)	return;
		// Each day from the calendar's day on gets its caption, then its events (of the category)
		// whose summary, location or description holds the search word.
		Map<String, List<CalendarEvent>> eventDateListMap = calendarFacade.convertListToMap(CalendarManager.getInstance().getEvents(), category);
		String firstKey = CalendarConstant.EVENT_DATE_KEY_FORMAT.format(calendar.getTime());
		for (String key : eventDateListMap.keySet()) {
			// Keys are compared as strings against the formatted start day, and earlier days are
			// skipped; this depends on the key format sorting the same way as the dates it
			// encodes.
			if (key.compareTo(firstKey) < 0) continue;
			// A day gets a caption only once one of its events passes the filter, so a day whose
			// events all miss the search word shows nothing.
			boolean captioned = false;
			for (CalendarEvent event : eventDateListMap.get(key)) {
				// With an empty word every event passes. Otherwise one match in summary, location
				// or description is enough; for example, the word "lunch" keeps an event whose
				// location is "Lunch room".
				if (searchWord.length() > 0 && !(contains(event.getSummary()) || contains(event.getLocation()) || contains(event.getDesc()))) continue;
				if (!captioned) {
					events.add(CalendarUtility.parseEventDateTime(key).getTime());
					captioned = true;
				}
				events.add(event);
			}
		}
	}
	
	private boolean contains(String text)
	{
		// Case is ignored on both sides, and a null field never matches.
		return text != null && text.toLowerCase().contains(searchWord.toLowerCase());
	}
	
	
	@Override
	public int getCount() {
		return events == null ? 0 : events.size();
	}
	
	@Override
	public Object getItem(int position) {
		return events.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Object item = events.get(position);
		
		View viewContainer = null;
		if (item instanceof CalendarEvent)	{
			CalendarEvent event = (CalendarEvent)item;
			viewContainer = LayoutInflater.from(context).inflate(R.layout.calendar_day_event_list_item, null);
			
			TextView categoryV = (TextView)viewContainer.findViewById(R.id.category_rectangle);
			try {
				// Any exception while mapping the category to a colour is swallowed, leaving the
				// rectangle with its layout background.
				categoryV.setBackgroundColor(CalendarUtility.getCategoryColor(CalendarUtility.valueOfCategory(event.getCategory())));
			} catch (Exception e) {}
			
			TextView timeV = (TextView)viewContainer.findViewById(R.id.event_stime);
			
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
		} else {
			Calendar date = Calendar.getInstance();
			// Caption entries are stored as Long values, so this unboxing cast matches what
			// generateEvents adds.
			date.setTimeInMillis((Long)item);
			
			viewContainer = LayoutInflater.from(context).inflate(R.layout.calendar_all_event_list_caption_item, null);
			
			TextView captionV = (TextView)viewContainer.findViewById(R.id.caption);
			
			captionV.setText(CalendarConstant.EVENT_DAY_CAPTION.format(date.getTime()));
		}
		
		return viewContainer;
	}

	public void search(String word)
	{
		searchWord = word;
	
		generateEvents();
	
		notifyDataSetChanged();
	}
}
