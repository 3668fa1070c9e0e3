/*
 * Runs a game's whole session: opens the login screen, moves to the register screen, registers the
 * account from the username and password system properties, then calls login again and logs in
 * with the saved account. settle drives the main looper while printing toasts, and stops early on
 * any toast other than the logging-in one, so that a refusal ends the run instead of waiting it
 * out. Screens and login results are printed by GameDriver through its log.
 */
package com.valnorix.androidsdk;

import static com.valnorix.androidsdk.GameDriver.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, left out of the test run: a game that joins the SDK (GameDriver starts the
 * stand-in account server and calls ViewUtil.init, then ViewUtil.login), registers the account given
 * as -Dusername and -Dpassword, then logs in again with the saved account. It prints each screen,
 * toast and login result.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Rule
	public GameDriver game = new GameDriver();

	/**
	 * How many toasts had been shown at the last print; printToasts compares it with the current
	 * count.
	 */
	private int toastsPrinted;

	@Test
	public void run() throws Exception {
		// Makes GameDriver print each screen it opens and each login result.
		game.log = System.out;
		Activity login = game.login("level1");
		view(login, "register_button").performClick();
		Activity register = game.next(login);

		TextView username = view(register, "register_account_edittext");
		username.requestFocus();
		// Falls back to alice01 and secret1 when the properties are not set.
		username.setText(System.getProperty("username", "alice01"));
		view(register, "register_password_edittext").requestFocus();
		// Prints the username check's toast, if any, such as a taken name.
		printToasts();
		((TextView) view(register, "register_password_edittext"))
				.setText(System.getProperty("password", "secret1"));
		((CheckBox) view(register, "terms_of_service")).setChecked(true);
		view(register, "register_now_button").performClick();
		// A refusal or a timeout ends the run here, since there would be no saved account to log
		// in with.
		if (!settle(register, () -> game.results.size() == 1)) {
			System.out.println("no login result");
			return;
		}

		// Registration saved the account, so this opens the re-login screen.
		Activity again = game.login("level2");
		System.out.println("account shown: "
				+ ((TextView) view(again, "account_again_textview")).getText());
		view(again, "login_again_button").performClick();
		if (!settle(again, () -> game.results.size() == 2)) {
			System.out.println("no login result");
		}
	}

	/**
	 * Idles the main looper, printing each new toast, until done holds or a toast other than
	 * "logging in" shows, for ten seconds at most. Returns whether done holds.
	 */
	private boolean settle(Activity screen, BooleanSupplier done) throws InterruptedException {
		String loging = GameDriver.string(screen, "loging");
		boolean refused = false;
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && !refused && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = printToasts();
			// Any toast but the logging-in one counts as a refusal: username_is_used, for example,
			// stops the loop early.
			refused |= text != null && !text.equals(loging);
			Thread.sleep(10);
		}
		// Returns done's value even when the loop stopped on a refusal or on the deadline.
		return done.getAsBoolean();
	}

	/** Prints the toast shown since the last call, if any, and returns its text. */
	private String printToasts() {
		// Compares counts rather than text, so the same message shown twice still prints twice;
		// when two toasts show between calls, only the latest is printed.
		if (toastsPrinted == ShadowToast.shownToastCount()) {
			return null;
		}
		toastsPrinted = ShadowToast.shownToastCount();
		String text = ShadowToast.getTextOfLatestToast();
		System.out.println("toast: " + text);
		return text;
	}
}
