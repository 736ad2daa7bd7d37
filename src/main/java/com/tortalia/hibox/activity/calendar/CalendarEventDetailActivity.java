/*
 * Shows one calendar event, found in CalendarManager by the eventId and eventRid extras, and opens
 * the edit screen on request. onCreate finds the event. Each onResume displays it only while it is
 * still in the manager's event list, and otherwise closes the screen. After a successful edit,
 * onActivityResult fetches the event again, and the resume that follows redraws it.
 */
package com.tortalia.hibox.activity.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.Attendee;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.List;

public class CalendarEventDetailActivity extends AppCompatActivity {

    private CalendarEvent event;
    private String eventId;
    private String eventRid;

    private ScrollView scrollView;

    private TextView summaryTv;
    private TextView sdateTv;
    private TextView edateTv;
    private TextView locationTv;
    private TextView attendeesTv;
    private TextView categoryRectangleTv;
    private TextView categoryNameTv;
    private TextView descTv;

    /**
     * Set true in onCreate and cleared after the first display, so the "removed" message only
     * appears when the event is missing at opening; if it disappears later, the screen closes
     * silently.
     */
    private boolean isNewCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event_detail);
        initView();
        initData();
        isNewCreate = true;
    }

    private void initView() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Posting defers the scroll until after layout, so the view opens at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        summaryTv = (TextView) findViewById(R.id.event_summary);
        sdateTv = (TextView) findViewById(R.id.event_sdate);
        edateTv = (TextView) findViewById(R.id.event_edate);
        locationTv = (TextView) findViewById(R.id.event_location);
        attendeesTv = (TextView) findViewById(R.id.event_attendees);
        categoryRectangleTv = (TextView) findViewById(R.id.category_rectangle);
        categoryNameTv = (TextView) findViewById(R.id.category_name);
        descTv = (TextView) findViewById(R.id.event_desc);
    }

    private void initData() {
        eventId = getIntent().getStringExtra("eventId");
        eventRid = getIntent().getStringExtra("eventRid");
        // Without an eventId the event stays null, and the first onResume closes the screen.
        if (eventId != null) {
            event = CalendarManager.getInstance().getEvent(eventId, eventRid);
        }
    }

    private void display() {
        summaryTv.setText(event.getSummary());
        // All-day events show only the formatted start, and the end field shows the all-day label.
        if (event.getIsAllDay() == CalendarConstant.ALL_DAY) {
            sdateTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_ALLDAY_DETAIL, event.getDtStart()));
            edateTv.setText(R.string.all_day);
        } else {
            sdateTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_DAY_DETAIL, event.getDtStart()));
            edateTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_DAY_DETAIL, event.getDtEnd()));
        }
        locationTv.setText(event.getLocation());
        List<Attendee> attendees = event.getAttendees();
        if (attendees != null && attendees.size() > 0) {
            // Each name is added with a leading comma, and substring(1) removes the first one: two
            // attendees give ",A,B" and then "A,B". The size check ensures the string is not
            // empty.
            String participantsString = "";
            for (Attendee attendee : attendees) {
                participantsString += "," + new MailDisplay(attendee.getName(), attendee.getMail()).getDisplayData();
            }
            attendeesTv.setText(participantsString.substring(1));
        } else {
            attendeesTv.setText(R.string.no_data);
        }
        categoryRectangleTv.setBackgroundColor(CalendarUtility.getCategoryColor(CalendarUtility.valueOfCategory(event.getCategory())));
        categoryNameTv.setText(CalendarUtility.getCategoryString(getApplicationContext(), CalendarUtility.valueOfCategory(event.getCategory())));
        descTv.setText(event.getDesc());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check depends on how CalendarEvent defines equality with the manager's entries.
        if (event != null && CalendarManager.getInstance().getEvents().contains(event)) {
            display();
            isNewCreate = false;
        } else {
            if (isNewCreate) {
                Utility.showMessage(getApplicationContext(), R.string.event_removed);
            }
            finish();
        }
    }

    public void goBack(View view) {
        finish();
    }

    public void editEvent(View view) {
        Intent intent = new Intent(CalendarEventDetailActivity.this, CalendarEventEditActivity.class);
        intent.putExtra("mode", Constant.FUNCTION_MODIFY);
        intent.putExtra("eventId", eventId);
        intent.putExtra("eventRid", eventRid);
        // The layout id is masked to its low 16 bits because AppCompatActivity accepts only 16-bit
        // request codes; onActivityResult applies the same mask so the codes match.
        startActivityForResult(intent, R.layout.activity_calendar_event_edit & 0xffff);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == (R.layout.activity_calendar_event_edit & 0xffff)) {
            if (resultCode == RESULT_OK) {
                // The event is fetched again after an edit; onResume runs after this callback and
                // redraws it, or closes the screen if the event is gone.
                event = CalendarManager.getInstance().getEvent(eventId, eventRid);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
