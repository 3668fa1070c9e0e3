/*
 * Tests the login screen that ViewUtil.login opens when no account is saved. Before each test
 * alice01 is registered on AccountServer, and enter types both fields and taps login. Success
 * shows up as a result in the driver, a saved account and a finished screen; each failure path is
 * told apart by the toast it shows.
 */
package com.valnorix.androidsdk;

import static com.valnorix.androidsdk.GameDriver.await;
import static com.valnorix.androidsdk.GameDriver.awaitToast;
import static com.valnorix.androidsdk.GameDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valnorix.androidsdk.util.ViewUtil;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public GameDriver driver = new GameDriver();
	private Activity login;

	@Before
	public void start() throws Exception {
		// Registered here because preferences start empty in each test, so login always opens the
		// login screen.
		driver.registerElsewhere("alice01", "secret1");
		login = driver.login("extra");
	}

	private void enter(String username, String password) {
		((TextView) view(login, "account_edittext")).setText(username);
		((TextView) view(login, "password_edittext")).setText(password);
		view(login, "login_button").performClick();
	}

	@Test
	public void loginHandsCookieAndExtradataToGameAndKeepsAccount() {
		// The spaces around the name are trimmed, since the account is found under "alice01".
		enter(" alice01 ", "secret1");
		await(() -> !driver.results.isEmpty());

		String cookie = ViewUtil.queryUsernameAndCookie().get("alice01");
		// Exactly one result, the cookie followed by ':' and the extradata given to login.
		assertEquals(Arrays.asList(cookie + ":extra"), driver.results);
		assertEquals("alice01:" + cookie, ViewUtil.sp.getString("currentuser", ""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginWithoutRememberPasswordKeepsNoAccount() {
		((CheckBox) view(login, "remember_password")).setChecked(false);
		enter("alice01", "secret1");
		await(() -> !driver.results.isEmpty());

		assertTrue(ViewUtil.queryUsernameAndCookie().isEmpty());
		assertEquals("", ViewUtil.sp.getString("currentuser", ""));
	}

	@Test
	public void wrongPasswordShowsItsToastAndNoResult() {
		enter("alice01", "secret2");
		awaitToast(login, "u_p_not_pass");
		assertTrue(driver.results.isEmpty());
		// A refused password leaves the screen open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldsAndNoNetworkSendNothing() {
		enter("", "secret1");
		awaitToast(login, "username_not_empty");
		// A password of only a space counts as empty.
		enter("alice01", " ");
		awaitToast(login, "password_not_empty");

		ConnectivityManager manager = (ConnectivityManager) login
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes NetTool report false, so the login stops before any request.
		shadowOf(manager).setActiveNetworkInfo(null);
		enter("alice01", "secret1");
		awaitToast(login, "network_unavailable");
		// Exactly three toasts means that each check stopped before anything else toasted.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void unreachableServerShowsNetworkNotGood() {
		// The stopped server makes the request throw IOException, which shows network_not_good.
		driver.server.stop();
		enter("alice01", "secret1");
		awaitToast(login, "network_not_good");
		assertTrue(driver.results.isEmpty());
	}
}
