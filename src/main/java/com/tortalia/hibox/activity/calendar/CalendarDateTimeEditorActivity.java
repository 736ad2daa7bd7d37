/*
 * Lets the user edit an event's start time, end time and all-day flag, then returns them to the
 * caller in the intent that launched this screen. onCreate reads the incoming extras into allDay,
 * stime and etime, shows them, and focuses the start row. Tapping either row calls setFocus, which
 * loads the pickers from that row's time and rebinds their listeners. Those listeners write back
 * into whichever field is focused and call display to redraw. doComplete rejects a start after the
 * end and otherwise returns RESULT_OK with the values, while goBack returns RESULT_CANCELED.
 */
package com.tortalia.hibox.activity.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarDateTimeEditorActivity extends AppCompatActivity {

    private static final int SHOW_DATE_PICKER = 1;
    private static final int SHOW_TIME_PICKER = 2;

    /**
     * Chooses the picker that display shows for events that are not all-day; an all-day event
     * always gets the date picker, whatever this holds.
     */
    private int showPicker = SHOW_DATE_PICKER;

    private static final int FOCUS_STIME = 1;
    private static final int FOCUS_ETIME = 2;
    /**
     * Read by the picker listeners each time they fire, so a focus change sends later edits to the
     * other time field.
     */
    private int focus;

    private static final String TEXT_COLOR_FOCUS = "#FFFFFF";
    private static final String TEXT_COLOR_UNFOCUS = "#999999";

    /**
     * Holds CalendarConstant.ALL_DAY or NOT_ALL_DAY; stime and etime are epoch milliseconds that
     * the pickers edit in place.
     */
    private int allDay;
    private long stime;
    private long etime;

    private TextView headerTv;
    private RelativeLayout stimeLayout;
    private RelativeLayout etimeLayout;
    private TextView stimeTv;
    private TextView etimeTv;
    private ToggleButton allDayBtn;
    private Button dateBtn;
    private Button timeBtn;
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_date_time_editor);
        initView();
        initData();
        display();
        setFocus(FOCUS_STIME);
    }

    private void initView() {
        headerTv = (TextView) findViewById(R.id.editor_header);
        headerTv.setText(getString(R.string.edit_what, getString(R.string.datetime)));
        stimeLayout = (RelativeLayout) findViewById(R.id.event_stime_layout);
        stimeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus changes once per tap, when the finger lifts. Returning false leaves the
                // event unconsumed, so the click listener still runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setFocus(FOCUS_STIME);
                }
                return false;
            }
        });
        // Keeps the layout clickable; focus is switched in the touch listener
        stimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        etimeLayout = (RelativeLayout) findViewById(R.id.event_etime_layout);
        etimeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setFocus(FOCUS_ETIME);
                }
                return false;
            }
        });
        // Keeps the layout clickable; focus is switched in the touch listener
        etimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        stimeTv = (TextView) findViewById(R.id.event_stime);
        etimeTv = (TextView) findViewById(R.id.event_etime);
        allDayBtn = (ToggleButton) findViewById(R.id.all_day);
        dateBtn = (Button) findViewById(R.id.set_date_btn);
        timeBtn = (Button) findViewById(R.id.set_time_btn);
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
    }

    private void initData() {
        allDay = getIntent().getIntExtra("allDay", CalendarConstant.NOT_ALL_DAY);
        stime = getIntent().getLongExtra("stime", CalendarUtility.getDefaultEventStime().getTimeInMillis());
        // stime is read first so the default end follows it: 60 * 60 * 1000 = 3,600,000 ms, so a
        // 10:00 start with no etime extra ends at 11:00.
        etime = getIntent().getLongExtra("etime", stime + 60 * 60 * 1000);
    }

    private void display() {
        allDayBtn.setChecked(allDay == CalendarConstant.ALL_DAY);
        // The time button is disabled for all-day events because display then hides the time
        // picker anyway.
        timeBtn.setEnabled(allDay != CalendarConstant.ALL_DAY);
        SimpleDateFormat format = allDay == CalendarConstant.ALL_DAY ? CalendarConstant.EVENT_ALLDAY_DETAIL : CalendarConstant.EVENT_DAY_DETAIL;
        stimeTv.setText(format.format(new Date(stime)));
        etimeTv.setText(format.format(new Date(etime)));
        // These two conditions are exact opposites, so exactly one picker is visible: all-day
        // shows the date picker, otherwise showPicker decides.
        datePicker.setVisibility(allDay == CalendarConstant.ALL_DAY || showPicker == SHOW_DATE_PICKER ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(allDay == CalendarConstant.ALL_DAY || showPicker == SHOW_DATE_PICKER ? View.GONE : View.VISIBLE);
    }

    private void setFocus(int focus) {
        // Focus is stored before the pickers are reloaded, so the listeners below resolve to the
        // newly focused field.
        this.focus = focus;
        Calendar calendar = Calendar.getInstance();
        if (focus == FOCUS_STIME) {
            stimeLayout.setBackgroundResource(R.drawable.yellow_top_radius_shape);
            etimeLayout.setBackgroundResource(R.drawable.white_middle_radius_shape);
            stimeTv.setTextColor(Color.parseColor(TEXT_COLOR_FOCUS));
            etimeTv.setTextColor(Color.parseColor(TEXT_COLOR_UNFOCUS));
            calendar.setTimeInMillis(stime);
        } else {
            stimeLayout.setBackgroundResource(R.drawable.white_top_radius_shape);
            etimeLayout.setBackgroundResource(R.drawable.yellow_middle_radius_shape);
            stimeTv.setTextColor(Color.parseColor(TEXT_COLOR_UNFOCUS));
            etimeTv.setTextColor(Color.parseColor(TEXT_COLOR_FOCUS));
            calendar.setTimeInMillis(etime);
        }
        // Calendar.MONTH is zero-based, as DatePicker expects, and Calendar.DATE is the day of the
        // month.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                if (CalendarDateTimeEditorActivity.this.focus == FOCUS_STIME) {
                    calendar.setTimeInMillis(stime);
                } else {
                    calendar.setTimeInMillis(etime);
                }
                // Only the date is replaced; the hour and minute of the focused time are kept, so
                // a 09:30 start moved to another day stays at 09:30.
                calendar.set(year, month, day);
                if (CalendarDateTimeEditorActivity.this.focus == FOCUS_STIME) {
                    stime = calendar.getTimeInMillis();
                } else {
                    etime = calendar.getTimeInMillis();
                }
                display();
            }
        });
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                if (CalendarDateTimeEditorActivity.this.focus == FOCUS_STIME) {
                    calendar.setTimeInMillis(stime);
                } else {
                    calendar.setTimeInMillis(etime);
                }
                // Only the hour and minute change; the date and seconds of the focused time stay
                // as they were.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                if (CalendarDateTimeEditorActivity.this.focus == FOCUS_STIME) {
                    stime = calendar.getTimeInMillis();
                } else {
                    etime = calendar.getTimeInMillis();
                }
                display();
            }
        });
    }

    public void changeAllDay(View view) {
        // Toggling leaves stime and etime unchanged; only the display and the values returned by
        // doComplete depend on the flag.
        allDay = allDayBtn.isChecked() ? CalendarConstant.ALL_DAY : CalendarConstant.NOT_ALL_DAY;
        display();
    }

    public void setDate(View view) {
        showPicker = SHOW_DATE_PICKER;
        display();
    }

    public void setTime(View view) {
        showPicker = SHOW_TIME_PICKER;
        display();
    }

    public void goBack(View view) {
        // Edits are discarded; no extras are written.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doComplete(View view) {
        // Equal start and end are accepted; only a start strictly after the end is refused, and
        // the screen stays open.
        if (stime > etime) {
            Utility.showMessage(getApplicationContext(), R.string.datetime_range_error);
            return;
        }
        if (allDay == CalendarConstant.ALL_DAY) {
            // For all-day events the values pass through CalendarUtility.getAllDateStart/End on
            // the way out, while the fields themselves stay unchanged.
            getIntent().putExtra("stime", CalendarUtility.getAllDateStart(stime));
            getIntent().putExtra("etime", CalendarUtility.getAllDateEnd(etime));
        } else {
            getIntent().putExtra("stime", stime);
            getIntent().putExtra("etime", etime);
        }
        getIntent().putExtra("allDay", allDay);
        // The launching intent itself is returned, so any other extras the caller put in it come
        // back alongside these three.
        setResult(RESULT_OK, getIntent());
        finish();
    }

}
