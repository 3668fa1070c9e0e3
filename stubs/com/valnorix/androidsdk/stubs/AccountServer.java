package com.valnorix.androidsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's account server, which cannot be reached here: it answers sdk.userverify.php,
 * sdk.reg.php and sdk.login.php on a free loopback port, keeps accounts in memory and computes every
 * reply from the request ("ok…" or "fail:<code>"). Tests and the example start it and point the
 * system property sdk.server at {@link #address()}.
 */
public class AccountServer {

	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, Integer> userids = new ConcurrentHashMap<>();
	private final Map<String, String> cookies = new ConcurrentHashMap<>();
	private final AtomicInteger nextUserid = new AtomicInteger(1000);

	public AccountServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		String reply;
		if (path.endsWith("/sdk.userverify.php")) {
			reply = userverify(form);
		} else if (path.endsWith("/sdk.reg.php")) {
			reply = reg(form);
		} else if (path.endsWith("/sdk.login.php")) {
			reply = login(form);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String userverify(Map<String, String> form) {
		String username = form.get("username");
		if (!signed(form, username, form.get("gameid"))) {
			return "fail:1";
		}
		return passwords.containsKey(username) ? "fail:4" : "ok";
	}

	private String reg(Map<String, String> form) {
		String username = form.get("username");
		String password = form.get("password");
		if (!signed(form, username, password, form.get("gameid"))) {
			return "fail:1";
		}
		if (passwords.putIfAbsent(username, password) != null) {
			return "fail:4";
		}
		userids.put(username, nextUserid.getAndIncrement());
		return "ok:" + userids.get(username);
	}

	private String login(Map<String, String> form) {
		String username = form.get("username");
		String password = form.getOrDefault("password", "");
		String logintype = form.get("logintype");
		if (!signed(form, username, form.get("gameid"), password, logintype)) {
			return "fail:1";
		}
		if ("2".equals(logintype)) {
			String owner = cookies.get(username);
			return owner == null ? "fail:7" : loggedIn(owner);
		}
		return password.equals(passwords.get(username)) ? loggedIn(username) : "fail:6";
	}

	private String loggedIn(String username) {
		String cookie = UUID.randomUUID().toString().replace("-", "");
		cookies.put(cookie, username);
		return "ok:" + userids.get(username) + ":" + username + ":" + cookie;
	}

	/** The sign must be the lowercase hex MD5 of the values joined in order. */
	private static boolean signed(Map<String, String> form, String... values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			joined.append(value);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(joined.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest)).equals(form.get("sign"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
