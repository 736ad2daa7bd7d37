/*
 * Tests adding, editing and deleting an address-book contact through the edit screen, then checks
 * the result on the gateway test server and in the local tables. Helpers type into fields, pick a
 * group through the picker screen, and tap Done while counting toasts, so the gateway's answer can
 * be awaited and any new toast returned. The second test covers the form checks, a picture file
 * that cannot be decoded, and a refused gateway call, which must leave the form open and nothing
 * stored.
 */
package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.pab.PabContactEditActivity;
import com.tortalia.hibox.activity.pab.PabContactGroupActivity;
import com.tortalia.hibox.activity.pab.PabGroupPickerActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.activity.pab.PhotoPickerActivity;

import host.GatewayServer;
import host.Host;
import host.MediaStoreProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
	@After
	public void down() {
		Host.down();
	}

	private static void type(PabContactEditActivity edit, int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	/** Opens the group picker, taps the group with the name and confirms. */
	private static void pickGroup(PabContactEditActivity edit, String name) throws Exception {
		edit.selectGroups(null);
		PabGroupPickerActivity picker = (PabGroupPickerActivity) Host.top();
		// The row index is looked up by name, so the tap does not depend on the picker's order.
		App.click(picker.getListView(), Pab.names(picker.getListView()).indexOf(name));
		picker.doComplete(null);
		Host.back();
	}

	/** Taps Done and waits for the gateway's answer; returns the toast shown, if any. */
	private static String complete(PabContactEditActivity edit) throws Exception {
		// The toast count taken before Done lets the helper tell this save's toast from earlier
		// ones. Null means none was shown.
		int toasts = ShadowToast.shownToastCount();
		edit.doComplete(null);
		Pab.answered(edit, toasts);
		return Pab.toastSince(toasts);
	}

	@Test
	public void aContactIsAddedEditedAndDeletedWithItsGroupsAndPhoto() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String friends = Pab.group(account, "Friends");
		String work = Pab.group(account, "Work");
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);
		ListActivity contacts = Pab.tab(pab, 1);
		// A PNG written to the media store's image folder is what the photo picker lists.
		File photo = new File(MediaStoreProvider.images(), "nina.png");
		FileUtils.writeByteArrayToFile(photo, Pab.png(0xff00aa00));

		pab.add(null);
		PabContactEditActivity edit = (PabContactEditActivity) Host.top();
		type(edit, R.id.display_name, "Nina New");
		type(edit, R.id.mobile_phone, "0912345678");
		type(edit, R.id.master_email, "nina@pab.example");
		type(edit, R.id.nationality, "Chile");
		type(edit, R.id.address, "Hill Street 9");
		pickGroup(edit, "Work");
		// The picked group's name appears on the form before saving.
		assertTrue(Pab.texts(edit).contains("Work"));
		edit.getPhoto(null);
		PhotoPickerActivity photos = (PhotoPickerActivity) Host.top();
		assertTrue(Pab.texts(photos).contains("nina.png"));
		App.click(photos.getListView(), 0);
		Host.back();
		assertTrue(((ImageView) edit.findViewById(R.id.contact_photo)).getDrawable() instanceof BitmapDrawable);
		assertNull(complete(edit));
		Host.back();

		JsonObject nina = Pab.gatewayContact(account, "Nina New");
		String id = nina.get("id").getAsString();
		// The mobile field maps to piPhone1 with type mobile, the main email to piEmail1,
		// nationality to homeCountry and the address to homePostalAddress.
		assertEquals("0912345678", nina.get("piPhone1").getAsString());
		assertEquals("mobile", nina.get("piPhone1Type").getAsString());
		assertEquals("nina@pab.example", nina.get("piEmail1").getAsString());
		assertEquals("Chile", nina.get("homeCountry").getAsString());
		assertEquals("Hill Street 9", nina.get("homePostalAddress").getAsString());
		assertEquals("[\"" + work + "\"]", nina.get("memberOfPIGroups").toString());
		// Membership is recorded both ways on the gateway: in the contact's group list and in the
		// group's member list.
		assertEquals("[\"" + id + "\"]", Pab.gatewayGroup(account, "Work").get("members").toString());
		assertEquals(Arrays.asList("Nina New|nina@pab.example"), Pab.rows(main, "select display_name, email from pab_contact where id=?", id));
		assertEquals(Arrays.asList(work), Pab.rows(main, "select gid from pab_group_contact where cid=?", id));
		assertEquals(Arrays.asList("1"), Pab.rows(main, "select count(*) from pab_contact_photo where id=?", id));
		assertEquals(Arrays.asList("Nina New"), Pab.names(contacts.getListView()));
		// Nina gets a home fax and a work address elsewhere; the form shows neither.
		nina.addProperty("piPhone3", "021234567");
		nina.addProperty("piPhone3Type", "homefax");
		nina.addProperty("workPostalAddress", "Office 2");
		// The gateway copy is changed directly and then synced, so fields the form lacks are in
		// the local copy before the edit. They must survive the save below.
		GatewayServer.start().pab().handle(account, "POST", Arrays.asList("updatePabContact"), nina.toString());
		Pab.sync(pab);

		// Edit: a new name, no mobile, a work mail, Friends instead of Work.
		App.click(contacts.getListView(), 0);
		PabContactGroupActivity detail = (PabContactGroupActivity) Host.top();
		assertTrue(((ImageView) detail.findViewById(R.id.contact_photo)).getDrawable() instanceof BitmapDrawable);
		detail.editContact(null);
		edit = (PabContactEditActivity) Host.top();
		assertEquals("0912345678", ((EditText) edit.findViewById(R.id.mobile_phone)).getText().toString());
		type(edit, R.id.display_name, "Nina Newer");
		// An empty mobile field removes piPhone1 from the gateway record instead of sending an
		// empty value.
		type(edit, R.id.mobile_phone, "");
		type(edit, R.id.work_email, "nina@work.example");
		TableRow workRow = (TableRow) ((TableLayout) edit.findViewById(R.id.contact_group_table)).getChildAt(0);
		// Row 0 of the group table is Work. Clicking its first child takes Work off the contact
		// before Friends is picked.
		workRow.getChildAt(0).performClick();
		pickGroup(edit, "Friends");
		assertNull(complete(edit));
		Host.back();
		String shown = Pab.texts(detail);
		assertTrue(shown, shown.contains("Nina Newer") && shown.contains("nina@work.example") && shown.contains("Friends"));
		assertFalse(shown, shown.contains("0912345678"));

		nina = Pab.gatewayContact(account, "Nina Newer");
		assertFalse(nina.has("piPhone1"));
		// The save keeps the home fax and work address the form does not show, along with the home
		// address.
		assertEquals("021234567|Office 2|Hill Street 9", nina.get("piPhone3").getAsString() + "|"
				+ nina.get("workPostalAddress").getAsString() + "|" + nina.get("homePostalAddress").getAsString());
		// The work email goes into slot piEmail3.
		assertEquals("nina@work.example", nina.get("piEmail3").getAsString());
		assertEquals("[\"" + friends + "\"]", nina.get("memberOfPIGroups").toString());
		// Work's member list on the gateway is emptied once the contact leaves it.
		assertEquals("[]", Pab.gatewayGroup(account, "Work").get("members").toString());
		assertEquals(Arrays.asList(friends), Pab.rows(main, "select gid from pab_group_contact where cid=?", id));
		assertEquals(Arrays.asList("Nina Newer"), Pab.rows(main, "select display_name from pab_contact where id=?", id));

		// Delete: the detail screen closes, the contact is gone everywhere.
		detail.editContact(null);
		edit = (PabContactEditActivity) Host.top();
		int toasts = ShadowToast.shownToastCount();
		// Delete waits for the gateway's answer using the same toast count as Done.
		edit.doDeleteContact(null);
		Pab.answered(edit, toasts);
		Host.back();
		// Deleting from the edit screen also finishes the detail screen beneath it.
		assertTrue(detail.isFinishing());
		Host.back();
		assertNull(Pab.gatewayContact(account, "Nina Newer"));
		assertEquals("[]", Pab.gatewayGroup(account, "Friends").get("members").toString());
		// One query counts the contact, membership and photo rows, and all three must be zero.
		assertEquals(Arrays.asList("0|0|0"), Pab.rows(main, "select (select count(*) from pab_contact), "
				+ "(select count(*) from pab_group_contact), (select count(*) from pab_contact_photo)"));
		assertEquals(Collections.emptyList(), Pab.names(contacts.getListView()));
	}

	@Test
	public void anEmptyNameOrABadMailIsRefusedAndAGatewayRefusalIsShown() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		PabMainActivity pab = Pab.open(main);
		Pab.tab(pab, 1);
		pab.add(null);
		PabContactEditActivity edit = (PabContactEditActivity) Host.top();
		// A picked file the phone cannot read as a picture leaves the screen as it was.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FileUtils.writeStringToFile(new File(MediaStoreProvider.images(), "broken.png"), "no picture", "UTF-8");
		edit.getPhoto(null);
		App.click(((PhotoPickerActivity) Host.top()).getListView(), 0);
		Host.back();

		// The empty name is reported first. The email format is checked once a name is set, and
		// only a valid form reaches the gateway.
		assertEquals("Please enter a name.", complete(edit));
		type(edit, R.id.display_name, "Otto");
		type(edit, R.id.home_email, "otto(at)pab");
		assertEquals("Invalid Home Email.", complete(edit));
		type(edit, R.id.home_email, "otto@pab.example");
		// Registering another password makes the gateway refuse the add.
		GatewayServer.start().addAccount(account, "changed");
		assertEquals("Adding the contact failed.", complete(edit));
		// After the refusal the edit screen stays open, and no contact exists on the gateway or
		// locally.
		assertFalse(edit.isFinishing());
		assertEquals(Collections.emptyList(), GatewayServer.start().pab().contacts(account));
		assertEquals(Arrays.asList("0"), Pab.rows(main, "select count(*) from pab_contact"));
	}
}
