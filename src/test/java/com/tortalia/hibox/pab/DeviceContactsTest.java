/*
 * Robolectric tests for copying contacts between the phone's legacy Contacts provider and the
 * hiBox address book, in both directions. Each test starts the app, puts contacts on the gateway
 * through the Pab helpers and syncs so the local tables match the gateway. It then calls copy,
 * which drives the direction dialog and returns the toast it produced. The result is checked on
 * the gateway, in the local pab tables and on the phone, where phoneBook and values turn provider
 * rows into strings that can be compared. A repeated copy must match the existing entries instead
 * of adding new ones.
 */
package com.tortalia.hibox.pab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.dao.PabContactDao;

import host.DeviceContactsProvider;
import host.GatewayServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DeviceContactsTest {
	/**
	 * JUnit runs this after every test, including a failed one, so the next test does not inherit
	 * this test's host.
	 */
	@After
	public void down() {
		Host.down();
	}

	/** Taps Phone, chooses the direction (0 phone to hiBox, 1 hiBox to phone), OK; returns the toast. */
	private static String copy(PabMainActivity pab, int direction) throws Exception {
		// The count is taken before tapping so that answered and toastSince only react to toasts
		// from this copy; a toast from an earlier step would otherwise pass for the answer.
		int toasts = ShadowToast.shownToastCount();
		pab.doSyncDeviceContact(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// The row view, position and id are all the direction index, so 0 picks the first choice
		// and 1 the second.
		choices.performItemClick(choices.getChildAt(direction), direction, direction);
		// Confirming starts the copy; answered then waits up to 20 seconds for the screen to
		// finish or a new toast to appear.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pab.answered(pab, toasts);
		return Pab.toastSince(toasts);
	}

	/** The phone's people as name|phones|contact methods, each list as type:value entries. */
	private static List<String> phoneBook(ContentResolver resolver) {
		List<String> book = new ArrayList<String>();
		// Ordering by _id keeps people in insertion order, so the result can be compared with a
		// fixed list.
		Cursor people = resolver.query(Contacts.People.CONTENT_URI, null, null, null, "_id");
		while (people.moveToNext()) {
			String id = people.getString(people.getColumnIndex("_id"));
			book.add(people.getString(people.getColumnIndex("name")) + "|"
					+ values(resolver.query(Contacts.Phones.CONTENT_URI, null, "person=?", new String[] { id }, "_id"), "number") + "|"
					+ values(resolver.query(Contacts.ContactMethods.CONTENT_URI, null, "person=?", new String[] { id }, "_id"), "data"));
		}
		people.close();
		return book;
	}

	private static String values(Cursor cursor, String column) {
		StringBuilder values = new StringBuilder();
		while (cursor.moveToNext())
			values.append(values.length() == 0 ? "" : ",").append(cursor.getInt(cursor.getColumnIndex("type"))).append(':')
					.append(cursor.getString(cursor.getColumnIndex(column)));
		// Each cursor arrives straight from a query in phoneBook, which keeps no reference to it,
		// so it can only be closed here.
		cursor.close();
		return values.toString();
	}

	/**
	 * The phone holds Dora with a mobile number, a work email, a home address and a photo, and the
	 * gateway already holds Ann. After a phone-to-hiBox copy, Dora must appear with her mapped
	 * fields and her photo next to Ann, and a second copy must leave the count at two.
	 */
	@Test
	public void phoneContactsGoToHiboxWithTheirDetailsAndPhoto() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		Pab.contact(account, "Ann", "ann@pab.example");
		ContentResolver resolver = main.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, "Dora Device");
		Uri dora = resolver.insert(Contacts.People.CONTENT_URI, values);
		// The map is reused, so clearing it keeps Dora's name out of the phone row.
		values.clear();
		values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		values.put(Contacts.Phones.NUMBER, "0987654321");
		resolver.insert(Uri.withAppendedPath(dora, "phones"), values);
		values.clear();
		values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
		values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_WORK);
		values.put(Contacts.ContactMethods.DATA, "dora@phone.example");
		resolver.insert(Uri.withAppendedPath(dora, "contact_methods"), values);
		// There is no clear here because the postal insert sets the same three keys, overwriting
		// every value from the email insert.
		values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
		values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
		values.put(Contacts.ContactMethods.DATA, "Main Street 5");
		resolver.insert(Uri.withAppendedPath(dora, "contact_methods"), values);
		// The photo is kept so it can be compared byte for byte with the copy stored locally.
		byte[] photo = Pab.png(0xffcc3300);
		Contacts.People.setPhotoData(resolver, dora, photo);
		PabMainActivity pab = Pab.open(main);
		// Syncing first loads Ann into the local tables; Pab.sync waits until refresh_time in the
		// "pab" preferences changes.
		Pab.sync(pab);
		Pab.tab(pab, 1);

		assertEquals("Phone contacts copied to hiBox.", copy(pab, 0));
		JsonObject gateway = Pab.gatewayContact(account, "Dora Device");
		// A mobile number lands in the first phone slot, typed "mobile", while the work email
		// lands in the third email slot.
		assertEquals("0987654321", gateway.get("piPhone1").getAsString());
		assertEquals("mobile", gateway.get("piPhone1Type").getAsString());
		assertEquals("dora@phone.example", gateway.get("piEmail3").getAsString());
		assertEquals("Main Street 5", gateway.get("homePostalAddress").getAsString());
		assertNotNull(Pab.gatewayContact(account, "Ann"));
		assertEquals(2, GatewayServer.start().pab().contacts(account).size());
		String id = gateway.get("id").getAsString();
		// The local row holds Dora's only email, the work address, in its email column.
		assertEquals(Arrays.asList("Dora Device|dora@phone.example"), Pab.rows(main, "select display_name, email from pab_contact where id=?", id));
		assertArrayEquals(photo, new PabContactDao(main).getContactPhoto(id));
		// The tab is fetched again so the list is read as it stands after the copy.
		assertEquals(Arrays.asList("Ann", "Dora Device"), Pab.names(Pab.tab(pab, 1).getListView()));

		// Copying again updates Dora instead of adding her twice.
		assertEquals("Phone contacts copied to hiBox.", copy(pab, 0));
		// The count staying at two shows that Dora was matched by the second copy, not inserted
		// again.
		assertEquals(2, GatewayServer.start().pab().contacts(account).size());
	}

	@Test
	public void hiboxContactsGoToThePhoneAndComeBackWithoutDoubles() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		JsonObject ann = new JsonObject();
		ann.addProperty("displayName", "Ann");
		ann.addProperty("piPhone2", "021111111");
		ann.addProperty("piPhone2Type", "home");
		ann.addProperty("piEmail2", "ann@home.example");
		ann.addProperty("piEmail2Type", "home");
		ann.addProperty("workPostalAddress", "Office 1");
		// The gateway's answer holds the new contact under "resutls". Its id is needed to attach a
		// photo locally.
		String annId = GatewayServer.start().pab().handle(account, "POST", Arrays.asList("addPabContact"), ann.toString())
				.getAsJsonObject().getAsJsonObject("resutls").get("id").getAsString();
		Pab.contact(account, "Ben", "ben@pab.example");
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);
		byte[] photo = Pab.png(0xff0000ff);
		// The photo is saved only in the local table, so the photo on the phone can only come from
		// there.
		new PabContactDao(main).saveContactPhoto(annId, photo);

		assertEquals("hiBox contacts copied to the phone.", copy(pab, 1));
		ContentResolver resolver = main.getContentResolver();
		// Ann's home phone and home email become type 1 and her work address type 2; Ben's master
		// email becomes type 3, and he has no phones.
		assertEquals(Arrays.asList("Ann|1:021111111|1:ann@home.example,2:Office 1", "Ben||3:ben@pab.example"),
				phoneBook(resolver));
		// Ann's _id is looked up by name to build the person URI that the photo stream is read
		// from.
		Cursor people = resolver.query(Contacts.People.CONTENT_URI, null, "name=?", new String[] { "Ann" }, null);
		people.moveToNext();
		Uri annOnPhone = Uri.withAppendedPath(Contacts.People.CONTENT_URI, people.getString(people.getColumnIndex("_id")));
		people.close();
		assertArrayEquals(photo, org.apache.commons.io.IOUtils.toByteArray(Contacts.People.openContactPhotoInputStream(resolver, annOnPhone)));

		// Back from the phone: the same two contacts, not two more; then to the phone again: still
		// two people.
		assertEquals("Phone contacts copied to hiBox.", copy(pab, 0));
		// Ben's email staying in piEmail1 shows that the round trip kept his slot.
		assertEquals(2, GatewayServer.start().pab().contacts(account).size());
		assertEquals("ben@pab.example", Pab.gatewayContact(account, "Ben").get("piEmail1").getAsString());
		assertEquals("hiBox contacts copied to the phone.", copy(pab, 1));
		// Two people after a second hiBox-to-phone copy shows that the existing phone entries were
		// matched.
		assertEquals(2, phoneBook(resolver).size());
		// This is checked last, after every cursor the test opened has been closed.
		assertEquals(Collections.emptySet(), DeviceContactsProvider.OPEN);
	}
}
