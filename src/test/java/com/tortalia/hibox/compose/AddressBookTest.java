/*
 * Robolectric tests of choosing mail recipients from the app's address book. Contacts and groups
 * are written straight into the local DAOs. The compose screen's address fields open a tabbed
 * picker, where a tap picks a contact or group; a list editor then lets addresses be removed and
 * typed in. Sent mail is read back from GreenMail's mailboxes through Compose, which confirms
 * which addresses actually received it.
 */
package com.tortalia.hibox.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.ContactPickerActivity;
import com.tortalia.hibox.activity.GroupContactPickerActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Group;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	@After
	public void down() {
		Host.down();
	}

	/** Puts a contact into the app's address book, in the group when one is given. */
	private static void contact(MainActivity main, String id, String name, String address, String groupId) {
		// A null address leaves the contact without any email, which is what the no-address test
		// needs.
		Contact contact = new Contact();
		contact.setId(id);
		contact.setDisplayName(name);
		if (address != null)
			contact.setEmails(Arrays.asList(new Email("work", address)));
		if (groupId != null)
			contact.setGroupIds(Arrays.asList(groupId));
		new PabContactDao(main).saveContact(contact);
	}

	/**
	 * A group keeps its own list of member ids; the tests also set each member's group ids, so
	 * both sides agree.
	 */
	private static void group(MainActivity main, String id, String name, String... contactIds) {
		Group group = new Group();
		group.setId(id);
		group.setName(name);
		group.setContactIds(Arrays.asList(contactIds));
		new PabGroupDao(main).saveGroup(group);
	}

	/** Taps the add button of an address field (0 to, 1 cc, 2 bcc): the address book picker. */
	private static GroupContactPickerActivity picker(MailAddActivity add, int field) throws Exception {
		App.row(Compose.fields(add), field).findViewById(R.id.address_add).performClick();
		return (GroupContactPickerActivity) Host.top();
	}

	/** Taps the contact with the name in the picker's contact tab. */
	private static void pickContact(GroupContactPickerActivity picker, String name) throws Exception {
		// Tab 1 holds the contacts, shown by an embedded activity reached through the local
		// activity manager. Every row whose name matches is tapped.
		picker.getTabHost().setCurrentTab(1);
		ListView list = ((ContactPickerActivity) picker.getLocalActivityManager().getCurrentActivity()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Contact) list.getAdapter().getItem(i)).getDisplayName().equals(name))
				App.click(list, i);
	}

	/** Taps the group with the name in the picker's group tab. */
	private static void pickGroup(GroupContactPickerActivity picker, String name) throws Exception {
		// Tab 0 holds the groups, listed directly in the picker's own layout.
		picker.getTabHost().setCurrentTab(0);
		ListView list = (ListView) picker.findViewById(R.id.group_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Group) list.getAdapter().getItem(i)).getName().equals(name))
				App.click(list, i);
	}

	@Test
	public void recipientsArePickedFromContactsAndGroupsAndEditedInTheList() throws Exception {
		MainActivity main = App.started();
		// Eve belongs to no group; Finn and Gus make up Team.
		contact(main, "c1", "Eve", "eve@pab.example", null);
		contact(main, "c2", "Finn", "finn@pab.example", "g1");
		contact(main, "c3", "Gus", "gus@pab.example", "g1");
		group(main, "g1", "Team", "c2", "c3");
		Compose.folder(main, "INBOX", 0).callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();

		GroupContactPickerActivity picker = picker(add, 0);
		pickContact(picker, "Eve");
		// Picking a contact closes the picker, and its result goes out as a broadcast restricted
		// to the app's own package.
		assertTrue(picker.isFinishing());
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		assertEquals(Host.app().getPackageName(), sent.get(sent.size() - 1).getPackage());
		Host.back();
		picker = picker(add, 1);
		pickGroup(picker, "Team");
		assertTrue(picker.isFinishing());
		Host.back();
		String shown = Compose.texts(add);
		// The cc field shows the group as its members' names joined by a comma, "Finn,Gus".
		assertTrue(shown, shown.contains("Eve") && shown.contains("Finn,Gus"));

		App.row(Compose.fields(add), 0).findViewById(R.id.address_value).performClick();
		ContactListEditActivity edit = (ContactListEditActivity) Host.top();
		ListView addresses = (ListView) edit.findViewById(R.id.address_list);
		assertEquals("Eve<eve@pab.example>", Compose.text((ViewGroup) App.row(addresses, 0), R.id.address));
		App.click(addresses, 0);
		// Tapping an address opens a dialog; its neutral button removes the address, which leaves
		// the list empty. The idle call lets that removal run before the count is checked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertEquals(0, addresses.getAdapter().getCount());
		((EditText) edit.findViewById(R.id.new_address)).setText("Jo <jo@pab.example>");
		edit.addAddress(null);
		edit.doComplete(null);
		Host.back();
		Compose.type(add, "Team news", "For the team");
		Compose.send(add);

		MimeMessage mail = Compose.received("jo@pab.example", 1).get(0);
		assertEquals("Jo <jo@pab.example>", mail.getHeader("To", ","));
		// The group expands to its members' named addresses in Cc.
		assertEquals("Finn <finn@pab.example>, Gus <gus@pab.example>", mail.getHeader("Cc", ","));
		assertEquals("Team news", Compose.received("finn@pab.example", 1).get(0).getSubject());
		assertEquals("Team news", Compose.received("gus@pab.example", 1).get(0).getSubject());
		// Eve, removed in the editor, received nothing.
		assertEquals(0, Compose.inbox("eve@pab.example").size());
	}

	@Test
	public void aContactOrGroupWithoutAddressGivesNothingAndBackLeavesTheField() throws Exception {
		MainActivity main = App.started();
		// Nomail has no address and is the only member of Silent.
		contact(main, "c9", "Nomail", null, "g9");
		group(main, "g9", "Silent", "c9");
		Compose.folder(main, "INBOX", 0).callNewMail(null);
		MailAddActivity add = (MailAddActivity) Host.top();
		GroupContactPickerActivity picker = picker(add, 2);
		pickContact(picker, "Nomail");
		// The toast is reset after the contact tap, so the same text seen again can only come from
		// the group tap.
		assertEquals("No email address.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pickGroup(picker, "Silent");
		assertEquals("No email address.", ShadowToast.getTextOfLatestToast());
		// A pick without an address leaves the picker open.
		assertFalse(picker.isFinishing());
		picker.goBack(null);
		Host.back();
		// Leaving the picker with its back button adds nothing to the bcc field.
		assertEquals("", Compose.text((ViewGroup) App.row(Compose.fields(add), 2), R.id.address_value));
	}
}
