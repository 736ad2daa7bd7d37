/*
 * Shows one month as a grid of six rows by seven days, marks today and the days that have events,
 * and opens other calendar screens from buttons and taps. At creation, events are read from the
 * local DAO into the shared CalendarManager, and a background task may then fetch more. display()
 * rebuilds the whole grid from CalendarManager's events, filtered by the chosen category. It runs
 * on each resume, on month navigation, and when the handler gets a successful load message. The
 * field calendar holds the shown month and is the only state that navigation changes; a category
 * picked in the picker screen is stored in onActivityResult and drawn in the following onResume.
 */
package com.tortalia.hibox.activity.calendar;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tortalia.calendar.facade.CalendarFacade;
import com.tortalia.calendar.facade.impl.CalendarFacadeImpl;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.async.CalendarEventReaderAsyncTask;
import com.tortalia.hibox.dao.CalendarEventDao;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.CalendarManager;
import com.tortalia.model.calendar.CalendarEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends AppCompatActivity {

    private final String TAG = "CalendarActivity";
    /**
     * Holds the first day of the shown month at 00:00:00.000; the navigation methods change only
     * its year and month, so its day stays 1.
     */
    private Calendar calendar;
    private TextView yearMonthTv;

    private CalendarEventReaderAsyncTask calendarEventReaderAsyncTask;
    private CalendarEventDao calendarEventDao;
    private ProgressDialog progressDialog;
    private TableLayout calendarTable;
    private CalendarConstant.Category category;
    private CalendarManager calendarManager;
    private CalendarFacade calendarFacade = new CalendarFacadeImpl();
    /**
     * Event lists keyed by date string, rebuilt at the start of each display() and read by
     * isContainsData() for every cell.
     */
    private Map<String, List<CalendarEvent>> eventDateListMap;

    // Redraw when the event reader task reports back
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Other message codes and failed loads leave the grid as it is; on success display()
            // re-reads the events from CalendarManager.
            if (msg.what == Constant.TASK_LOAD_EVENT && msg.arg1 == Constant.THREAD_RESULT_SUCCESS){
                display();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Date beginDate = new Date();
        // initView creates progressDialog, which onDestroy and loadServerEvent use without a null
        // check.
        initView();
        Date date = new Date();
        Log.d(TAG,"---initView cost="+(date.getTime()-beginDate.getTime()));
        initData();
        Log.d(TAG,"---initData cost="+(new Date().getTime()-date.getTime()));
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        Log.d(TAG,calendar.getTime()+"=="+calendar.get(Calendar.YEAR)+"/"+calendar.get(Calendar.MONTH)+"/"+
                calendar.get(Calendar.DATE)+"/"+calendar.get(Calendar.DAY_OF_WEEK));
        Log.d(TAG,calendar.getActualMaximum(Calendar.DATE)+"--"+
                calendar.get(Calendar.DAY_OF_WEEK));
        Date date = new Date();
        Date date2 = new Date();
        Log.d(TAG,"~~~convertListToMap cost="+(date2.getTime()-date.getTime()));
        // Redrawing on each resume applies a category returned to onActivityResult, which Android
        // calls before onResume.
        display();
        Log.d(TAG,"~~~convertListToMap cost="+(new Date().getTime()-date2.getTime()));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A load still running reports to no dead screen, and its dialog leaves with the window.
        if (calendarEventReaderAsyncTask != null) {
            calendarEventReaderAsyncTask.cancel(true);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {
        progressDialog = new ProgressDialog(this);
        yearMonthTv = (TextView) findViewById(R.id.year_month);
        calendarTable = (TableLayout) findViewById(R.id.calendar_table);
    }

    private void initData() {
        calendarEventDao = new CalendarEventDao(getApplicationContext());
        calendarManager = CalendarManager.getInstance();
        category = CalendarConstant.Category.All;
        calendar = Calendar.getInstance();
        // Day 1 at midnight means the month steps in preMonth and nextMonth never clamp a day such
        // as the 31st into a shorter month.
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = new Date();
        // Fills CalendarManager synchronously, so the first display() in onResume already shows
        // stored events; the server load starts only when there is a connection.
        loadLocalEvent();
        Date date1 = new Date();
        Log.d(TAG,"===loadLocalEvent cost="+(date1.getTime()-date.getTime()));
        if (Utility.haveInternet(getApplicationContext())){
            loadServerEvent(false);
        }
        Log.d(TAG,"===loadServerEvent cost="+(new Date().getTime()-date1.getTime()));
    }

    @SuppressLint("StringFormatMatches")
    private void display() {
            // Calendar.MONTH is zero-based, hence the +1 for the label.
            yearMonthTv.setText(getString(R.string.year_month,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1));
            Calendar todayCalendar = Calendar.getInstance();
            int todayYear = todayCalendar.get(Calendar.YEAR);
            int todayMonth = todayCalendar.get(Calendar.MONTH);
            int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
            // Must be assigned before the cell loop, since isContainsData() reads it for each
            // cell.
            eventDateListMap = calendarFacade.convertListToMap(calendarManager.getEvents(), category);

            // Start the grid on the Sunday on or before the shown day
            Calendar dayCalendar = Calendar.getInstance();
            // set(y, m, d) keeps the time of day from getInstance(), so cell tags carry the
            // current clock time rather than midnight.
            dayCalendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+6)%7 is the number of days back
            // to Sunday; if the 1st is a Wednesday (4), (4+6)%7=3 and the grid starts three days
            // earlier, and a Sunday (1) gives 0.
            dayCalendar.add(Calendar.DATE,((calendar.get(Calendar.DAY_OF_WEEK)+6)%7)*-1);
            calendarTable.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.weight = 1.0f;
            // 42 cells always cover a month, since at most 6 leading days plus 31 days is 37; the
            // leftover cells show days of the next month.
            for (int row = 0; row < 6; row++) {
                TableRow tableRow = new TableRow(getApplicationContext());
                for (int col = 0; col < 7; col++) {
                    LinearLayout dayCell = (LinearLayout) inflater.inflate(R.layout.calendar_item, null);
                    dayCell.setLayoutParams(layoutParams);
                    TextView dayLabel = (TextView) dayCell.findViewById(R.id.calendar_day_label);
                    dayLabel.setText(dayCalendar.get(Calendar.DATE)+"");

                    ImageView iconImageView = (ImageView) dayCell.findViewById(R.id.calendar_event_icon);
                    iconImageView.setVisibility(isContainsData(dayCalendar.getTimeInMillis()) ? View.VISIBLE : View.GONE);
                    // Days of the neighbouring months are greyed and made unfocusable, but they
                    // still get the touch listener below, so tapping one opens that day's list
                    // too.
                    if (dayCalendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                        dayCell.setFocusable(false);
                        dayCell.setFocusableInTouchMode(false);
                        dayLabel.setTextColor(0xffd1d1d1);
                    }else if (dayCalendar.get(Calendar.YEAR) == todayYear && dayCalendar.get(Calendar.MONTH) == todayMonth
                            && dayCalendar.get(Calendar.DATE) == todayDay){
                        dayCell.setBackgroundResource(R.drawable.today_rectangle);
                        TextView topLabel = (TextView) dayCell.findViewById(R.id.calendar_top_label);
                        topLabel.setVisibility(View.VISIBLE);
                    }
                    // The tag freezes this cell's millis because dayCalendar keeps advancing, and
                    // the listener reads the tag rather than the loop variable.
                    dayCell.setTag(dayCalendar.getTimeInMillis());
                    dayCell.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Calendar d = Calendar.getInstance();
                            d.setTimeInMillis((Long) v.getTag());
                            // The day list opens when the finger lifts; returning false leaves the
                            // touch unconsumed for the view's own handling.
                            if (event.getAction()==MotionEvent.ACTION_UP) {
                                Intent intent =  new Intent(CalendarActivity.this, CalendarDayEventListActivity.class);
                                intent.putExtra("category",category.toString());
                                intent.putExtra("day",d.getTimeInMillis());
                                startActivity(intent);
                            }
                            return false;
                        }
                    });
                    dayCalendar.add(Calendar.DATE, 1);
                    tableRow.addView(dayCell);
                }
                calendarTable.addView(tableRow);
            }
        }

    private void loadLocalEvent(){
        Date beginDate = new Date();
        // Replaces the manager's events with everything the DAO returns.
        calendarManager.setEvents(calendarEventDao.getAllEvents());
        Date date = new Date();
        Log.d(TAG,"!!!calendarEventDao.get cost"+(date.getTime()-beginDate.getTime()));
        Log.d(TAG,"!!!convertListToMap cost"+(new Date().getTime()-date.getTime()));
    }


    private void loadServerEvent(boolean fromUserAction){
        // Any earlier load is cancelled before a new one starts.
        if (calendarEventReaderAsyncTask != null){
            calendarEventReaderAsyncTask.cancel(true);
        }
        // The dialog is passed only for user-started loads (month navigation); the start-up load
        // gets null.
        calendarEventReaderAsyncTask = new CalendarEventReaderAsyncTask(getApplicationContext(),fromUserAction?progressDialog:null,messageHandler,calendar);
        calendarEventReaderAsyncTask.execute();
    }

    public void goBack(View view){
        finish();
    }

    public void goCategory(View view){
        Intent intent = new Intent(CalendarActivity.this,CalendarCategoryPickerActivity.class);
        intent.putExtra("category",category.toString());
        intent.putExtra("isShowAll",true);
        // The request code is masked to the low 16 bits, which FragmentActivity requires of
        // startActivityForResult; onActivityResult compares against the same mask.
        startActivityForResult(intent, R.layout.calendar_category_picker_view & 0xffff);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==(R.layout.calendar_category_picker_view & 0xffff) && resultCode == RESULT_OK){
            String c = data.getStringExtra("category");
            // Only the category is stored here; the grid is redrawn with it in the following
            // onResume.
            category = CalendarUtility.valueOfCategory(c);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void preMonth(View view) {
            // The grid redraws at once from the cached events and again when the server load
            // reports success.
            calendar.add(Calendar.MONTH, -1);
            loadServerEvent(true);
            display();
    }

    public void nextMonth(View view) {
        calendar.add(Calendar.MONTH,1);
        loadServerEvent(true);
        display();
    }

    private boolean isContainsData(long dayMillis){
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(dayMillis);
        // Looks up the cell's day in eventDateListMap by the key string that EVENT_DATE_KEY_FORMAT
        // gives for that day.
        return eventDateListMap.containsKey(CalendarConstant.EVENT_DATE_KEY_FORMAT.format(d.getTime()));
    }


    /**
     * Moves to the current month without starting a server load; the day stays 1 and the grid uses
     * the events already in CalendarManager.
     */
    public void gotoToday(View view) {
        Calendar today = Calendar.getInstance();
        calendar.set(Calendar.YEAR,today.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH,today.get(Calendar.MONTH));
        display();
    }

    public void addEvent(View view) {
        Intent intent = new Intent(this,CalendarEventEditActivity.class);
        intent.putExtra("mode",Constant.FUNCTION_ADD);
        // This request code is not matched in onActivityResult; the grid is redrawn by the next
        // onResume anyway.
        startActivityForResult(intent, R.layout.calendar_event_edit_view & 0xffff);
    }

    public void showEventList(View view) {
        Intent intent =  new Intent(CalendarActivity.this, CalendarAllEventListActivity.class);
        intent.putExtra("category",category.toString());
        // Passes the first-day millis of the shown month, which CalendarAllEventListActivity reads
        // as its month.
        intent.putExtra("calendar",calendar.getTimeInMillis());
        startActivity(intent);
    }
}
