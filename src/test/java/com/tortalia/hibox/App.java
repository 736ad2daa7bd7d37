package com.tortalia.hibox;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.activity.LoginActivity;
import com.tortalia.hibox.util.Utility;

import host.GatewayServer;
import host.Host;
import host.MailServers;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Test helper: accounts on the stand-ins, and the app's first start with a log-in. */
public final class App {
	public static final String PASSWORD = "secret";
	private static int users;

	private App() {
	}

	/**
	 * Wipes the app's data with its own clearData, as a fresh install: tests in one class share a
	 * JVM, and with it the app's database singleton.
	 */
	public static void freshInstall() {
		Utility.clearData(Host.app());
	}

	/** A new account on the mail servers and the gateway. */
	public static String newUser() {
		Host.up();
		String id = "user" + (++users) + "x" + (System.nanoTime() % 100000) + "@mail.example";
		MailServers.addUser(id, PASSWORD);
		GatewayServer.start().addAccount(id, PASSWORD);
		return id;
	}

	/** Fills the login screen and taps Log in; returns the activity on top once it has answered. */
	public static Activity logIn(final LoginActivity login, String id, String password, boolean remember) throws Exception {
		((EditText) login.findViewById(R.id.login_account)).setText(id);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		((CheckBox) login.findViewById(R.id.login_remember)).setChecked(remember);
		final int toasts = ShadowToast.shownToastCount();
		login.doLogin(new View(login));
		Host.waitFor("login answer", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowToast.shownToastCount() > toasts;
			}
		}, 20000);
		return login.isFinishing() ? Host.back() : login;
	}

	/** First start of the app with a new account, logged in (remembered); returns the main screen. */
	public static MainActivity started() throws Exception {
		String id = newUser();
		freshInstall();
		Host.launch();
		final MainActivity main = (MainActivity) logIn((LoginActivity) Host.top(), id, PASSWORD, true);
		Host.waitFor("main screen enabled", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.go_mail).isEnabled();
			}
		}, 20000);
		return main;
	}

	/** Lays the list out and returns the row shown at the position. */
	public static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at the position. */
	public static void click(ListView list, int position) throws Exception {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		Host.idle();
	}
}
