package com.tortalia.hibox.pab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.DatabaseManager;

import host.GatewayServer;
import host.Host;

import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: the address book screens driven like a user, the gateway's book and the local tables. */
final class Pab {
	private Pab() {
	}

	/** The logged-in account shown on the main screen. */
	static String account(MainActivity main) {
		return ((TextView) main.findViewById(R.id.main_account_data)).getText().toString();
	}

	/** Adds a contact to the account's book on the gateway; returns its id. */
	static String contact(String account, String name, String email, String... groupIds) {
		JsonObject contact = new JsonObject();
		contact.addProperty("displayName", name);
		if (email != null) {
			contact.addProperty("piEmail1", email);
			contact.addProperty("piEmail1Type", "master");
		}
		JsonArray groups = new JsonArray();
		for (String groupId : groupIds)
			groups.add(groupId);
		contact.add("memberOfPIGroups", groups);
		return call(account, "POST", contact.toString(), "addPabContact").getAsJsonObject().get("id").getAsString();
	}

	/** Adds a group to the account's book on the gateway; returns its id. */
	static String group(String account, String name, String... contactIds) {
		String ids = contactIds.length == 0 ? "null" : String.join(",", contactIds);
		return call(account, "GET", "", "addGroup", name, ids).getAsJsonObject().get("id").getAsString();
	}

	private static JsonElement call(String account, String method, String body, String... path) {
		return GatewayServer.start().pab().handle(account, method, Arrays.asList(path), body).getAsJsonObject().get("resutls");
	}

	/** The gateway's contact with the display name, or null. */
	static JsonObject gatewayContact(String account, String name) {
		for (JsonObject contact : GatewayServer.start().pab().contacts(account))
			if (contact.has("displayName") && contact.get("displayName").getAsString().equals(name))
				return contact;
		return null;
	}

	/** The gateway's group with the name, or null. */
	static JsonObject gatewayGroup(String account, String name) {
		for (JsonObject group : GatewayServer.start().pab().groups(account))
			if (group.get("commonName").getAsString().equals(name))
				return group;
		return null;
	}

	/** The rows of a query on the app's database, each row's columns joined by "|". */
	static List<String> rows(Context context, String sql, String... args) {
		Cursor cursor = DatabaseManager.getInstance(context).getReadableDatabase().rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.append(i == 0 ? "" : "|").append(cursor.getString(i));
			rows.add(row.toString());
		}
		cursor.close();
		return rows;
	}

	/** Runs a statement on the app's database. */
	static void exec(Context context, String sql, Object... args) {
		DatabaseManager.getInstance(context).getWritableDatabase().execSQL(sql, args);
	}

	/** A PNG image of 80 x 80 pixels in one colour. */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Main screen → address book. */
	static PabMainActivity open(MainActivity main) throws Exception {
		main.clickPabBtn(null);
		return (PabMainActivity) Host.top();
	}

	/** Shows the tab (0 groups, 1 contacts) and returns its activity. */
	static ListActivity tab(PabMainActivity pab, int index) {
		pab.getTabHost().setCurrentTab(index);
		Host.idle();
		return (ListActivity) pab.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps Sync and waits until the sync has ended (its handler has run). */
	static void sync(final PabMainActivity pab) throws Exception {
		final long before = refreshTime(pab);
		pab.doSync(null);
		Host.waitFor("address book sync", new Callable<Boolean>() {
			public Boolean call() {
				return refreshTime(pab) != before;
			}
		}, 30000);
	}

	/** Taps Sync and waits until the sync has ended with its notice saying it failed; returns the notice. */
	static String failedSync(PabMainActivity pab) throws Exception {
		final Context context = pab;
		pab.doSync(null);
		Host.waitFor("failed address book sync", new Callable<Boolean>() {
			public Boolean call() {
				return notice(context).endsWith("failed") && !Constant.isRefreshingPAB();
			}
		}, 30000);
		Thread.sleep(200);
		Host.idle();
		return notice(context);
	}

	/** The text of the address book's sync notification (id 3), "" when there is none. */
	static String notice(Context context) {
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(3);
		if (notification == null)
			return "";
		View view = notification.contentView.apply(context, new FrameLayout(context));
		return ((TextView) view.findViewById(R.id.message)).getText().toString();
	}

	static long refreshTime(Context context) {
		return context.getSharedPreferences("pab", Context.MODE_PRIVATE).getLong("refresh_time", -1);
	}

	/** Types the word in the screen's search box and taps Search. */
	static void search(ListActivity list, String word) throws Exception {
		((EditText) list.findViewById(R.id.search_word)).setText(word);
		list.getClass().getMethod("doSearch", View.class).invoke(list, (View) null);
		Host.idle();
	}

	/** The names (or group names) the list's adapter holds, in order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof com.tortalia.model.pab.Group ? ((com.tortalia.model.pab.Group) item).getName()
					: ((com.tortalia.model.pab.Contact) item).getDisplayName());
		}
		return names;
	}

	/** Long-presses the row at the position. */
	static void longPress(ListView list, int position) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, App.row(list, position), position, position);
		Host.idle();
	}

	/** The text of the latest toast, or null when none was shown since the count given. */
	static String toastSince(int count) {
		return ShadowToast.shownToastCount() > count ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** Waits until the activity has finished or a toast has been shown since the count given. */
	static void answered(final Activity activity, final int toasts) throws Exception {
		Host.waitFor("answer of " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing() || ShadowToast.shownToastCount() > toasts;
			}
		}, 20000);
	}

	/** All visible texts of the screen, joined by "|". */
	static String texts(Activity activity) throws Exception {
		return String.join("|", Host.screen(activity));
	}
}
