package com.tortalia.calendar.facade.impl;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.mail.facade.impl.PublicImpl;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;

import java.util.Date;
import java.util.List;

public class CalendarFacadeImpl extends PublicImpl{

    /**
     * Only prints the requested range; always returns null.
     */
    public List<CalendarEvent> getCalendarEvents(
            Date startDate
            , Date endDate
            , List<CalendarEventNotify> filters) {
        
        try {
            // The literal "null" marks a missing bound, so a one-sided range still prints both
            // sides, e.g. <start>~null.
            String startStr = "null";
            String endStr = "null";
            
            if (startDate != null) {
                startStr = CalendarConstant.CALENDAR_DATE_FORMAT.format(startDate);
            }
            if (endDate != null) {
                endStr = CalendarConstant.CALENDAR_DATE_FORMAT.format(endDate);
            }
            
            // Output is start~end, each in CALENDAR_DATE_FORMAT. Exceptions are printed, not
            // rethrown, and the method still returns null.
            System.out.println(startStr + "~" + endStr);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
