/*
 * Tests the re-login screen that ViewUtil.login opens once an account is saved. loginOnce
 * registers an account and logs it in through the login screen so that a cookie issued by
 * AccountServer is saved, and the tests then drive LoginAgainActivity's button, its drop-down of
 * saved accounts and its links. The drop-down's rows are found in the latest popup window and are
 * tapped like those of OptionsAdapter, with the main looper idled so that their handler messages
 * run.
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
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valnorix.androidsdk.ui.ForgotPasswordActivity;
import com.valnorix.androidsdk.ui.LoginActivity;
import com.valnorix.androidsdk.ui.LoginAgainActivity;
import com.valnorix.androidsdk.util.ViewUtil;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginAgainTest {

	@Rule
	public GameDriver driver = new GameDriver();

	/** Registers the account and logs it in on the login screen (switching to it), which keeps it. */
	private void loginOnce(String username) throws Exception {
		// The account must exist on the server before the login screen can log it in.
		driver.registerElsewhere(username, "secret1");
		Activity login = driver.login("first");
		// From the second call on an account is saved, so login opens the re-login screen and
		// change_account leads to the login screen.
		if (login instanceof LoginAgainActivity) {
			view(login, "change_account").performClick();
			login = driver.next(login);
		}
		((TextView) view(login, "account_edittext")).setText(username);
		((TextView) view(login, "password_edittext")).setText("secret1");
		view(login, "login_button").performClick();
		// The screen finishes only after a successful reply, so this waits for the login to
		// complete.
		await(login::isFinishing);
	}

	private static String shown(Activity again) {
		return ((TextView) view(again, "account_again_textview")).getText().toString();
	}

	/** Opens the drop-down and taps the row's view with the given id. */
	private static void tapRow(Activity again, String username, String id) {
		view(again, "account_drop_imageview").performClick();
		// Lets the popup show before its list is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = view(shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView(), "account_listview");
		// Rows are matched on their shown name, the part of the saved entry before the colon.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) view(list.getChildAt(i), "item_textview");
			if (name.getText().toString().equals(username)) {
				view(list.getChildAt(i), id).performClick();
				// Delivers the handler message that the tap posted, so the screen has acted on it
				// when tapRow returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row for " + username);
	}

	@Test
	public void loginAgainWithSavedCookieHandsResultToGame() throws Exception {
		loginOnce("alice01");
		Activity again = driver.login("second");
		assertTrue(again instanceof LoginAgainActivity);
		assertEquals("alice01", shown(again));

		view(again, "login_again_button").performClick();
		// Two results: one from loginOnce and one from this re-login.
		await(() -> driver.results.size() == 2);
		String cookie = ViewUtil.queryUsernameAndCookie().get("alice01");
		// The result is the saved cookie, then ':', then this call's extradata.
		assertEquals(cookie + ":second", driver.results.get(1));
		// "currentuser" holds "username:cookie" for the account that logged in last.
		assertEquals("alice01:" + cookie, ViewUtil.sp.getString("currentuser", ""));
		assertTrue(again.isFinishing());
	}

	@Test
	public void refusedCookieShowsCookieFail() {
		// A cookie that the server never issued, so it refuses the re-login.
		driver.saveAccount("alice01", "stale");
		Activity again = driver.login("x");
		assertEquals("alice01", shown(again));

		view(again, "login_again_button").performClick();
		awaitToast(again, "cookie_fail");
		assertTrue(driver.results.isEmpty());
		// A refused cookie leaves the screen open and sends the game nothing.
		assertFalse(again.isFinishing());
	}

	@Test
	public void dropDownSelectsAndDeletesSavedAccounts() throws Exception {
		loginOnce("alice01");
		loginOnce("bob01");
		Activity again = driver.login("x");
		// With two saved accounts the one shown is the one that logged in last, bob01.
		assertEquals("bob01", shown(again));

		tapRow(again, "alice01", "item_relativelayout");
		assertEquals("alice01", shown(again));
		view(again, "login_again_button").performClick();
		// Three results: two from the loginOnce calls and this re-login.
		await(() -> driver.results.size() == 3);
		assertTrue(ViewUtil.sp.getString("currentuser", "").startsWith("alice01:"));

		again = driver.login("x");
		// Deleting the account that is not shown removes it from the saved set and leaves alice01
		// showing.
		tapRow(again, "bob01", "item_delimage");
		assertEquals("alice01", shown(again));
		assertEquals(Collections.singleton("alice01"), ViewUtil.queryUsernameAndCookie().keySet());

		// Deleting the last saved account sends the player to the login screen and closes this
		// one.
		tapRow(again, "alice01", "item_delimage");
		assertTrue(ViewUtil.queryUsernameAndCookie().isEmpty());
		assertTrue(driver.next(again) instanceof LoginActivity);
		assertTrue(again.isFinishing());
	}

	@Test
	public void shownAccountIsTheLastSavedWhenNoCurrentUser() {
		driver.saveAccount("alice01", "c1");
		// "currentuser" names an account that is not saved, so the screen falls back to a saved
		// one.
		ViewUtil.sp.edit().putString("currentuser", "gone:c0").commit();
		assertEquals("alice01", shown(driver.login("x")));
	}

	@Test
	public void changeAccountAndForgotPasswordOpenTheirScreens() throws Exception {
		// Nothing is saved yet, so this is the login screen.
		Activity login = driver.login("x");
		view(login, "login_forgot_password").performClick();
		Activity forgot = driver.next(login);
		assertTrue(forgot instanceof ForgotPasswordActivity);
		view(forgot, "forgot_password_return_arrow").performClick();
		// The return arrow only finishes the screen.
		assertTrue(forgot.isFinishing());

		loginOnce("alice01");
		Activity again = driver.login("x");
		view(again, "login_again_forgot_password").performClick();
		assertTrue(driver.next(again) instanceof ForgotPasswordActivity);
		view(again, "change_account").performClick();
		assertTrue(driver.next(again) instanceof LoginActivity);
		// change_account opens the login screen and finishes the re-login screen.
		assertTrue(again.isFinishing());
	}
}
