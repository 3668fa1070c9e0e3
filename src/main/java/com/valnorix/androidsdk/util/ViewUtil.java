/*
 * Holds the SDK's process-wide static state and is its entry point. init must run first: it stores
 * the game's values and observer and opens the "valnorix_sdk" preferences, and every other method
 * here dereferences sp or mObserver. login picks a screen from the saved accounts, which live in
 * sp as a string set that is read into a map, changed and written back whole.
 */
package com.valnorix.androidsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.interf.IKXResultObserver;
import com.valnorix.androidsdk.ui.LoginActivity;
import com.valnorix.androidsdk.ui.LoginAgainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's start: a game calls init once, then login. Also keeps the game's values, the saved
 * accounts (username to cookie) and the observer that receives the login result.
 */
public class ViewUtil {

	/**
	 * Preference key of the saved-account string set; the tests also read the "currentuser" key
	 * from the same sp.
	 */
	private static final String ACCOUNTS = "accounts";

	public static String mGameid;
	public static String mServerid;
	public static String mAppversion;
	public static String mF;
	public static String login_extradata;
	public static SharedPreferences sp;

	/**
	 * Null until init, so notifyLoginResult before init throws a NullPointerException.
	 */
	private static IKXResultObserver mObserver;

	public static void init(Context context, String gameid, String serverid, String appversion,
			String f, IKXResultObserver observer) {
		mGameid = gameid;
		mServerid = serverid;
		mAppversion = appversion;
		mF = f;
		mObserver = observer;
		sp = context.getSharedPreferences("valnorix_sdk", Context.MODE_PRIVATE);
	}

	/** Opens the re-login screen when an account is saved, else the login screen. */
	public static void login(Activity activity, String extradata) {
		login_extradata = extradata;
		// Any saved account at all, even one with a stale cookie, sends the player to the re-login
		// screen.
		Class<?> screen = queryUsernameAndCookie().isEmpty() ? LoginActivity.class
				: LoginAgainActivity.class;
		// Started from an Activity, so no new-task flag is needed; GameDriver.next picks this
		// intent up in the tests.
		activity.startActivity(new Intent(activity, screen));
	}

	public static void notifyLoginResult(String loginResult) {
		mObserver.loginResult(loginResult);
	}

	/** The saved accounts, stored in sp as "username:cookie" entries. */
	public static HashMap<String, String> queryUsernameAndCookie() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The default empty set covers a first run; a set's order is not kept, so the map says
		// nothing about which account was saved last.
		for (String entry : sp.getStringSet(ACCOUNTS, new HashSet<String>())) {
			// Splits at the first colon: "alice01:a:b" gives key "alice01" and value "a:b"; an
			// entry with no colon makes substring(0, -1) throw.
			int colon = entry.indexOf(':');
			map.put(entry.substring(0, colon), entry.substring(colon + 1));
		}
		return map;
	}

	public static void putUsernameAndCookie2sp(HashMap<String, String> map) {
		// A new set is built each time rather than editing the one getStringSet returned, which
		// Android requires for the change to be written.
		Set<String> entries = new HashSet<String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			entries.add(entry.getKey() + ":" + entry.getValue());
		}
		// commit writes synchronously, so a queryUsernameAndCookie right after sees the new set.
		sp.edit().putStringSet(ACCOUNTS, entries).commit();
	}

	public static void saveUsernameAndCookie(LoginResultBean loginResultBean) {
		HashMap<String, String> map = queryUsernameAndCookie();
		// A username already saved has its cookie replaced, never duplicated.
		map.put(loginResultBean.getUsername(), loginResultBean.getCookie());
		putUsernameAndCookie2sp(map);
	}
}
