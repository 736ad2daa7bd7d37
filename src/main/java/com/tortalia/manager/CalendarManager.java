/*
 * Keeps a lazily created, process-wide list of CalendarEvent in memory. addEvent replaces an equal
 * event by removing it and appending the new one, so a replaced event moves to the end. Events can
 * be removed by object, where a recurrence-wide removal drops every event sharing the id, or by id
 * and optional record id. getEvent does a linear scan in list order.
 */
package com.tortalia.manager;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.ArrayList;
import java.util.List;

public class CalendarManager {
	
	private static CalendarManager calendarManager;
	private List<CalendarEvent> events = new ArrayList<CalendarEvent>();
	
	private CalendarManager(){}
	
	public static CalendarManager getInstance(){
		if(calendarManager == null)
			calendarManager = new CalendarManager();
		return calendarManager;
	}
	
	/**
	 * Returns the live list, so changes made by callers change the manager's state.
	 */
	public List<CalendarEvent> getEvents(){
		return events;
	}
	
	/**
	 * Clears first, so a null or empty argument leaves the manager with no events.
	 */
	public void setEvents(List<CalendarEvent> events){
		this.events.clear();
		this.addEvents(events);
	}
	
	public void addEvent(CalendarEvent event){
		if(event == null || event.getId() == null)return;
		// Relies on CalendarEvent.equals to find the old copy; events with a null id are ignored.
		this.events.remove(event);
		this.events.add(event);
	}
	
	public void addEvents(List<CalendarEvent> events){
		if(events == null || events.size() <= 0)return;
		for(CalendarEvent event : events){
			this.addEvent(event);
		}
	}
	
	public void removeEvent(CalendarEvent event){
		if(event == null || event.getId() == null)return;
		// When the event has a rid and its mod is CALENDAR_RECURRENCE_ALL, every stored event with
		// the same id is collected and then removed, which avoids changing the list while
		// iterating it; otherwise only the equal event is removed.
		if(event.getRid() != null && event.getMod().equals(CalendarConstant.CALENDAR_RECURRENCE_ALL)){//only one item was removed, note(because of we donot know another content of the seq,
			//we have to show all contents of this id as del event too)
			List<CalendarEvent> theOnes = new ArrayList<CalendarEvent>();
			for(CalendarEvent oldEvent : events){
				if(oldEvent.getId().equals(event.getId()))
					theOnes.add(oldEvent);
			}
			for(CalendarEvent tmp : theOnes)
				events.remove(tmp);
		}else{
			events.remove(event);
		}
	}
	
	public void removeEvent(String eventId, String recordId){
		//remove all items belong to this seq
		if(eventId == null)return;
		
		List<CalendarEvent> theOnes = new ArrayList<CalendarEvent>();
		for(CalendarEvent event : events){
			if(event.getId().equals(eventId)){
				System.out.println(event.getId()+"=="+event.getRid()+"=="+event.getMod());
				// A null recordId removes every event with that id; otherwise only the matching
				// rid goes, so ("e1","r2") leaves ("e1","r1") in place.
				if(recordId != null && !recordId.equals(event.getRid()))//only remove current item of this seq
					continue;
				theOnes.add(event);
			}
		}
		for(CalendarEvent event : theOnes){
			events.remove(event);
		}
	}
	
	public CalendarEvent getEvent(String eventId, String recordId){
		if(eventId == null)return null;
		for(CalendarEvent event : events){
			// The first match in list order wins; a null recordId matches any rid under that id.
			if(event.getId().equals(eventId) && (recordId == null || recordId.equals(event.getRid())))
				return event;
		}
		return null;
	}
}
