/*
 * Static helpers that read the clock, the device build, the device id, the Wi-Fi MAC and two SDK
 * strings from resources, and compute an MD5 request signature. All are stateless, and the string
 * lookups go through ResourceUtil by name. GameDriver builds a registration sign from username,
 * password and gameid in that order.
 */
package com.valnorix.androidsdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device and SDK values that every request carries, and the request signature.
 */
public class ConstantUtil {

	/** Seconds since 1970, as text. */
	public static String getTimestamp() {
		// Integer division drops the milliseconds: 1700000000999 ms becomes "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getDevicetype() {
		return Build.MODEL;
	}

	public static String getDeviceversion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceudid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDevicemac(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The WifiManager is taken from the application context rather than from the Context that
		// was passed in.
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String getSdktitle(Context context) {
		// Looked up by name, so a missing string resource gives id 0 and getString throws.
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdk_title"));
	}

	public static String getSdkversion(Context context) {
		return context.getString(ResourceUtil.getResourcesIdByName(context, "string", "sdk_version"));
	}

	/** Lowercase hex MD5 of the values joined in the order given. */
	public static String getSign(String... values) {
		StringBuilder joined = new StringBuilder();
		// Values are appended with no separator and in argument order, so swapping two arguments
		// changes the sign; a null value appends the text "null".
		for (String value : values) {
			joined.append(value);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(joined.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits, so 0x0a gives "0a" and -1 gives "ff", always
				// 32 characters in total.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5, so this is not expected; wrapping it keeps getSign
			// free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
