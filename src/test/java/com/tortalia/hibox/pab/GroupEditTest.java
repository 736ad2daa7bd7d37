/*
 * Robolectric tests of group editing through the address book screens: adding, renaming, changing
 * members and deleting a group, and keeping group and contact memberships in step. tick selects
 * list rows by their shown name, and complete taps Done and waits for the answer. After each step
 * the test checks the gateway, the local pab_group and pab_group_contact tables, and the visible
 * lists. Host.top gives the screen opened by the last action and Host.back leaves it, so the steps
 * must run in the order written.
 */
package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.pab.PabContactEditActivity;
import com.tortalia.hibox.activity.pab.PabContactGroupActivity;
import com.tortalia.hibox.activity.pab.PabGroupContactActivity;
import com.tortalia.hibox.activity.pab.PabGroupEditActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.manager.PabManager;

import host.GatewayServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {
	/**
	 * JUnit runs this after every test, including a failed one.
	 */
	@After
	public void down() {
		Host.down();
	}

	/** Ticks the contacts with the names in the edit screen's list. */
	private static void tick(PabGroupEditActivity edit, String... names) throws Exception {
		// The index comes from the adapter's current order, so names can be given in any order; a
		// name not in the list gives index -1.
		for (String name : names)
			App.click(edit.getListView(), Pab.names(edit.getListView()).indexOf(name));
	}

	/** Taps Done and waits for the gateway's answer; returns the toast shown, if any. */
	private static String complete(PabGroupEditActivity edit) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		edit.doComplete(null);
		// The tests expect a successful save to end the screen without a toast, in which case this
		// returns null; a refused save returns its toast text.
		Pab.answered(edit, toasts);
		return Pab.toastSince(toasts);
	}

	/**
	 * A group is created with Ann and Cid, then renamed with Cid swapped for Ben, then deleted.
	 * Each stage is checked on the gateway, in both local tables and in the lists.
	 */
	@Test
	public void aGroupIsAddedEditedAndDeletedWithItsMembers() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String ann = Pab.contact(account, "Ann", "ann@pab.example");
		String ben = Pab.contact(account, "Ben", "ben@pab.example");
		String cid = Pab.contact(account, "Cid", "cid@pab.example");
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);
		ListActivity groups = Pab.tab(pab, 0);

		// With the groups tab showing, add opens the empty group edit screen.
		pab.add(null);
		PabGroupEditActivity edit = (PabGroupEditActivity) Host.top();
		tick(edit, "Ann", "Cid");
		// A nameless save is refused with a toast and the screen stays open, so the same edit
		// screen is reused after the name is set.
		assertEquals("Please enter a group name.", complete(edit));
		((EditText) edit.findViewById(R.id.group_name)).setText("Team");
		assertNull(complete(edit));
		Host.back();
		// The members array holds the gateway ids of the ticked contacts, Ann then Cid.
		assertEquals("[\"" + ann + "\",\"" + cid + "\"]", Pab.gatewayGroup(account, "Team").get("members").toString());
		String team = Pab.gatewayGroup(account, "Team").get("id").getAsString();
		assertEquals(Arrays.asList(team + "|Team"), Pab.rows(main, "select id, name from pab_group"));
		assertEquals(Arrays.asList(ann, cid), Pab.rows(main, "select cid from pab_group_contact where gid=? order by cid", team));
		assertEquals(Arrays.asList("Team"), Pab.names(groups.getListView()));

		// Edit: renamed, Cid out, Ben in.
		App.click(groups.getListView(), 0);
		// Tapping the group row opens its members screen.
		PabGroupContactActivity members = (PabGroupContactActivity) Host.top();
		assertEquals(Arrays.asList("Ann", "Cid"), Pab.names(members.getListView()));
		members.editGroup(null);
		edit = (PabGroupEditActivity) Host.top();
		assertEquals("Team", ((EditText) edit.findViewById(R.id.group_name)).getText().toString());
		((EditText) edit.findViewById(R.id.group_name)).setText("Team B");
		// Tapping a ticked row unticks it, so Cid leaves and Ben joins, leaving Ann and Ben.
		tick(edit, "Cid", "Ben");
		assertNull(complete(edit));
		Host.back();
		// The members screen shows the change after returning, without being reopened.
		assertEquals(Arrays.asList("Ann", "Ben"), Pab.names(members.getListView()));
		assertEquals("[\"" + ann + "\",\"" + ben + "\"]", Pab.gatewayGroup(account, "Team B").get("members").toString());
		// The rows are still under the same gid, so the rename kept the group's id.
		assertEquals(Arrays.asList(ann, ben), Pab.rows(main, "select cid from pab_group_contact where gid=? order by cid", team));
		// The in-memory group list held by PabManager must also show the new name.
		assertEquals("Team B", PabManager.getInstance().getGroups().get(0).getName());

		// Delete: the members screen closes, the group is gone everywhere.
		members.editGroup(null);
		edit = (PabGroupEditActivity) Host.top();
		int toasts = ShadowToast.shownToastCount();
		edit.doDeleteGroup(null);
		Pab.answered(edit, toasts);
		// The first back leaves the edit screen. The members screen is already finishing on its
		// own, and the second back leaves it.
		Host.back();
		assertTrue(members.isFinishing());
		Host.back();
		assertEquals(Collections.emptyList(), GatewayServer.start().pab().groups(account));
		// The single row "0|0" holds both counts, joined by the helper.
		assertEquals(Arrays.asList("0|0"), Pab.rows(main, "select (select count(*) from pab_group), (select count(*) from pab_group_contact)"));
		assertEquals(Collections.emptyList(), Pab.names(groups.getListView()));
		assertTrue(Pab.texts(pab).contains("No Groups found"));
	}

	/**
	 * A membership added on the group screen must survive saving the contact, and one removed on
	 * the contact screen must not come back when the group is later saved.
	 */
	@Test
	public void groupAndContactEditsKeepEachOthersMemberships() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String ann = Pab.contact(account, "Ann", "ann@pab.example");
		// With no contact ids given, Pab.group sends "null", so Team starts empty.
		String team = Pab.group(account, "Team");
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);
		ListActivity groups = Pab.tab(pab, 0);

		// Ann joins Team on the group screen; her own screen then lists Team, and saving her keeps it.
		App.click(groups.getListView(), 0);
		PabGroupContactActivity members = (PabGroupContactActivity) Host.top();
		members.editGroup(null);
		PabGroupEditActivity edit = (PabGroupEditActivity) Host.top();
		tick(edit, "Ann");
		assertNull(complete(edit));
		Host.back();
		// Member row 0 is Ann; tapping it opens her detail screen, which lists her groups.
		App.click(members.getListView(), 0);
		PabContactGroupActivity detail = (PabContactGroupActivity) Host.top();
		assertTrue(Pab.texts(detail).contains("Team"));
		detail.editContact(null);
		PabContactEditActivity contactEdit = (PabContactEditActivity) Host.top();
		((EditText) contactEdit.findViewById(R.id.work_phone)).setText("021234567");
		int toasts = ShadowToast.shownToastCount();
		contactEdit.doComplete(null);
		Pab.answered(contactEdit, toasts);
		Host.back();
		assertEquals("[\"" + team + "\"]", Pab.gatewayContact(account, "Ann").get("memberOfPIGroups").toString());

		// Ann leaves Team on her own screen; renaming Team afterwards does not bring her back.
		detail.editContact(null);
		contactEdit = (PabContactEditActivity) Host.top();
		((TableRow) ((TableLayout) contactEdit.findViewById(R.id.contact_group_table)).getChildAt(0)).getChildAt(0).performClick();
		toasts = ShadowToast.shownToastCount();
		contactEdit.doComplete(null);
		Pab.answered(contactEdit, toasts);
		// Three backs close the contact edit, detail and members screens, returning to the address
		// book.
		Host.back();
		Host.back();
		Host.back();
		App.click(groups.getListView(), 0);
		members = (PabGroupContactActivity) Host.top();
		assertEquals(Collections.emptyList(), Pab.names(members.getListView()));
		members.editGroup(null);
		edit = (PabGroupEditActivity) Host.top();
		((EditText) edit.findViewById(R.id.group_name)).setText("Team 2");
		assertNull(complete(edit));
		// Saving the renamed group must not restore Ann from an older member list, on the gateway
		// or locally.
		assertEquals("[]", Pab.gatewayGroup(account, "Team 2").get("members").toString());
		assertEquals(Collections.emptyList(), Pab.rows(main, "select gid from pab_group_contact where cid=?", ann));
	}
}
