/*
 * Lists the events of one category for the month given by the "calendar" extra, or the current
 * time when it is missing, with a text search over them. The adapter is rebuilt in each onResume
 * from the category, the month and the last search word. doSearch re-filters the current adapter
 * only when the text has changed. Tapping an event item opens its detail screen by id and rid.
 */
package com.tortalia.hibox.activity.calendar;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.adapter.CalendarAllEventListAdapter;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;

public class CalendarAllEventListActivity extends ListActivity {
    private Calendar calendar;
    private String searchWord;
    private EditText searchWordEt;
    private CalendarAllEventListAdapter calendarAllEventListAdapter;
    private CalendarConstant.Category category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_all_event_list);
        category = CalendarUtility.valueOfCategory(getIntent().getStringExtra(
                "category"));
        calendar = Calendar.getInstance();
        // Falls back to the current time when the launcher passes no "calendar" extra.
        calendar.setTimeInMillis(getIntent().getLongExtra(
                "calendar",
                Calendar.getInstance().getTimeInMillis()));
        initView();
    }

    private void initView() {
        // Must be non-null before onResume calls resetList, which passes it to search().
        searchWord = "";
        searchWordEt = (EditText) findViewById(R.id.search_word);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so events added or changed in other screens
        // appear; it keeps the search word last searched.
        resetList();
    }

    private void resetList(){
        calendarAllEventListAdapter = new CalendarAllEventListAdapter(getApplicationContext(),
                category, calendar);
        calendarAllEventListAdapter.search(searchWord);
        setListAdapter(calendarAllEventListAdapter);
    }

    public void goBack(View view) {
        finish();
    }

    public void addEvent(View view) {
        // Started without a result; the list is rebuilt anyway when this screen resumes.
        Intent intent = new Intent(this,CalendarEventEditActivity.class);
        intent.putExtra("mode",Constant.FUNCTION_ADD);
        startActivity(intent);
    }

    public void doSearch(View view) {
        // Searching the same text again does nothing, so repeated taps don't re-filter the list.
        if (!searchWord.equals(searchWordEt.getText().toString())){
            searchWord = searchWordEt.getText().toString();
            calendarAllEventListAdapter.search(searchWord);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = calendarAllEventListAdapter.getItem(position);
        // Items that are not a CalendarEvent are ignored; only events open the detail screen,
        // identified by both id and rid.
        if (o instanceof CalendarEvent){
            CalendarEvent event =(CalendarEvent)o;
            Intent intent = new Intent(CalendarAllEventListActivity.this,CalendarEventDetailActivity.class);
            intent.putExtra("eventId",event.getId());
            intent.putExtra("eventRid",event.getRid());
            startActivity(intent);
        }
        super.onListItemClick(l, v, position, id);
    }
}
