package com.tortalia.hibox.activity.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;

/**
 * Edits the notify time and notify type with two radio groups. The choices are returned as strings
 * on the launching intent.
 */
public class CalendarCategoryPickerActivity extends AppCompatActivity
        implements RadioGroup.OnCheckedChangeListener {

    private CalendarConstant.NotifyTime notifyTime;
    private RadioGroup notifyTimeGroup;
    private RadioGroup notifyTypeGroup;
    private CalendarConstant.NotifyType notifyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_category_picker);
        initView();
    }

    private void initView() {
        notifyTimeGroup = (RadioGroup) findViewById(R.id.notify_time);
        // The listeners are registered before the preset buttons are checked. Checking them fires
        // onCheckedChanged, which maps the id back to the same value.
        notifyTimeGroup.setOnCheckedChangeListener(this);
        notifyTypeGroup = (RadioGroup) findViewById(R.id.notify_type);
        notifyTypeGroup.setOnCheckedChangeListener(this);
        notifyTime =  CalendarUtility.valueOfNotifyTime( getIntent().getStringExtra(
                "notifyTime"));
        notifyType = CalendarUtility.valueOfNotifyType( getIntent().getStringExtra(
                "notifyType"));
        // -1 means a value with no matching button, so nothing is preselected.
        if(getNotifyTimeLayoutId()!=-1){
            RadioButton tmpRb = (RadioButton) findViewById(getNotifyTimeLayoutId());
            tmpRb.setChecked(true);
        }

        if(getNotifyTypeLayoutId()!=-1){
            RadioButton tmpRb = (RadioButton) findViewById(getNotifyTypeLayoutId());
            tmpRb.setChecked(true);
        }
    }

    private int getNotifyTimeLayoutId(){
        // A missing time and None both select the "none" button.
        if (notifyTime == null ||
                notifyTime.equals(CalendarConstant.NotifyTime.None)) return R.id.notify_time_none;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Minute5)) return R.id.notify_time_min5;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Minute15)) return R.id.notify_time_min15;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Minute30)) return R.id.notify_time_min30;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Hour1)) return R.id.notify_time_hr1;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Hour2)) return R.id.notify_time_hr2;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Day1)) return R.id.notify_time_day1;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Day2)) return R.id.notify_time_day2;
        if (notifyTime.equals(CalendarConstant.NotifyTime.Day0)) return R.id.notify_time_day0;
        return -1;
    }

    private CalendarConstant.NotifyTime getNotifyTimeById(int id){
        if (id == R.id.notify_time_none) return CalendarConstant.NotifyTime.None;
        if (id == R.id.notify_time_min5) return CalendarConstant.NotifyTime.Minute5;
        if (id == R.id.notify_time_min15) return CalendarConstant.NotifyTime.Minute15;
        if (id == R.id.notify_time_min30) return CalendarConstant.NotifyTime.Minute30;
        if (id == R.id.notify_time_hr1) return CalendarConstant.NotifyTime.Hour1;
        if (id == R.id.notify_time_hr2) return CalendarConstant.NotifyTime.Hour2;
        if (id == R.id.notify_time_day1) return CalendarConstant.NotifyTime.Day1;
        if (id == R.id.notify_time_day2) return CalendarConstant.NotifyTime.Day2;
        if (id == R.id.notify_time_day0) return CalendarConstant.NotifyTime.Day0;
        // An unknown id falls back to None, while an unknown type id gives null.
        return CalendarConstant.NotifyTime.None;
    }

    private int getNotifyTypeLayoutId(){
        // A missing type leaves no type button checked.
        if (notifyType == null) return -1;
        if (notifyType.equals(CalendarConstant.NotifyType.All)) return R.id.notify_type_all;
        if (notifyType.equals(CalendarConstant.NotifyType.Ring)) return R.id.notify_type_ring;
        if (notifyType.equals(CalendarConstant.NotifyType.Vibrate)) return R.id.notify_type_vibrate;
        return -1;
    }

    private CalendarConstant.NotifyType getNotifyTypeById(int id){
        if (id == R.id.notify_type_all) return CalendarConstant.NotifyType.All;
        if (id == R.id.notify_type_ring) return CalendarConstant.NotifyType.Ring;
        if (id == R.id.notify_type_vibrate) return CalendarConstant.NotifyType.Vibrate;
        return null;
    }

    public void goBack(View view){
        // A cancelled result leaves the caller's values unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doComplete(View view){
        // The result is written into the launching intent, so its other extras go back unchanged.
        // A value never chosen is sent as null.
        getIntent().putExtra("notifyTime", notifyTime ==null?null: notifyTime.toString());
        getIntent().putExtra("notifyType", notifyType ==null?null: notifyType.toString());
        setResult(RESULT_OK,getIntent());
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both groups, told apart by the group's view id.
        if(group.getId() == R.id.notify_time){
            notifyTime = getNotifyTimeById(checkedId);
        }
        else if(group.getId() == R.id.notify_type){
            notifyType = getNotifyTypeById(checkedId);
        }
    }
}
