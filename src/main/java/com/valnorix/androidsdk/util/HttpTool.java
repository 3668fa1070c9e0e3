/*
 * POSTs a form to a URL and returns the reply body as UTF-8 text, throwing IOException on any
 * connection failure or non-200 status. The form is built first, then a single HttpURLConnection
 * is opened, written, checked and read, and it is disconnected in every case. The type argument is
 * passed in but never read here.
 */
package com.valnorix.androidsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the SDK's requests to the account server. When the system property sdk.server is set (for
 * example http://127.0.0.1:8090), each request goes to that address followed by the path of the
 * given URL from its last '/'.
 */
public class HttpTool {

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Type 2 POSTs the params form-encoded in UTF-8 and returns the reply body. A failed connection
	 * or a reply other than 200 is an IOException.
	 */
	public static String getRequestInfo(String url, List<BasicNameValuePair> params, int type)
			throws IOException {
		String server = System.getProperty("sdk.server");
		if (server != null) {
			// Everything from the last '/' is kept: with server S, "/sdk.reg.php" becomes
			// "S/sdk.reg.php"; a URL containing no '/' makes substring(-1) throw.
			url = server + url.substring(url.lastIndexOf('/'));
		}

		StringBuilder form = new StringBuilder();
		for (BasicNameValuePair param : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as an empty one, "name=".
			String value = param.getValue() == null ? "" : param.getValue();
			// URLEncoder encodes a space as '+', so "a b" is sent as "a+b".
			form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both limits are 15000 ms, so a server that stalls surfaces as an IOException after
			// 15 seconds rather than blocking the calling thread.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Closing the stream finishes the body before getResponseCode sends the request and
			// reads the status.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, including other 2xx codes, throws without reading the
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// The whole body is decoded at once, so a multi-byte character split across two
				// 4096-byte reads stays intact.
				return body.toString("UTF-8");
			}
		} finally {
			// Runs whether the request succeeded or threw, so no connection is left open.
			connection.disconnect();
		}
	}
}
