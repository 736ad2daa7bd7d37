/*
 * Lets the user create a calendar event or change or delete an existing one, then sends it through
 * CalendarEventEditAsyncTask. onCreate binds HiboxService and fills event and attendees from the
 * launching intent, using defaults for a new event or loading the event from CalendarManager. Each
 * edit handler hands one field to a sub-editor, and onActivityResult writes the answer back into
 * the shared state. doComplete and doDeleteEvent validate the form, and for events with a rid they
 * first ask whether to act on one instance or all of them. submitEvent then starts the task, which
 * reports to messageHandler; on success it calls the bound service's reScheduleCalendarEvent and
 * returns the event's id and rid to the caller.
 */
package com.tortalia.hibox.activity.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.GroupContactPickerActivity;
import com.tortalia.hibox.async.CalendarEventEditAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.service.HiboxService;
import com.tortalia.hibox.service.connection.HiboxServiceConnection;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.Attendee;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.util.ValidationUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Form for adding or editing one calendar event. Each field opens its own editor through
 * startActivityForResult, with the low 16 bits of that editor's layout id as the request code (support FragmentActivity refuses larger codes). Results are written
 * into event or attendees and shown again by display() in onResume, which Android runs after
 * onActivityResult.
 */
public class CalendarEventEditActivity extends AppCompatActivity {

    private static final String TAG = CalendarEventEditActivity.class.getSimpleName();
    /**
     * Bound in onCreate and unbound in onDestroy; messageHandler checks getHiboxService() for null
     * before using it.
     */
    private HiboxServiceConnection hiboxServiceConnection = new HiboxServiceConnection();
    /**
     * One dialog shared with every CalendarEventEditAsyncTask that submitEvent starts; onDestroy
     * dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Working copy of the event: every sub-editor result is written here, display() reads it back,
     * and the task submits it.
     */
    private CalendarEvent event;
    /**
     * Attendees kept as MailDisplay for the contact editors; doComplete turns them into Attendee
     * objects on event just before submitting.
     */
    private ArrayList<MailDisplay> attendees;
    /**
     * The day the new event is placed on; set only in add mode.
     */
    private Calendar day;
    private Intent hiboxServiceIntent;

    private int mode; // 1=add 2=update 3=delete

    private ScrollView scrollView;
    private TextView eventSummaryTv;
    private TextView eventCategoryTv;
    private TextView eventStimeTv;
    private TextView eventEtimeTv;
    private TextView eventLocationTv;
    private TextView eventNotifyTv;
    private TextView eventDescTv;
    private TextView eventAttendeesTv;
    private TextView eventFrequencyTv;

    /**
     * The last task started; submitEvent cancels it before starting another.
     */
    private CalendarEventEditAsyncTask calendarEventEditAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event_edit);
        hiboxServiceIntent = new Intent(CalendarEventEditActivity.this, HiboxService.class);
        // BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds it, so the two calls
        // must stay paired.
        bindService(hiboxServiceIntent, hiboxServiceConnection, BIND_AUTO_CREATE);
        // initView runs first so progressDialog and the TextViews exist before anything reads
        // them, including onDestroy when initData finishes early.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        unbindService(hiboxServiceConnection);
        // progressDialog is always created in initView, so it is non-null here; dismissing a
        // dialog that is still showing keeps its window from outliving the activity.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {
        progressDialog = new ProgressDialog(CalendarEventEditActivity.this);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Posting defers the scroll until after layout, when fullScroll can measure the content.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        eventSummaryTv = (TextView) findViewById(R.id.event_summary);
        eventLocationTv = (TextView) findViewById(R.id.event_location);
        eventStimeTv = (TextView) findViewById(R.id.event_stime);
        eventEtimeTv = (TextView) findViewById(R.id.event_etime);
        eventAttendeesTv = (TextView) findViewById(R.id.event_attendees);
        eventNotifyTv = (TextView) findViewById(R.id.event_notify);
        eventCategoryTv = (TextView) findViewById(R.id.event_category);
        eventDescTv = (TextView) findViewById(R.id.event_desc);
        eventFrequencyTv = (TextView) findViewById(R.id.event_frequency);
    }

    /**
     * Sets mode from the intent, defaulting to add, and prepares event and attendees so display()
     * and doComplete can read them.
     */
    private void initData() {
        // 1:add 2:update
        mode = getIntent().getIntExtra("mode", Constant.FUNCTION_ADD);
        if (mode == Constant.FUNCTION_ADD) {
            day = Calendar.getInstance();
            // The day extra is epoch milliseconds; without it the new event falls on today.
            day.setTimeInMillis(getIntent().getLongExtra("day", Calendar.getInstance().getTimeInMillis()));
            event = new CalendarEvent();
            // The start comes from CalendarUtility for that day, and the end is one hour later.
            // The same Calendar is shifted by add(HOUR, 1) only after the start string is taken,
            // so these lines must stay in this order.
            Calendar stime = CalendarUtility.getDefaultEventStime(day);
            event.setDtStart(CalendarConstant.CALENDAR_DATE_FORMAT.format(stime.getTime()));
            stime.add(Calendar.HOUR, 1);
            event.setDtEnd(CalendarConstant.CALENDAR_DATE_FORMAT.format(stime.getTime()));
            // New events default to the Business category.
            event.setCategory(CalendarConstant.Category.Business.toString());
            attendees = new ArrayList<MailDisplay>();
        } else if (mode == Constant.FUNCTION_MODIFY) {
            ((TextView) findViewById(R.id.edit_event_header)).setText(R.string.edit_event);
            // Looks the event up by both the id and the rid from the intent.
            event = CalendarManager.getInstance().getEvent(getIntent().getStringExtra("eventId"), getIntent().getStringExtra("eventRid"));
            // If the event is gone, a message is shown and the activity finishes. Android then
            // skips onResume after a finish() in onCreate, so display() never sees a null event.
            if (event == null) {
                Utility.showMessage(getApplicationContext(), R.string.event_removed);
                finish();
                return;
            }
            // Only modify mode makes the event_bottom view visible.
            findViewById(R.id.event_bottom).setVisibility(View.VISIBLE);
            // Copies each Attendee's name and mail into a MailDisplay. A null attendee list leaves
            // this empty rather than null, which display() and doComplete rely on.
            attendees = new ArrayList<MailDisplay>();
            if (event.getAttendees() != null) {
                for (Attendee attendee : event.getAttendees()) {
                    attendees.add(new MailDisplay(attendee.getName(), attendee.getMail()));
                }
            }
        }
    }

    /**
     * Redraws every row from event and attendees. Empty text fields fall back to the no_data, none
     * or frequency_norepeat strings.
     */
    private void display() {
        eventSummaryTv.setText(event.getSummary());
        // All-day events show their start and end with EVENT_ALLDAY_DETAIL, other events with
        // EVENT_DAY_DETAIL.
        if (event.getIsAllDay() == CalendarConstant.ALL_DAY) {
            eventStimeTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_ALLDAY_DETAIL, event.getDtStart()));
            eventEtimeTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_ALLDAY_DETAIL, event.getDtEnd()));
        } else {
            eventStimeTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_DAY_DETAIL, event.getDtStart()));
            eventEtimeTv.setText(CalendarUtility.parseEventDateTimeToString(CalendarConstant.EVENT_DAY_DETAIL, event.getDtEnd()));
        }
        if (ValidationUtility.isEmpty(event.getLocation())) {
            eventLocationTv.setText(R.string.no_data);
        } else {
            eventLocationTv.setText(event.getLocation());
        }
        if (attendees != null && attendees.size() > 0) {
            // Each name gets a leading comma, and substring(1) drops the first one. For attendees
            // A and B the string grows to ",A,B" and shows as "A,B".
            String attendeesStr = "";
            for (MailDisplay attendee : attendees) {
                attendeesStr += "," + attendee.getDisplayData();
            }
            eventAttendeesTv.setText(attendeesStr.substring(1));
        } else {
            eventAttendeesTv.setText(R.string.no_data);
        }
        if (ValidationUtility.isEmpty(event.getNotifyTime())) {
            eventNotifyTv.setText(R.string.none);
        } else {
            // The notify text is the time label, plus a notify_by suffix only when a notify type
            // is set.
            String notifyTimeStr = CalendarUtility.getNotifyTimeString(getApplicationContext(), CalendarUtility.valueOfNotifyTime(event.getNotifyTime()));
            String notifyTypeStr = "";
            if (!ValidationUtility.isEmpty(event.getNotifyType())) {
                notifyTypeStr = getString(R.string.notify_by, CalendarUtility.getNotifyTypeString(getApplicationContext(),
                        CalendarUtility.valueOfNotifyType(event.getNotifyType())));
            }
            eventNotifyTv.setText(notifyTimeStr + notifyTypeStr);
        }
        if (ValidationUtility.isEmpty(event.getCategory())) {
            eventCategoryTv.setText(R.string.no_data);
        } else {
            // If the stored category can't be turned into a label, any exception falls back to
            // showing the raw category string.
            try {
                eventCategoryTv.setText(CalendarUtility.getCategoryString(getApplicationContext(),
                        CalendarUtility.valueOfCategory(event.getCategory())));
            } catch (Exception e) {
                eventCategoryTv.setText(event.getCategory());
            }
        }
        if (ValidationUtility.isEmpty(event.getFrequency())) {
            eventFrequencyTv.setText(R.string.frequency_norepeat);
        } else {
            String frequencyStr = CalendarUtility.getFrequencyString(getApplicationContext(),
                    CalendarUtility.valueOfFrequency(event.getFrequency()));
            String dateStr = "";
            // The until suffix is added only when the until value parses to a date.
            if (CalendarUtility.parseEventUntilDate(event.getUntil()) != null) {
                dateStr = getString(R.string.until, CalendarConstant.EVENT_UNTIL_DISPLAY_DATE.format(
                        CalendarUtility.parseEventUntilDate(event.getUntil())));
            }
            eventFrequencyTv.setText(frequencyStr + dateStr);
        }
        eventDescTv.setText(event.getDesc());
    }

    @Override
    protected void onResume() {
        super.onResume();
        display();
    }

    /**
     * Summary and location share the text editor and its request code; the field extra tells
     * onActivityResult which one came back.
     */
    public void editSummary(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, TextEditorActivity.class);
        intent.putExtra("field", CalendarConstant.EVENT_FIELD_SUMMARY);
        intent.putExtra("data", event.getSummary());
        startActivityForResult(intent, R.layout.activity_text_editor & 0xffff);
    }

    public void editTime(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, CalendarDateTimeEditorActivity.class);
        // Start and end go out as epoch milliseconds, or null when the stored string doesn't
        // parse, together with the all-day flag.
        intent.putExtra("stime", CalendarUtility.parseEventDateTime(event.getDtStart()) == null ? null :
                CalendarUtility.parseEventDateTime(event.getDtStart()).getTime());
        intent.putExtra("etime", CalendarUtility.parseEventDateTime(event.getDtEnd()) == null ? null :
                CalendarUtility.parseEventDateTime(event.getDtEnd()).getTime());
        intent.putExtra("allDay", event.getIsAllDay());
        startActivityForResult(intent, R.layout.activity_calendar_date_time_editor & 0xffff);
    }

    public void editLocation(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, TextEditorActivity.class);
        intent.putExtra("field", CalendarConstant.EVENT_FIELD_LOCATION);
        intent.putExtra("data", event.getLocation());
        startActivityForResult(intent, R.layout.activity_text_editor & 0xffff);
    }

    /**
     * Picker results are merged into attendees in onActivityResult rather than replacing them.
     */
    public void addAttendees(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, GroupContactPickerActivity.class);
        startActivityForResult(intent, R.layout.activity_group_contact_picker & 0xffff);
    }

    public void editAttendees(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, ContactListEditActivity.class);
        // The editor receives the current list, and its result replaces attendees entirely.
        intent.putParcelableArrayListExtra("addresses", attendees);
        startActivityForResult(intent, R.layout.activity_contact_list_edit & 0xffff);
    }

    public void editNotify(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, CalendarNotifyEditorActivity.class);
        intent.putExtra("notifyTime", event.getNotifyTime());
        intent.putExtra("notifyType", event.getNotifyType());
        startActivityForResult(intent, R.layout.activity_calendar_notify_editor & 0xffff);
    }

    public void editCategory(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, CalendarCategoryPickerActivity.class);
        intent.putExtra("category", event.getCategory());
        intent.putExtra("isShowAll", false);
        startActivityForResult(intent, R.layout.activity_calendar_category_picker & 0xffff);
    }

    public void editDesc(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, TextAreaEditorActivity.class);
        intent.putExtra("field", CalendarConstant.EVENT_FIELD_DESC);
        intent.putExtra("data", event.getDesc());
        startActivityForResult(intent, R.layout.activity_text_area_editor & 0xffff);
    }

    public void editFrequency(View view) {
        Intent intent = new Intent(CalendarEventEditActivity.this, CalendarFrequencyEditorActivity.class);
        intent.putExtra("frequency", event.getFrequency());
        // The until date goes out as epoch milliseconds, or null if it doesn't parse.
        intent.putExtra("date", CalendarUtility.parseEventUntilDate(event.getUntil()) == null ? null :
                CalendarUtility.parseEventUntilDate(event.getUntil()).getTime());
        startActivityForResult(intent, R.layout.activity_calendar_frequency_editor & 0xffff);
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Submits the form only with network, a non-empty summary and an until date no earlier than
     * the start; each failed check shows a message and returns.
     */
    public void doComplete(View view) {
        if (!Utility.haveInternet(getApplicationContext())) {
            Utility.showMessage(getApplicationContext(), R.string.no_network_service);
            return;
        }
        if (ValidationUtility.isEmpty(event.getSummary())) {
            Utility.showMessage(getApplicationContext(), getString(R.string.no_input_what, getString(R.string.summary)));
            return;
        }
        if (!ValidationUtility.isEmpty(event.getUntil())) {
            try {
                // All-day start strings are parsed with the date-only format and others with the
                // date-time format, matching how onActivityResult stores them.
                SimpleDateFormat simpleDateFormat = event.getIsAllDay() == CalendarConstant.ALL_DAY ?
                        CalendarConstant.CALENDAR_ALLDATE_FORMAT
                        : CalendarConstant.CALENDAR_DATE_FORMAT;
                // Example: an until date one day before the start fails this check, shows
                // until_date_error and submits nothing; an equal time passes.
                if (CalendarUtility.parseEventUntilDate(event.getUntil()).getTime() < simpleDateFormat.parse(event.getDtStart()).getTime()) {
                    Utility.showMessage(getApplicationContext(), R.string.until_date_error);
                    return;
                }
            } catch (ParseException e) {
                // an unparsable start date skips the until check
            }
        }
        // Rebuilds event's attendee list from attendees on every submit, so changes made through
        // the pickers reach the task.
        List<Attendee> attendeeList = new ArrayList<Attendee>();
        for (MailDisplay mail : attendees) {
            attendeeList.add(new Attendee(mail.getName(), mail.getAddress()));
        }
        event.setAttendees(attendeeList);
        // Events with a rid get a choice between one instance and all instances before submitting;
        // other events submit at once.
        if (event.getRid() != null) {
            // "1" = only this instance, "4" = all instances
            event.setMod(CalendarConstant.CALENDAR_RECURRENCE_ONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(CalendarEventEditActivity.this);
            builder.setTitle(R.string.choose_event_edit_type)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(new String[]{getString(R.string.event_edit_repeat_instance), getString(R.string.event_edit_repeat_all)},
                            (event.getMod() != null && event.getMod().equals(CalendarConstant.CALENDAR_RECURRENCE_ALL)) ? 1 : 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each tap updates mod immediately. Cancel then closes the
                                    // dialog without submitting and leaves mod at the last choice.
                                    event.setMod(which == 0 ? CalendarConstant.CALENDAR_RECURRENCE_ONE : CalendarConstant.CALENDAR_RECURRENCE_ALL);
                                }
                            })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Submits with the activity's mode field, which is add or modify.
                            submitEvent(mode);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            submitEvent(mode);
        }
    }

    /**
     * Uses the same network check and instance-or-all choice as doComplete, but always submits
     * FUNCTION_DELETE and skips the summary and until checks.
     */
    public void doDeleteEvent(View view) {
        if (!Utility.haveInternet(getApplicationContext())) {
            Utility.showMessage(getApplicationContext(), R.string.no_network_service);
            return;
        }
        if (event.getRid() != null) {
            event.setMod(CalendarConstant.CALENDAR_RECURRENCE_ONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(CalendarEventEditActivity.this);
            builder.setTitle(R.string.choose_event_delete_type)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(new String[]{getString(R.string.event_delete_repeat_instance), getString(R.string.event_delete_repeat_all)},
                            (event.getMod() != null && event.getMod().equals(CalendarConstant.CALENDAR_RECURRENCE_ALL)) ? 1 : 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    event.setMod(which == 0 ? CalendarConstant.CALENDAR_RECURRENCE_ONE : CalendarConstant.CALENDAR_RECURRENCE_ALL);
                                }
                            })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            submitEvent(Constant.FUNCTION_DELETE);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            submitEvent(Constant.FUNCTION_DELETE);
        }
    }

    /**
     * The parameter shadows the mode field, so a delete can be sent without changing the
     * activity's mode.
     */
    private void submitEvent(int mode) {
        if (calendarEventEditAsyncTask != null) {
            // Cancelling the previous task first keeps at most one task working on the shared
            // event and dialog.
            calendarEventEditAsyncTask.cancel(true);
        }
        // The task gets the shared event, the progressDialog to show and messageHandler to report
        // back to.
        calendarEventEditAsyncTask = new CalendarEventEditAsyncTask(getApplicationContext(),
                progressDialog, messageHandler, mode, event);
        calendarEventEditAsyncTask.execute();
    }

    /**
     * Created on the main thread during construction, so messages are handled there. Only a
     * successful edit-event message triggers any action; every message still reaches super.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 10 = submit result, arg1 1 = success
            if (msg.what == Constant.TASK_EDIT_EVENT && msg.arg1 == Constant.THREAD_RESULT_SUCCESS) {
                // If the service hasn't connected, reScheduleCalendarEvent is skipped.
                if (hiboxServiceConnection.getHiboxService() != null) {
                    hiboxServiceConnection.getHiboxService().reScheduleCalendarEvent();
                }
                // Id and rid are put back into the launching intent and returned as the RESULT_OK
                // data, so the caller can locate the saved event.
                getIntent().putExtra("eventId", event.getId());
                getIntent().putExtra("eventRid", event.getRid());
                setResult(RESULT_OK, getIntent());
                finish();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case R.layout.activity_text_editor & 0xffff:
                if (resultCode == RESULT_OK) {
                    // The field extra defaults to -1, so a missing field matches neither branch
                    // and changes nothing.
                    int field = data.getIntExtra("field", -1);
                    String result = data.getStringExtra("result");
                    if (field == CalendarConstant.EVENT_FIELD_SUMMARY) {
                        event.setSummary(result);
                    } else if (field == CalendarConstant.EVENT_FIELD_LOCATION) {
                        event.setLocation(result);
                    }
                }
                break;
            case R.layout.activity_text_area_editor & 0xffff:
                if (resultCode == RESULT_OK) {
                    int field = data.getIntExtra("field", -1);
                    String result = data.getStringExtra("result");
                    if (field == CalendarConstant.EVENT_FIELD_DESC) {
                        event.setDesc(result);
                    }
                }
                break;
            case R.layout.activity_contact_list_edit & 0xffff:
                if (resultCode == RESULT_OK) {
                    // Replaces the whole list with the editor's result.
                    attendees = data.getParcelableArrayListExtra("addresses");
                }
                break;
            case R.layout.activity_group_contact_picker & 0xffff:
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("type");
                    ArrayList<MailDisplay> result = data.getParcelableArrayListExtra("result");
                    // Adds only mails not already present, as judged by MailDisplay.equals. An
                    // empty or missing result returns early, so super.onActivityResult is not
                    // called in that case.
                    if (result != null && result.size() > 0) {
                        for (MailDisplay mail : result) {
                            if (!(attendees.contains(mail))) {
                                attendees.add(mail);
                            }
                        }
                    } else {
                        return;
                    }
                }
                break;
            case R.layout.activity_calendar_date_time_editor & 0xffff:
                if (resultCode == RESULT_OK) {
                    // An all-day event stores its dates alone, any other event its times.
                    event.setIsAllDay(data.getIntExtra("allDay", CalendarConstant.NOT_ALL_DAY));
                    if (event.getIsAllDay() == CalendarConstant.ALL_DAY) {
                        // A missing start falls back to the default start, and a missing end to
                        // that start plus 3600000 ms, which is one hour.
                        event.setDtStart(CalendarConstant.CALENDAR_ALLDATE_FORMAT.format(
                                new Date(data.getLongExtra("stime", CalendarUtility.getDefaultEventStime().getTimeInMillis()))));
                        event.setDtEnd(CalendarConstant.CALENDAR_ALLDATE_FORMAT.format(
                                new Date(data.getLongExtra("etime", CalendarUtility.getDefaultEventStime().getTimeInMillis() + 3600000))));
                    } else {
                        event.setDtStart(CalendarConstant.CALENDAR_DATE_FORMAT.format(
                                new Date(data.getLongExtra("stime", CalendarUtility.getDefaultEventStime().getTimeInMillis()))));
                        event.setDtEnd(CalendarConstant.CALENDAR_DATE_FORMAT.format(
                                new Date(data.getLongExtra("etime", CalendarUtility.getDefaultEventStime().getTimeInMillis() + 3600000))));
                    }
                }
                break;
            case R.layout.activity_calendar_notify_editor & 0xffff:
                if (resultCode == RESULT_OK) {
                    String notifyTime = data.getStringExtra("notifyTime");
                    String notifyType = data.getStringExtra("notifyType");
                    event.setNotifyTime(notifyTime);
                    event.setNotifyType(notifyType);
                }
                break;
            case R.layout.activity_calendar_category_picker & 0xffff:
                if (resultCode == RESULT_OK) {
                    event.setCategory(data.getStringExtra("category"));
                }
                break;
            case R.layout.activity_calendar_frequency_editor & 0xffff:
                if (resultCode == RESULT_OK) {
                    String frequency = data.getStringExtra("frequency");
                    // A missing date becomes epoch 0; CalendarFrequencyEditorActivity.doComplete
                    // always sets it.
                    Date until = new Date(data.getLongExtra("date", 0));
                    // setFrequency takes the parsed Frequency and the until Date together.
                    event.setFrequency(CalendarUtility.valueOfFrequency(frequency), until);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
