/*
 * Tests the register screen, reached from the login screen's register button. enterUsername moves
 * focus off the username field, which triggers the username check; registerWith sets the password
 * and the terms box and taps register. A successful registration also logs in, so the game gets a
 * result and the account is saved. One test runs its own HttpServer that accepts the registration
 * but answers the login with an empty body.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnorix.androidsdk.ui.LoginActivity;
import com.valnorix.androidsdk.ui.RegisterActivity;
import com.valnorix.androidsdk.util.ViewUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Rule
	public GameDriver driver = new GameDriver();
	private Activity register;

	@Before
	public void start() throws Exception {
		Activity login = driver.login("extra");
		view(login, "register_button").performClick();
		register = driver.next(login);
		assertTrue(register instanceof RegisterActivity);
		// Opening the register screen also finishes the login screen.
		assertTrue(login.isFinishing());
	}

	/** Types the username and leaves its field for the password's, as a player does. */
	private void enterUsername(String username) {
		View field = view(register, "register_account_edittext");
		field.requestFocus();
		((TextView) field).setText(username);
		// Leaving the field triggers the username check, as a player's move to the password field
		// would.
		view(register, "register_password_edittext").requestFocus();
	}

	private void registerWith(String password, boolean terms) {
		((TextView) view(register, "register_password_edittext")).setText(password);
		((CheckBox) view(register, "terms_of_service")).setChecked(terms);
		view(register, "register_now_button").performClick();
	}

	@Test
	public void registerLogsInHandsResultToGameAndKeepsAccount() {
		enterUsername("alice01");
		registerWith("secret1", true);
		await(() -> !driver.results.isEmpty());

		String cookie = ViewUtil.queryUsernameAndCookie().get("alice01");
		// Registration ends in a login: one result, the new cookie followed by ':' and the
		// extradata.
		assertEquals(Arrays.asList(cookie + ":extra"), driver.results);
		assertEquals("alice01:" + cookie, ViewUtil.sp.getString("currentuser", ""));
		assertTrue(register.isFinishing());
	}

	@Test
	public void usernameFormIsCheckedOnLeavingTheField() {
		View mark = view(register, "register_account_imageview");
		enterUsername("A!");
		awaitToast(register, "account_regular");
		// A refused name shows the mark next to the field as well as the toast.
		assertEquals(View.VISIBLE, mark.getVisibility());

		// Cleared so that the null check below sees only toasts from the second name.
		ShadowToast.reset();
		enterUsername("bob.smith@mail.example");
		// The check finishes off the main thread, so the mark's hiding has to be awaited.
		await(() -> mark.getVisibility() == View.GONE);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takenUsernameIsRefusedAtUserverifyAndAtReg() throws Exception {
		driver.registerElsewhere("alice01", "other1");
		enterUsername("alice01");
		// A taken name is refused already when leaving the field.
		awaitToast(register, "username_is_used");
		assertEquals(View.VISIBLE, view(register, "register_account_imageview").getVisibility());

		enterUsername("carol01");
		await(() -> view(register, "register_account_imageview").getVisibility() == View.GONE);
		// Taken after carol01 passed the field check, so only the registration request itself
		// refuses it.
		driver.registerElsewhere("carol01", "other1");
		registerWith("secret1", true);
		awaitToast(register, "register_fail");
		assertTrue(driver.results.isEmpty());
	}

	@Test
	public void emptyLoginReplyAfterRegistrationShowsNoResult() throws Exception {
		// A server that takes the registration, then answers the login with an empty body.
		HttpServer empty = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("login.php") ? new byte[0]
					: "ok".getBytes(StandardCharsets.UTF_8);
			// Length -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
			// body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		// Overrides the driver's server for this test only; after() clears the property.
		System.setProperty("sdk.server", "http://127.0.0.1:" + empty.getAddress().getPort());
		try {
			enterUsername("alice01");
			registerWith("secret1", true);
			// Waits up to ten seconds for each thread whose class is declared inside
			// RegisterActivity, such as the request threads, so the empty reply has been handled.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(RegisterActivity.class.getName())) {
					thread.join(10000);
				}
			}
			// Runs whatever those threads posted to the main thread before the asserts.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			empty.stop(0);
		}
		assertTrue(driver.results.isEmpty());
		assertTrue(ViewUtil.queryUsernameAndCookie().isEmpty());
		// An empty login reply gives no result, saves no account and leaves the screen open.
		assertFalse(register.isFinishing());
	}

	@Test
	public void passwordLengthAndTermsStopRegistration() {
		enterUsername("alice01");
		// Passwords of 5 and of 21 characters are both refused, while the 7-character one is
		// accepted elsewhere.
		registerWith("12345", true);
		awaitToast(register, "password_regular");
		// Without the reset the previous password_regular toast would satisfy the next wait at
		// once.
		ShadowToast.reset();
		registerWith("123456789012345678901", true);
		awaitToast(register, "password_regular");
		registerWith("secret1", false);
		awaitToast(register, "note_of_service");
		// None of the three attempts saved an account.
		assertTrue(ViewUtil.queryUsernameAndCookie().isEmpty());
	}

	@Test
	public void returnArrowOpensLoginAndServiceLinkOpensTerms() {
		view(register, "service_link").performClick();
		Intent terms = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		// The terms link starts a view intent for an http page.
		assertEquals("http", terms.getData().getScheme());

		view(register, "return_arrow").performClick();
		assertTrue(driver.next(register) instanceof LoginActivity);
		// The return arrow opens the login screen and finishes this one.
		assertTrue(register.isFinishing());
	}
}
