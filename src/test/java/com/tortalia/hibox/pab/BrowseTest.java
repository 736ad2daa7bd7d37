/*
 * Tests the personal address book against a gateway test server: contacts and groups are created
 * on the gateway and synced down into local SQLite tables. One test checks that a hand sync copies
 * groups, contacts and memberships, keeps locally set device links across later syncs, and that a
 * fresh launch shows the stored groups. Another checks that a refused account or an unreadable
 * contact leaves the local book and its refresh time unchanged. The last covers paging, searching,
 * the group and contact screens, and a locally stored photo.
 */
package com.tortalia.hibox.pab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortalia.hibox.App;
import com.tortalia.hibox.MainActivity;
import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.pab.PabContactGroupActivity;
import com.tortalia.hibox.activity.pab.PabGroupContactActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.activity.pab.PabMainContactActivity;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;

import host.GatewayServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@After
	public void down() {
		Host.down();
	}

	/** 55 contacts "Person 01".."Person 55", all in Friends, 02 and 52 also in Work; returns Work's id. */
	private static String book(String account) {
		String friends = Pab.group(account, "Friends");
		String work = Pab.group(account, "Work");
		for (int i = 1; i <= 55; i++) {
			// Numbers are zero-padded so names sort as text in number order. 55 contacts fill one
			// 50-row page plus five more.
			String n = String.format("%02d", i);
			// Only 02 and 52 join Work as well, giving 57 memberships in all (55 + 2), one on each
			// page of the contact list.
			if (i == 2 || i == 52)
				Pab.contact(account, "Person " + n, "p" + n + "@pab.example", friends, work);
			else
				Pab.contact(account, "Person " + n, "p" + n + "@pab.example", friends);
		}
		return work;
	}

	@Test
	public void syncByHandBringsTheBookDownAndKeepsTheLocalIds() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String work = book(account);
		PabMainActivity pab = Pab.open(main);
		// Before any sync the refresh line reads "not yet".
		assertTrue(Pab.texts(pab).contains("Last refresh: not yet"));

		Pab.sync(pab);
		assertEquals(Arrays.asList("Friends", "Work"), Pab.names(Pab.tab(pab, 0).getListView()));
		assertEquals(2, PabManager.getInstance().getGroups().size());
		// The counts come straight from SQLite, so they check the stored book and not just the
		// screen.
		assertEquals(Arrays.asList("55"), Pab.rows(main, "select count(*) from pab_contact"));
		assertEquals(Arrays.asList("57"), Pab.rows(main, "select count(*) from pab_group_contact"));
		assertEquals(Arrays.asList("Person 02", "Person 52"), Pab.rows(main,
				"select display_name from pab_contact where id in (select cid from pab_group_contact where gid=?) order by seq", work));
		assertTrue(Pab.texts(pab), !Pab.texts(pab).contains("not yet"));
		// The notification under id 3 must carry an immutable content intent.
		assertTrue(shadowOf((NotificationManager) pab.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3)
				.contentIntent.isImmutable());

		// Device links made locally survive the next sync; changes on the gateway come down.
		String linked = Pab.gatewayContact(account, "Person 03").get("id").getAsString();
		String linked2 = Pab.gatewayContact(account, "Person 06").get("id").getAsString();
		// default_id is written directly into the local table. The next sync must keep these
		// values while still taking the rename and the removal from the gateway.
		Pab.exec(main, "update pab_contact set default_id='7' where id=?", linked);
		Pab.exec(main, "update pab_contact set default_id='8' where id=?", linked2);
		JsonObject renamed = Pab.gatewayContact(account, "Person 04");
		renamed.addProperty("displayName", "Person 04b");
		GatewayServer.start().pab().handle(account, "POST", Arrays.asList("updatePabContact"), renamed.toString());
		// Removing Person 05 on the gateway takes the local count from 55 to 54 after the sync.
		GatewayServer.start().pab().handle(account, "GET",
				Arrays.asList("removeMember", Pab.gatewayContact(account, "Person 05").get("id").getAsString()), "");
		Pab.sync(pab);
		assertEquals(Arrays.asList("7"), Pab.rows(main, "select default_id from pab_contact where id=?", linked));
		assertEquals(Arrays.asList("8"), Pab.rows(main, "select default_id from pab_contact where id=?", linked2));
		assertEquals(Arrays.asList("54"), Pab.rows(main, "select count(*) from pab_contact"));
		assertEquals(Arrays.asList("Person 04b"), Pab.rows(main, "select display_name from pab_contact where id=?",
				renamed.get("id").getAsString()));

		// The next start (the process's memory gone) shows the stored groups before any sync.
		Host.down();
		// Emptying the manager's in-memory group list means the groups shown after launch can only
		// come from the local store.
		PabManager.getInstance().setGroups(new ArrayList<Group>());
		final MainActivity next = (MainActivity) Host.launch();
		// The address-book button being enabled is taken as the sign that the automatic log-in has
		// finished.
		Host.waitFor("automatic log-in", new Callable<Boolean>() {
			public Boolean call() {
				return next.findViewById(R.id.go_pab).isEnabled();
			}
		}, 20000);
		assertEquals(Arrays.asList("Friends", "Work"), Pab.names(Pab.tab(Pab.open(next), 0).getListView()));
	}

	@Test
	public void aRefusedOrUnreadableSyncKeepsTheLocalBook() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		Pab.contact(account, "Ann", "ann@pab.example");
		Pab.contact(account, "Ben", "ben@pab.example");
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);
		// The refresh time of the first good sync is kept to show that failed syncs do not move
		// it.
		long synced = Pab.refreshTime(pab);

		// The gateway refuses the account.
		GatewayServer.start().addAccount(account, "changed");
		// With a different password registered, the gateway refuses the account. The group
		// download fails, the manager's group list ends empty, and the two local contacts stay.
		assertEquals("Download groups failed", Pab.failedSync(pab));
		assertEquals(Arrays.asList("2"), Pab.rows(main, "select count(*) from pab_contact"));
		assertEquals(Arrays.asList("Ann", "Ben"), Pab.names(Pab.tab(pab, 1).getListView()));
		assertEquals(0, PabManager.getInstance().getGroups().size());
		assertEquals(synced, Pab.refreshTime(pab));

		// A contact the app cannot read arrives on the gateway.
		GatewayServer.start().addAccount(account, App.PASSWORD);
		JsonObject bad = new JsonObject();
		bad.addProperty("displayName", "Bad");
		bad.add("piPhone1", new JsonObject());
		GatewayServer.start().pab().handle(account, "POST", Arrays.asList("addPabContact"), bad.toString());
		assertEquals("Download contacts failed", Pab.failedSync(pab));
		// Ann and Ben remain in the same order, and Bad is not stored.
		assertEquals(Arrays.asList("Ann", "Ben"), Pab.rows(main, "select display_name from pab_contact order by seq"));
		assertEquals(synced, Pab.refreshTime(pab));
	}

	@Test
	public void listsPageAndSearchAndOpenAGroupAndAContact() throws Exception {
		MainActivity main = App.started();
		String account = Pab.account(main);
		String work = book(account);
		// Rita has phones in slots 1 and 4, an email in slot 3 and a home address, and she belongs
		// to Work. As the 56th contact she lands on page 2 and in the Work group.
		JsonObject rich = new JsonObject();
		rich.addProperty("displayName", "Rita Rich");
		rich.addProperty("piPhone1", "0911222333");
		rich.addProperty("piPhone1Type", "mobile");
		rich.addProperty("piPhone4", "022345678");
		rich.addProperty("piPhone4Type", "work");
		rich.addProperty("piEmail3", "rita@work.example");
		rich.addProperty("piEmail3Type", "work");
		rich.addProperty("homeCountry", "Norway");
		rich.addProperty("homePostalAddress", "Fjord Road 1");
		JsonArray groups = new JsonArray();
		groups.add(work);
		rich.add("memberOfPIGroups", groups);
		GatewayServer.start().pab().handle(account, "POST", Arrays.asList("addPabContact"), rich.toString());
		PabMainActivity pab = Pab.open(main);
		Pab.sync(pab);

		PabMainContactActivity contacts = (PabMainContactActivity) Pab.tab(pab, 1);
		// Contacts show 50 per page, so 56 contacts make two pages.
		assertEquals(50, contacts.getListView().getAdapter().getCount());
		assertTrue(Pab.texts(pab).contains("Page 1 / 2"));
		contacts.nextPage(null);
		// Calling nextPage twice on a two-page list leaves it on page 2, with six names.
		contacts.nextPage(null);
		assertEquals(Arrays.asList("Person 51", "Person 52", "Person 53", "Person 54", "Person 55", "Rita Rich"),
				Pab.names(contacts.getListView()));
		assertTrue(Pab.texts(pab).contains("Page 2 / 2"));
		// A row first used for a contact without a phone, then scrolled to Rita, shows her phone.
		View row = contacts.getListAdapter().getView(5, contacts.getListAdapter().getView(0, null, contacts.getListView()),
				contacts.getListView());
		// getView is given row 0's view to reuse for position 5. The phone field must become
		// visible for Rita instead of keeping the state it had for a contact without a phone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_tel).getVisibility());
		contacts.prePage(null);
		assertEquals("Person 01", Pab.names(contacts.getListView()).get(0));
		contacts.nextPage(null);
		// After nextPage the search starts again at page 1. "Person 5" matches only 50 to 55,
		// which fit one page.
		Pab.search(contacts, "Person 5");
		assertEquals(Arrays.asList("Person 50", "Person 51", "Person 52", "Person 53", "Person 54", "Person 55"),
				Pab.names(contacts.getListView()));
		assertTrue(Pab.texts(pab).contains("Page 1 / 1"));
		Pab.search(contacts, "nobody");
		assertTrue(Pab.texts(pab).contains("No Contacts found"));

		ListActivity groupTab = Pab.tab(pab, 0);
		// Group search ignores case, so "wOr" finds Work.
		Pab.search(groupTab, "wOr");
		assertEquals(Arrays.asList("Work"), Pab.names(groupTab.getListView()));
		// An empty word brings both groups back, so row 0 is Friends and row 1 is Work.
		Pab.search(groupTab, "");
		App.click(groupTab.getListView(), 0);
		PabGroupContactActivity friends = (PabGroupContactActivity) Host.top();
		// Friends holds the 55 book contacts, two pages of 50.
		assertTrue(Pab.texts(friends).contains("Page 1 / 2"));
		friends.nextPage(null);
		assertEquals(Arrays.asList("Person 51", "Person 52", "Person 53", "Person 54", "Person 55"), Pab.names(friends.getListView()));
		Host.back();
		App.click(groupTab.getListView(), 1);
		PabGroupContactActivity workScreen = (PabGroupContactActivity) Host.top();
		assertEquals(Arrays.asList("Person 02", "Person 52", "Rita Rich"), Pab.names(workScreen.getListView()));
		// Searching inside a group matches the home country as well as the name.
		Pab.search(workScreen, "Norway");
		assertEquals(Arrays.asList("Rita Rich"), Pab.names(workScreen.getListView()));

		// Rita has a photo on this phone (photos are kept only locally).
		String rita = Pab.gatewayContact(account, "Rita Rich").get("id").getAsString();
		// The photo is saved only in the local table under Rita's gateway id; the gateway is not
		// called.
		new PabContactDao(main).saveContactPhoto(rita, Pab.png(0xff3366cc));
		App.click(workScreen.getListView(), 0);
		PabContactGroupActivity detail = (PabContactGroupActivity) Host.top();
		String shown = Pab.texts(detail);
		// The detail screen turns type values such as "mobile" into labels such as "Mobile".
		for (String text : new String[] { "Rita Rich", "Mobile", "0911222333", "Work", "022345678", "rita@work.example",
				"Norway", "Fjord Road 1", "Work" })
			assertTrue(shown, shown.contains(text));
		assertTrue(((ImageView) detail.findViewById(R.id.contact_photo)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Rita Rich", ((TextView) detail.findViewById(R.id.contact_name)).getText().toString());
	}
}
