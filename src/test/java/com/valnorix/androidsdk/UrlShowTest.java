/*
 * Runs UrlShowActivity under Robolectric, starting it with a url extra. It checks that its WebView
 * has JavaScript on and loads that url, and that a link followed inside the page loads in the same
 * WebView. Back first steps back through the page history, and only then closes the screen. The
 * close view also closes the screen.
 */
package com.valnorix.androidsdk;

import static com.valnorix.androidsdk.GameDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.valnorix.androidsdk.ui.UrlShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlShowTest {

	@Test
	public void pageLoadsWithJavaScriptKeepsLinksInsideAndGoesBack() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UrlShowActivity.class)
				.putExtra("url", "https://www.gamesdk.example/notice.html");
		// setup() takes the activity through create, start and resume, so the views exist and the
		// first load has run before any check.
		Activity screen = Robolectric.buildActivity(UrlShowActivity.class, intent).setup().get();
		WebView web = view(screen, "url_webview");
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("https://www.gamesdk.example/notice.html", shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView fetches nothing: each page load is recorded in its history by hand.
		shadowOf(web).pushEntryToHistory("https://www.gamesdk.example/notice.html");

		// A true return means the screen handles the link itself, and the next assert shows it
		// reloads the same WebView with it.
		assertTrue(shadowOf(web).getWebViewClient()
				.shouldOverrideUrlLoading(web, "https://www.gamesdk.example/rules.html"));
		assertEquals("https://www.gamesdk.example/rules.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("https://www.gamesdk.example/rules.html");

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Exactly one goBack shows Back went to the page history instead of closing the screen.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals("https://www.gamesdk.example/notice.html", web.getUrl());
		// With no page left to go back to, Back closes the screen.
		screen.dispatchKeyEvent(back);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());

		// A new activity is built because the first is already finishing, so the close click is
		// tested on its own.
		screen = Robolectric.buildActivity(UrlShowActivity.class, intent).setup().get();
		view(screen, "url_close_imagevew").performClick();
		assertTrue(screen.isFinishing());
	}
}
