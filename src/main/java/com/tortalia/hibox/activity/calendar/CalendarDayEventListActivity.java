/*
 * Lists one category's events for a single day and lets the user step back and forward by a day,
 * add an event, or open one. The category name and the day arrive as intent extras, and the day
 * defaults to the current time. The adapter is rebuilt on every resume, so events added or changed
 * in screens opened from here appear on return. The day buttons change the shared day Calendar in
 * place and hand it to the existing adapter.
 */
package com.tortalia.hibox.activity.calendar;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.adapter.CalendarDayEventListAdapter;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;

public class CalendarDayEventListActivity extends ListActivity {

    private CalendarConstant.Category category;
    private Calendar day;
    private CalendarDayEventListAdapter calendarDayEventListAdapter;

    private TextView dayTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_day_event_list);
        category = CalendarUtility.valueOfCategory(getIntent().getStringExtra("category"));
        day = Calendar.getInstance();
        // Without a "day" extra the list opens on the current moment.
        day.setTimeInMillis(getIntent().getLongExtra("day", Calendar.getInstance().getTimeInMillis()));
        initView();
    }

    private void initView() {
        dayTv = (TextView) findViewById(R.id.year_month_date);
        setDayView();
    }

    private void setDayView() {
        // Calendar.MONTH is zero-based, hence the +1; each part is turned into a string for the
        // format arguments.
        dayTv.setText(getString(R.string.year_month_date, day.get(Calendar.YEAR)+"", (day.get(Calendar.MONTH)+1)+"", day.get(Calendar.DATE)+""));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the adapter is first created here; preDate and
        // nextDate depend on it existing.
        resetList();
    }

    private void resetList() {
        calendarDayEventListAdapter = new CalendarDayEventListAdapter(getApplicationContext(), category, day);
        setListAdapter(calendarDayEventListAdapter);
    }

    public void goBack(View view) {
        finish();
    }

    public void addEvent(View view) {
        Intent intent = new Intent(CalendarDayEventListActivity.this, CalendarEventEditActivity.class);
        intent.putExtra("mode", Constant.FUNCTION_ADD);
        // The add screen starts on the day currently shown.
        intent.putExtra("day", day.getTimeInMillis());
        startActivity(intent);
    }

    public void preDate(View view) {
        // Calendar.add carries across month and year boundaries: the 1st minus one day becomes the
        // last day of the previous month.
        day.add(Calendar.DATE, -1);
        setDayView();
        calendarDayEventListAdapter.setDay(day);
    }

    public void nextDate(View view) {
        day.add(Calendar.DATE, 1);
        setDayView();
        calendarDayEventListAdapter.setDay(day);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        CalendarEvent event = calendarDayEventListAdapter.getItem(position);
        Intent intent = new Intent(CalendarDayEventListActivity.this, CalendarEventDetailActivity.class);
        // The detail screen looks the event up by both values.
        intent.putExtra("eventId", event.getId());
        intent.putExtra("eventRid", event.getRid());
        startActivity(intent);
        super.onListItemClick(l, v, position, id);
    }
}
