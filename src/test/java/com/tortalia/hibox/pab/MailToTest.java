/*
 * Tests that mail written from the address book is addressed correctly, whether started by a long
 * press on the contacts or groups list, or from a group's members screen or a contact's screen.
 * composedTo reads the compose screen's "to" entries, checks that each name is shown and closes
 * the screen, so every check starts from the screen beneath. Bob has no email, so a long press on
 * him only shows a toast, and group mail leaves him out.
 */
package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.activity.pab.PabContactGroupActivity;
import com.tortalia.hibox.activity.pab.PabGroupContactActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.newmail.MailAddressComponent;
import com.tortalia.hibox.parcelable.MailDisplay;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailToTest {
	/**
	 * JUnit runs this after every test, including a failed one.
	 */
	@After
	public void down() {
		Host.down();
	}

	/** The compose screen on top, with its "to" field as name<address> entries; closes it. */
	private static List<String> composedTo() throws Exception {
		MailAddActivity add = (MailAddActivity) Host.top();
		// The field is found by name through reflection, so renaming toComponent breaks this
		// helper only at run time.
		Field field = MailAddActivity.class.getDeclaredField("toComponent");
		field.setAccessible(true);
		List<String> to = new ArrayList<String>();
		String shown = Pab.texts(add);
		for (MailDisplay mail : ((MailAddressComponent) field.get(add)).getMails()) {
			to.add(mail.getName() + "<" + mail.getAddress() + ">");
			// Passing the screen text as the message shows what was on screen when a name is
			// missing.
			assertTrue(shown, shown.contains(mail.getName()));
		}
		// Closing the compose screen brings back the screen the mail was started from, ready for
		// the next step.
		Host.back();
		return to;
	}

	@Test
	public void mailIsWrittenToAContactOrAGroupFromTheListsAndTheirScreens() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String team = Pab.group(account, "Team");
		Pab.contact(account, "Ann", "ann@pab.example", team);
		// With a null email, Pab.contact sends no piEmail1, so Bob has no address.
		Pab.contact(account, "Bob", null, team);
		Pab.contact(account, "Cy", "cy@pab.example", team);
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);

		ListActivity contacts = Pab.tab(pab, 1);
		Pab.longPress(contacts.getListView(), 0);
		assertEquals(Arrays.asList("Ann<ann@pab.example>"), composedTo());
		int toasts = ShadowToast.shownToastCount();
		Pab.longPress(contacts.getListView(), 1);
		// Bob is row 1. He has no address, so the long press only toasts and the address book
		// stays on top.
		assertEquals("No email address.", Pab.toastSince(toasts));
		assertEquals(pab, Host.top());

		ListActivity groups = Pab.tab(pab, 0);
		Pab.longPress(groups.getListView(), 0);
		// The group holds three contacts, but only the two with addresses are put in the "to"
		// field.
		assertEquals(Arrays.asList("Ann<ann@pab.example>", "Cy<cy@pab.example>"), composedTo());

		App.click(groups.getListView(), 0);
		PabGroupContactActivity members = (PabGroupContactActivity) Host.top();
		members.callNewMail(null);
		assertEquals(Arrays.asList("Ann<ann@pab.example>", "Cy<cy@pab.example>"), composedTo());
		// Position 2 is Cy because Bob still has a row in the members list.
		App.click(members.getListView(), 2);
		PabContactGroupActivity cy = (PabContactGroupActivity) Host.top();
		cy.callNewMail(null);
		assertEquals(Arrays.asList("Cy<cy@pab.example>"), composedTo());
	}
}
