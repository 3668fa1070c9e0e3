/*
 * A JUnit rule that acts as the game around every test: before starts AccountServer, points
 * HttpTool at it through the sdk.server property, builds a plain host Activity and calls
 * ViewUtil.init with an observer that collects login results. Tests then call login and next to
 * open each screen the SDK starts, and await or awaitToast to drive the main looper until
 * background replies land. after stops the server and clears the property, so each test begins
 * against a fresh server.
 */
package com.valnorix.androidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.interf.IKXResultObserver;
import com.valnorix.androidsdk.stubs.AccountServer;
import com.valnorix.androidsdk.util.ConstantUtil;
import com.valnorix.androidsdk.util.HttpTool;
import com.valnorix.androidsdk.util.ResourceUtil;
import com.valnorix.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game's part for the tests and the example, as a JUnit rule: starts the stand-in account
 * server, joins the SDK through ViewUtil.init and ViewUtil.login, opens each screen that the SDK
 * starts as Android would, and waits for the server's replies on the main looper.
 */
public class GameDriver extends ExternalResource {

	/**
	 * Created in before; a test may stop it to simulate an unreachable server.
	 */
	public AccountServer server;
	public Activity game;
	/**
	 * Every login result in arrival order; tests wait on its size, which also counts results from
	 * earlier logins in the same test.
	 */
	public final List<String> results = new ArrayList<String>();
	/** Where the example prints each screen that opens and each login result; null in tests. */
	public PrintStream log;

	@Override
	protected void before() throws IOException {
		server = new AccountServer();
		// Set before any request, so every HttpTool call in the test goes to this server.
		System.setProperty("sdk.server", server.address());
		// setup runs the host Activity through create, start and resume, so it can start screens.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Of these values, only the gameid "7" is read in this file, by registerElsewhere's
		// request and sign.
		ViewUtil.init(game, "7", "1", "1.0", "f1", new IKXResultObserver() {
			public void loginResult(String loginResult) {
				results.add(loginResult);
				if (log != null) {
					log.println("loginResult: " + loginResult);
				}
			}

			// The other callbacks are ignored; only login results are recorded.
			public void logoutResult(String logoutResult) {
			}

			public void startsResult(String startsResult) {
			}

			public void addroleResult(String addroleResult) {
			}

			public void iospayResult(String iospayResult) {
			}
		});
	}

	/** Registers an account on the stand-in server, as another player would. */
	public void registerElsewhere(String username, String password) throws IOException {
		// The path has its '/' at index 0, so HttpTool appends it whole to the server address; the
		// sign joins username, password and gameid in the same order as the fields, and the reply
		// body is ignored.
		HttpTool.getRequestInfo("/sdk.reg.php", new ArrayList<BasicNameValuePair>(Arrays.asList(
				new BasicNameValuePair("username", username),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("gameid", ViewUtil.mGameid),
				new BasicNameValuePair("sign", ConstantUtil.getSign(username, password,
						ViewUtil.mGameid)))), 2);
	}

	/** Saves an account as a login on the device would have. */
	public void saveAccount(String username, String cookie) {
		// Only the username and cookie are set, the two fields that saveUsernameAndCookie reads.
		LoginResultBean saved = new LoginResultBean();
		saved.setUsername(username);
		saved.setCookie(cookie);
		ViewUtil.saveUsernameAndCookie(saved);
	}

	/** ViewUtil.login, then the screen that it opens. */
	public Activity login(String extradata) {
		// ViewUtil.login only records a startActivity on the host; next is what actually opens
		// that screen.
		ViewUtil.login(game, extradata);
		return next(game);
	}

	/** Opens the screen that {@code from} started last, focused as on a device. */
	public Activity next(Activity from) {
		// Removes the intent from the shadow's queue; when nothing was started it is null and the
		// next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			// Building with the intent gives the screen its extras; setup takes it through create,
			// start and resume.
			ActivityController<? extends Activity> controller = Robolectric
					.buildActivity(screen, intent).setup();
			// setup does not deliver window focus, so it is sent here for code that waits on
			// focus.
			controller.windowFocusChanged(true);
			if (log != null) {
				log.println("screen: " + screen.getSimpleName());
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
	 * the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity screen, String id) {
		return (T) screen.findViewById(ResourceUtil.getResourcesIdByName(screen, "id", id));
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(View root, String id) {
		return (T) root.findViewById(ResourceUtil.getResourcesIdByName(root.getContext(), "id", id));
	}

	public static String string(Activity screen, String name) {
		return screen.getString(ResourceUtil.getResourcesIdByName(screen, "string", name));
	}

	/** Idles the main looper until done holds, for ten seconds at most. */
	public static void await(BooleanSupplier done) {
		// Ten seconds of wall time, spent between idling the looper and sleeping.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// Runs whatever background threads have posted to the main thread, such as handler
			// messages carrying server replies.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives request threads time to finish between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Checked once more after the loop, so an expired deadline with done still false fails as
		// "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits until the latest toast is the named string. */
	public static void awaitToast(Activity screen, String name) {
		String text = string(screen, name);
		// String.valueOf turns "no toast yet" (null) into "null", so the comparison is false
		// rather than a NullPointerException.
		await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Override
	protected void after() {
		server.stop();
		// Cleared so a later test does not send requests to a stopped server.
		System.clearProperty("sdk.server");
	}
}
