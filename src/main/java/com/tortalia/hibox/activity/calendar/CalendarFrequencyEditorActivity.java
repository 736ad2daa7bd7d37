/*
 * Lets the user choose how an event repeats and until which day, then hands both back to the
 * caller. initView preselects the radio button for the incoming frequency and loads the incoming
 * date into the DatePicker. onCheckedChanged keeps the frequency field in step with the checked
 * button, and doComplete returns the frequency's name and the picked date as epoch milliseconds.
 * getFrequencyLayoutId and getFrequencyById map between Frequency values and button ids in both
 * directions.
 */
package com.tortalia.hibox.activity.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tortalia.constant.CalendarConstant.Frequency;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;

import java.util.Calendar;

public class CalendarFrequencyEditorActivity extends AppCompatActivity
        implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup frequencyGroup;
    private DatePicker datePicker;
    /**
     * Holds the incoming date with its time of day; doComplete replaces only the year, month and
     * day.
     */
    private Calendar calendar;
    /**
     * The current choice, updated by onCheckedChanged; null means no known button is checked.
     */
    private Frequency frequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_frequency_editor);
        initView();
    }

    private void initView() {
        frequencyGroup = (RadioGroup) findViewById(R.id.frequency);
        // The listener is set before any button is checked, so the preselection fires
        // onCheckedChanged. A null incoming frequency therefore selects frequency_norepeat and
        // becomes Frequency.NONE.
        frequencyGroup.setOnCheckedChangeListener(this);
        frequency = CalendarUtility.valueOfFrequency(getIntent().getStringExtra("frequency"));
        if (getFrequencyLayoutId() != -1) {
            ((RadioButton) findViewById(getFrequencyLayoutId())).setChecked(true);
        }
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        calendar = Calendar.getInstance();
        // Without a date extra the picker starts on today.
        calendar.setTimeInMillis(getIntent().getLongExtra("date", calendar.getTimeInMillis()));
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                null);
    }

    private int getFrequencyLayoutId() {
        if (frequency == null || frequency.equals(Frequency.NONE)) {
            return R.id.frequency_norepeat;
        } else if (frequency.equals(Frequency.DAILY)) {
            return R.id.frequency_daily;
        } else if (frequency.equals(Frequency.WEEKLY)) {
            return R.id.frequency_weekly;
        } else if (frequency.equals(Frequency.MONTHLY)) {
            return R.id.frequency_monthly;
        } else if (frequency.equals(Frequency.YEARLY)) {
            return R.id.frequency_yearly;
        }
        // A Frequency other than the five handled values leaves every button unchecked.
        return -1;
    }

    private Frequency getFrequencyById(int layoutId) {
        if (layoutId == R.id.frequency_norepeat) {
            return Frequency.NONE;
        } else if (layoutId == R.id.frequency_daily) {
            return Frequency.DAILY;
        } else if (layoutId == R.id.frequency_weekly) {
            return Frequency.WEEKLY;
        } else if (layoutId == R.id.frequency_monthly) {
            return Frequency.MONTHLY;
        } else if (layoutId == R.id.frequency_yearly) {
            return Frequency.YEARLY;
        }
        // Any id other than the five buttons gives null.
        return null;
    }

    public void goBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doComplete(View view) {
        // frequency is sent by its toString() name, or as null if none is chosen.
        getIntent().putExtra("frequency", frequency == null ? null : frequency.toString());
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        // Example: for an incoming date at 14:30, picking a different day returns that new day at
        // 14:30.
        calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
        getIntent().putExtra("date", calendar.getTimeInMillis());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.frequency) {
            frequency = getFrequencyById(checkedId);
        }
    }
}
