/*
 * Covers adding an event with every field editor, the edit screen's refusals of bad input, and
 * editing one instance versus a whole series. Each editor is opened from the edit screen, filled,
 * completed and popped with Host.back before the next one opens. After saving, the tests compare
 * the gateway's stored event, the local event table, the reminder table and the month grid.
 * openEdit, choose and submitted are package-visible, so CalendarDeleteTest uses them too.
 */
package com.tortalia.hibox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.ContactPickerActivity;
import com.tortalia.hibox.activity.GroupContactPickerActivity;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.calendar.CalendarCategoryPickerActivity;
import com.tortalia.hibox.activity.calendar.CalendarDateTimeEditorActivity;
import com.tortalia.hibox.activity.calendar.CalendarDayEventListActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventDetailActivity;
import com.tortalia.hibox.activity.calendar.CalendarEventEditActivity;
import com.tortalia.hibox.activity.calendar.CalendarFrequencyEditorActivity;
import com.tortalia.hibox.activity.calendar.CalendarNotifyEditorActivity;
import com.tortalia.hibox.activity.calendar.TextAreaEditorActivity;
import com.tortalia.hibox.activity.calendar.TextEditorActivity;
import com.tortalia.hibox.dao.CalendarEventNotifyDao;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.model.calendar.CalendarEvent;
import com.tortalia.model.calendar.CalendarEventNotify;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;

import host.CalendarGateway;
import host.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Add an event with every field editor, the refusals, and edits of one instance or all of a series. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEditTest {
	/** A phone east of UTC: its day starts on the gateway's day before. */
	@BeforeClass
	public static void zone() {
		// Asia/Taipei is UTC+8, so a local 07:00 falls on the previous UTC day. Cal.FORMAT keeps
		// its own UTC zone, which means the gateway texts the asserts build stay in UTC while
		// Calendar.getInstance works in Taipei time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
	}

	@After
	public void down() {
		Host.down();
	}

	@Test
	public void addAnEventWithEveryEditorStoresItOnTheGatewayAndLocally() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		Contact ann = new Contact();
		ann.setId("c1");
		ann.setDisplayName("Ann Lee");
		ann.setEmails(Arrays.asList(new Email("work", "ann@mail.example")));
		// Putting Ann in the local address book gives the contact picker a row at position 0 to
		// select below.
		new PabContactDao(main).saveContact(ann);
		CalendarActivity calendar = Cal.open(main);
		calendar.addEvent(null);
		CalendarEventEditActivity edit = (CalendarEventEditActivity) Host.top();

		// Each field is set through its own onClick method name and the matching text editor
		// screen, as the text helper does.
		text(edit, "editSummary", "Design review");
		text(edit, "editLocation", "Room 7");
		text(edit, "editDesc", "Agenda: screens");
		Calendar start = Cal.day(20, 14, 0);
		Calendar end = Cal.day(20, 15, 30);
		// pick sets the time that has focus, starting with the start time. Tapping the end-time
		// row moves focus to the end before the second pick.
		edit.editTime(null);
		CalendarDateTimeEditorActivity time = (CalendarDateTimeEditorActivity) Host.top();
		pick(time, start);
		Cal.tap(time.findViewById(R.id.event_etime_layout));
		pick(time, end);
		time.doComplete(null);
		assertTrue(Host.back() == edit);
		edit.editNotify(null);
		CalendarNotifyEditorActivity notify = (CalendarNotifyEditorActivity) Host.top();
		((RadioButton) notify.findViewById(R.id.notify_time_min15)).setChecked(true);
		((RadioButton) notify.findViewById(R.id.notify_type_ring)).setChecked(true);
		notify.doComplete(null);
		Host.back();
		edit.editCategory(null);
		CalendarCategoryPickerActivity category = (CalendarCategoryPickerActivity) Host.top();
		ListView categories = (ListView) category.findViewById(R.id.category_list);
		// The picker offers 19 categories. Position 8 is the one the screen later shows as
		// "Personal".
		assertEquals(19, categories.getAdapter().getCount());
		categories.performItemClick(null, 8, 8);
		category.doComplete(null);
		Host.back();
		// The repeat ends with the last second of the picked day.
		Calendar until = Cal.day(20, 23, 59);
		until.set(Calendar.SECOND, 59);
		until.add(Calendar.DATE, 14);
		edit.editFrequency(null);
		CalendarFrequencyEditorActivity frequency = (CalendarFrequencyEditorActivity) Host.top();
		((RadioButton) frequency.findViewById(R.id.frequency_weekly)).setChecked(true);
		((DatePicker) frequency.findViewById(R.id.date_picker)).updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DATE));
		frequency.doComplete(null);
		Host.back();
		edit.addAttendees(null);
		GroupContactPickerActivity picker = (GroupContactPickerActivity) Host.top();
		// Tab 1 hosts the contact picker as a child activity. Clicking its row 0 adds Ann, and
		// Host.idle lets the resulting work run before the picker is left.
		picker.getTabHost().setCurrentTab(1);
		ContactPickerActivity contacts = (ContactPickerActivity) picker.getLocalActivityManager().getCurrentActivity();
		contacts.getListView().performItemClick(null, 0, 0);
		Host.idle();
		Host.back();
		edit.editAttendees(null);
		ContactListEditActivity list = (ContactListEditActivity) Host.top();
		((EditText) list.findViewById(R.id.new_address)).setText("Bob<bob@mail.example>");
		list.doComplete(null);
		Host.back();

		List<String> texts = Host.screen(edit);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Design review", "Room 7", "Agenda: screens", "Ann Lee,Bob", "Personal",
				CalendarConstant.EVENT_DAY_DETAIL.format(start.getTime()), CalendarConstant.EVENT_DAY_DETAIL.format(end.getTime()),
				Host.app().getString(R.string.notify_time_min15) + Host.app().getString(R.string.notify_by, Host.app().getString(R.string.notify_type_ring)),
				Host.app().getString(R.string.frequency_weekly) + Host.app().getString(R.string.until, CalendarConstant.EVENT_UNTIL_DISPLAY_DATE.format(until.getTime())))));
		submit(edit);

		// The gateway holds one stored event for the series, not one per instance. Its times are
		// UTC text, so the Taipei 14:00 start is compared as Cal.text(start).
		List<JsonObject> stored = CalendarGateway.INSTANCE.events(account);
		assertEquals(1, stored.size());
		JsonObject event = stored.get(0);
		assertEquals("Design review|Room 7|Agenda: screens|Personal|WEEKLY|Minute15|Ring|" + Cal.text(start) + "|" + Cal.text(end) + "|" + Cal.text(until),
				join(event, "summary", "location", "desc", "category", "frequency", "notifyTime", "notifyType", "dtStart", "dtEnd", "until"));
		JsonArray attendees = event.getAsJsonArray("attendees");
		assertEquals("ann@mail.example", attendees.get(0).getAsJsonObject().get("mail").getAsString());
		assertEquals("bob@mail.example", attendees.get(1).getAsJsonObject().get("mail").getAsString());
		List<CalendarEvent> local = Cal.stored();
		// The 3 weekly instances are kept as separate local rows that all carry the series id.
		assertEquals(3, local.size());
		for (CalendarEvent instance : local)
			assertEquals(event.get("id").getAsString(), instance.getId());
		CalendarEventNotify reminder = new CalendarEventNotifyDao(main).getEventNotify(event.get("id").getAsString());
		assertEquals("Minute15|Ring", reminder.getNotifyTime() + "|" + reminder.getNotifyType());
		assertTrue(Host.top() == calendar);
		// After saving, the edit and its editors are gone, the grid is on top, and the start day's
		// cell shows the event icon.
		assertTrue(Cal.marked(Cal.cell(calendar, start)));
	}

	@Test
	public void anEmptySummaryAnEndBeforeTheStartAndARepeatEndBeforeTheStartAreRefused() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		Cal.open(main).addEvent(null);
		CalendarEventEditActivity edit = (CalendarEventEditActivity) Host.top();
		// Completing with no summary only shows a toast; nothing is sent to the gateway.
		edit.doComplete(null);
		assertEquals(Host.app().getString(R.string.no_input_what, Host.app().getString(R.string.summary)), ShadowToast.getTextOfLatestToast());
		text(edit, "editSummary", "Review");

		edit.editTime(null);
		CalendarDateTimeEditorActivity time = (CalendarDateTimeEditorActivity) Host.top();
		// This switches to the end time and moves its date to yesterday, before the start. The
		// editor refuses with a toast and stays open.
		Cal.tap(time.findViewById(R.id.event_etime_layout));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		((DatePicker) time.findViewById(R.id.date_picker)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
		time.doComplete(null);
		assertEquals(Host.app().getString(R.string.datetime_range_error), ShadowToast.getTextOfLatestToast());
		assertFalse(time.isFinishing());
		// goBack leaves the editor without keeping the bad end time.
		time.goBack(null);
		Host.back();

		edit.editFrequency(null);
		CalendarFrequencyEditorActivity frequency = (CalendarFrequencyEditorActivity) Host.top();
		((RadioButton) frequency.findViewById(R.id.frequency_daily)).setChecked(true);
		((DatePicker) frequency.findViewById(R.id.date_picker)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
		frequency.doComplete(null);
		Host.back();
		edit.doComplete(null);
		assertEquals(Host.app().getString(R.string.until_date_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, CalendarGateway.INSTANCE.events(account).size());

		edit.editFrequency(null);
		frequency = (CalendarFrequencyEditorActivity) Host.top();
		((RadioButton) frequency.findViewById(R.id.frequency_norepeat)).setChecked(true);
		frequency.doComplete(null);
		Host.back();
		edit.editTime(null);
		time = (CalendarDateTimeEditorActivity) Host.top();
		time.findViewById(R.id.all_day).performClick();
		time.doComplete(null);
		Host.back();
		submit(edit);
		JsonObject event = CalendarGateway.INSTANCE.events(account).get(0);
		assertEquals("Review", event.get("summary").getAsString());
		// An all-day event is sent with only today's date in the all-day format and an isAllDay
		// flag of 1.
		assertEquals(CalendarConstant.CALENDAR_ALLDATE_FORMAT.format(new java.util.Date()) + "|1", join(event, "dtStart", "isAllDay"));
		assertFalse(event.has("frequency") || event.has("until"));
		assertEquals(1, Cal.stored().size());
		// The only local row of a non-repeating event has no rid.
		assertNull(Cal.stored().get(0).getRid());
	}

	@Test
	public void editingOneInstanceChangesOnlyItAndEditingAllChangesTheSeries() throws Exception {
		MainActivity main = Cal.started();
		String account = Cal.account();
		JsonObject yoga = Cal.event("Yoga", Cal.day(1, 7, 0), 60, "Personal");
		yoga.addProperty("frequency", "WEEKLY");
		yoga.addProperty("until", Cal.text(Cal.day(28, 23, 59)));
		Cal.seed(account, yoga);
		CalendarActivity calendar = Cal.open(main);
		// The weekly series yields 4 local rows, one for each of days 1, 8, 15 and 22.
		assertEquals(4, Cal.stored().size());

		CalendarEventEditActivity edit = openEdit(calendar, Cal.day(8, 0, 0));
		// Text 1 of the screen is the edit title, which confirms the screen opened for an existing
		// event rather than a new one.
		assertEquals(Host.app().getString(R.string.edit_event), Host.screen(edit).get(1));
		text(edit, "editLocation", "Studio B");
		edit.doComplete(null);
		choose(0);
		submitted(edit);
		assertTrue(Host.screen(Host.top()).contains("Studio B"));
		// Only the second instance (day 8) gains the location. The gateway list turns a missing
		// location into the string "null", while the local list keeps real nulls.
		assertEquals(Arrays.asList("null", "Studio B", "null", "null"), locations(Cal.instances(account)));
		assertEquals(Arrays.asList(null, "Studio B", null, null), locations(Cal.stored()));
		// These two steps close the detail screen and the day list, so the next openEdit starts
		// from the grid.
		Host.back();
		Host.back();

		edit = openEdit(calendar, Cal.day(15, 0, 0));
		text(edit, "editSummary", "Yoga class");
		edit.doComplete(null);
		// Item 1 applies the new summary to all instances, so the count stays 4 and every instance
		// is renamed.
		choose(1);
		submitted(edit);
		JsonArray instances = Cal.instances(account);
		assertEquals(4, instances.size());
		for (int i = 0; i < 4; i++)
			assertEquals("Yoga class", instances.get(i).getAsJsonObject().get("summary").getAsString());
		assertEquals(4, Cal.stored().size());
		for (CalendarEvent instance : Cal.stored())
			assertEquals("Yoga class", instance.getSummary());
	}

	/** From the month grid: the day, its first event, its detail, then Edit. */
	static CalendarEventEditActivity openEdit(CalendarActivity calendar, Calendar day) throws Exception {
		// On a day with several events, position 0 of the day list is the event that gets edited.
		Cal.tap(Cal.cell(calendar, day));
		CalendarDayEventListActivity list = (CalendarDayEventListActivity) Host.top();
		list.getListView().performItemClick(null, 0, 0);
		CalendarEventDetailActivity detail = (CalendarEventDetailActivity) Host.top();
		detail.editEvent(null);
		return (CalendarEventEditActivity) Host.top();
	}

	/** Picks the item of the open "this event or all" dialog and confirms. */
	static void choose(int item) {
		// Works on the most recently shown AlertDialog. clickOnItem only selects the item, and the
		// positive button confirms it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void submit(CalendarEventEditActivity edit) throws Exception {
		edit.doComplete(null);
		submitted(edit);
	}

	/** Waits until the edit screen closes after the gateway's answer. */
	static void submitted(final Activity edit) throws Exception {
		// The edit screen finishes only after the gateway answers. The loop gives up at the 20000
		// limit passed to Host.waitFor, and the back step then pops the finished screen.
		Host.waitFor("gateway answer", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		}, 20000);
		Host.back();
	}

	/** Opens the text editor through the named onClick method and completes it with the text. */
	private static void text(CalendarEventEditActivity edit, String method, String text) throws Exception {
		// The named method must be a public method of the edit screen taking one View, and it is
		// called with a null view. Summary and location open the single-line editor, while the
		// description may open the text-area one, so both kinds are handled.
		CalendarEventEditActivity.class.getMethod(method, android.view.View.class).invoke(edit, (Object) null);
		Activity editor = Host.top();
		if (editor instanceof TextAreaEditorActivity) {
			((EditText) editor.findViewById(R.id.text_area)).setText(text);
			((TextAreaEditorActivity) editor).doComplete(null);
		} else {
			((EditText) editor.findViewById(R.id.text_field)).setText(text);
			((TextEditorActivity) editor).doComplete(null);
		}
		// Host.back must return the very edit screen the editor was opened from.
		assertTrue(Host.back() == edit);
	}

	/** Sets the focused time of the date/time editor with its pickers. */
	private static void pick(CalendarDateTimeEditorActivity editor, Calendar time) {
		((DatePicker) editor.findViewById(R.id.date_picker)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE));
		// The date is set first, then setTime is invoked before the hour and minute go into the
		// time picker.
		editor.setTime(null);
		TimePicker picker = (TimePicker) editor.findViewById(R.id.time_picker);
		picker.setHour(time.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(time.get(Calendar.MINUTE));
	}

	/**
	 * Joins the values of the keys with "|" and no leading separator. Every key must be present,
	 * since a missing one makes event.get return null.
	 */
	private static String join(JsonObject event, String... keys) {
		StringBuilder joined = new StringBuilder();
		for (String key : keys)
			joined.append(joined.length() > 0 ? "|" : "").append(event.get(key).getAsString());
		return joined.toString();
	}

	private static List<String> locations(JsonArray instances) {
		List<String> list = new java.util.ArrayList<String>();
		for (int i = 0; i < instances.size(); i++)
			list.add(String.valueOf(instances.get(i).getAsJsonObject().get("location") == null ? null : instances.get(i).getAsJsonObject().get("location").getAsString()));
		return list;
	}

	/**
	 * The local rows keep a missing location as a real null.
	 */
	private static List<String> locations(List<CalendarEvent> events) {
		List<String> list = new java.util.ArrayList<String>();
		for (CalendarEvent event : events)
			list.add(event.getLocation());
		return list;
	}
}
