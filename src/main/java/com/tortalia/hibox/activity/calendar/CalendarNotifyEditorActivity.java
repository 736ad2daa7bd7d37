/*
 * Lets the user pick a notification lead time and a notification kind from two radio groups, then
 * hands both back to the caller. The starting values arrive as strings in the "notifyTime" and
 * "notifyType" extras, and CalendarUtility turns them into enums. The matching buttons are then
 * checked. Each checked change maps the button id back to an enum and stores it in the fields.
 * Confirming writes the enums as strings into the same extras of the launching intent and returns
 * it with RESULT_OK; going back returns RESULT_CANCELED with no data.
 */
package com.tortalia.hibox.activity.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tortalia.constant.CalendarConstant.NotifyTime;
import com.tortalia.constant.CalendarConstant.NotifyType;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;

public class CalendarNotifyEditorActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup notifyTimeGroup;
    private RadioGroup notifyTypeGroup;
    private NotifyTime notifyTime;
    private NotifyType notifyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_notify_editor);
        
        initView();
    }
    
    private void initView() {
        notifyTimeGroup = (RadioGroup)findViewById(R.id.notify_time);
        notifyTimeGroup.setOnCheckedChangeListener(this);
        notifyTypeGroup = (RadioGroup)findViewById(R.id.notify_type);
        notifyTypeGroup.setOnCheckedChangeListener(this);
        notifyTime = CalendarUtility.valueOfNotifyTime(getIntent().getStringExtra("notifyTime"));
        notifyType = CalendarUtility.valueOfNotifyType(getIntent().getStringExtra("notifyType"));
        // The listeners are attached first, so checking a button here can call onCheckedChanged,
        // which maps the id back to the same value; a null time checks the none button and can so
        // become None.
        if(getNotifyTimeLayoutId() != -1)(((RadioButton)findViewById(getNotifyTimeLayoutId()))).setChecked(true);
        if(getNotifyTypeLayoutId() != -1)(((RadioButton)findViewById(getNotifyTypeLayoutId()))).setChecked(true);
    }
    
    private int getNotifyTimeLayoutId() {
        // A null time and None both map to the none button, so the time group starts with a choice
        // even without an extra; -1 comes back only for a value with no button.
        if(notifyTime == null || notifyTime.equals(NotifyTime.None))return R.id.notify_time_none;
        else if(notifyTime.equals(NotifyTime.Minute5))return R.id.notify_time_min5;
        else if(notifyTime.equals(NotifyTime.Minute15))return R.id.notify_time_min15;
        else if(notifyTime.equals(NotifyTime.Minute30))return R.id.notify_time_min30;
        else if(notifyTime.equals(NotifyTime.Hour1))return R.id.notify_time_hr1;
        else if(notifyTime.equals(NotifyTime.Hour2))return R.id.notify_time_hr2;
        else if(notifyTime.equals(NotifyTime.Day1))return R.id.notify_time_day1;
        else if(notifyTime.equals(NotifyTime.Day2))return R.id.notify_time_day2;
        else if(notifyTime.equals(NotifyTime.Day0))return R.id.notify_time_day0;
        return -1;
    }
    
    /**
     * The inverse of getNotifyTimeLayoutId; any unknown id, including -1 for a cleared group,
     * falls back to None.
     */
    private NotifyTime getNotifyTimeById(int id) {
        if(id == R.id.notify_time_none)return NotifyTime.None;
        else if(id == R.id.notify_time_min5)return NotifyTime.Minute5;
        else if(id == R.id.notify_time_min15)return NotifyTime.Minute15;
        else if(id == R.id.notify_time_min30)return NotifyTime.Minute30;
        else if(id == R.id.notify_time_hr1)return NotifyTime.Hour1;
        else if(id == R.id.notify_time_hr2)return NotifyTime.Hour2;
        else if(id == R.id.notify_time_day1)return NotifyTime.Day1;
        else if(id == R.id.notify_time_day2)return NotifyTime.Day2;
        else if(id == R.id.notify_time_day0)return NotifyTime.Day0;
        return NotifyTime.None;
    }

    private int getNotifyTypeLayoutId() {
        // Unlike the time, a null type maps to no button, so nothing is checked and notifyType
        // stays null until the user picks one.
        if(notifyType == null)return -1;
        if(notifyType.equals(NotifyType.All))return R.id.notify_type_all;
        else if(notifyType.equals(NotifyType.Ring))return R.id.notify_type_ring;
        else if(notifyType.equals(NotifyType.Vibrate))return R.id.notify_type_vibrate;
        return -1;
    }
    
    private NotifyType getNotifyTypeById(int id) {
        if(id == R.id.notify_type_all)return NotifyType.All;
        else if(id == R.id.notify_type_ring)return NotifyType.Ring;
        else if(id == R.id.notify_type_vibrate)return NotifyType.Vibrate;
        return null;
    }
    
    public void goBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    public void doComplete(View view) {
        // The launching intent is reused, so any other extras it carried go back unchanged; a null
        // enum is written as a null string.
        getIntent().putExtra("notifyTime", notifyTime == null ? null : notifyTime.toString());
        getIntent().putExtra("notifyType", notifyType == null ? null : notifyType.toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both groups share this listener, so the group's id decides which field the checked id
        // updates.
        if(group.getId() == R.id.notify_time) notifyTime = getNotifyTimeById(checkedId);
        else if(group.getId() == R.id.notify_type) notifyType = getNotifyTypeById(checkedId);
    }
}
