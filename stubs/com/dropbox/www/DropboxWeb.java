/*
 * Stand-in for dropbox.com on this machine (127.0.0.1:443, HTTPS): the shared
 * links that the app reads its settings and big block zips through, served
 * from the local folder that plays the Dropbox account (system property
 * "filmop.dropbox"), and a plain stand-in of the OAuth 1 web sign-in that
 * DropboxApi.getAccessToken walks, for the one account given by the system
 * properties "filmop.dropbox.email" and "filmop.dropbox.password".
 * The code's host names reach it through the hosts file
 * beside this file (-Djdk.net.hosts.file), and the JVM trusts its key store
 * standin.p12 (-Djavax.net.ssl.keyStore and -Djavax.net.ssl.trustStore).
 */
package com.dropbox.www;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Plays dropbox.com over HTTPS on this machine, but unlike the real service it serves only three
 * things: shared-link redirects, file content from a local folder, and an OAuth 1 sign-in for one
 * account, with all its state kept in memory.
 */
public class DropboxWeb {

	private static final String SHARED_LINK = "/s/dl/";

	private static final String CONTENT = "/content/";

	private static final String USER_ID = "1";

	private static final SecureRandom RANDOM = new SecureRandom();

	/* sign-in session (cookie) -> its form token "t" */
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private static final Set<String> signedIn = ConcurrentHashMap.newKeySet();

	/* request token -> {token secret, consumer key, consumer secret} */
	private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();

	private static final Set<String> authorized = ConcurrentHashMap.newKeySet();

	/* Starts the stand-in, unless it already serves this machine. */
	public static void start() throws Exception {
		HttpsServer server;
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext(SHARED_LINK, DropboxWeb::sharedLink);
		server.createContext(CONTENT, DropboxWeb::content);
		server.createContext("/m/login", DropboxWeb::signIn);
		server.createContext("/home", DropboxWeb::signIn);
		server.createContext("/1/oauth/", DropboxWeb::signIn);
		server.start();
	}

	/* A shared link answers, as Dropbox does, with a redirect to the file's content. */
	private static void sharedLink(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(SHARED_LINK.length());
		if (!file(path).isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Location", "https://www.dropbox.com" + CONTENT + path);
			exchange.sendResponseHeaders(302, -1);
		}
		exchange.close();
	}

	private static void content(HttpExchange exchange) throws IOException {
		File file = file(exchange.getRequestURI().getPath().substring(CONTENT.length()));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file.toPath(), body);
			}
		}
		exchange.close();
	}

	static File file(String path) {
		return new File(System.getProperty("filmop.dropbox"), path);
	}

	private static void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String session = cookie(exchange);
		String t = session != null ? sessions.get(session) : null;
		boolean signedInSession = t != null && signedIn.contains(session);
		boolean signedInForm = signedInSession && t.equals(form.get("t"));
		String token = form.getOrDefault("oauth_token", "");
		switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
		// Unlike the real service, which checks the app key against a registered app, any consumer
		// key is accepted here, and the signature without its trailing "&" is kept as the consumer
		// secret that the PLAINTEXT signature at access_token must repeat.
		case "POST /1/oauth/request_token":
			String secret = random();
			token = random();
			requestTokens.put(token, new String[] { secret, String.valueOf(form.get("oauth_consumer_key")),
					String.valueOf(form.get("oauth_signature")).replaceAll("&$", "") });
			send(exchange, 200, "oauth_token_secret=" + secret + "&oauth_token=" + token);
			return;
		case "GET /m/login":
			session = random();
			sessions.put(session, random());
			exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
			send(exchange, 200, "<html><body><form action=\"/m/login\" method=\"post\">"
					+ "<input type=\"hidden\" name=\"t\" value=\"" + sessions.get(session) + "\"/>"
					+ "<input type=\"text\" name=\"login_email\"/>"
					+ "<input type=\"password\" name=\"login_password\"/>"
					+ "<input type=\"hidden\" name=\"cont\" value=\"/home\"/>"
					+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
			return;
		case "POST /m/login":
			// Only the one account given by the system properties can sign in, and if either
			// property is missing every sign-in fails, because equals with null is false.
			boolean account = form.get("login_email") != null
					&& form.get("login_email").equals(System.getProperty("filmop.dropbox.email"))
					&& form.get("login_password") != null
					&& form.get("login_password").equals(System.getProperty("filmop.dropbox.password"));
			if (t != null && t.equals(form.get("t")) && account) {
				signedIn.add(session);
				send(exchange, 200, "<html><body><p>Signed in</p></body></html>");
			} else {
				send(exchange, 403, "<html><body><p>Wrong e-mail or password</p></body></html>");
			}
			return;
		case "GET /home":
			send(exchange, 200, signedInSession ? "<html><body><form action=\"/1/oauth/authorize\" method=\"post\">"
					+ "<input type=\"hidden\" name=\"t\" value=\"" + t + "\"/></form></body></html>"
					: "<html><body><p>Please sign in</p></body></html>");
			return;
		case "POST /1/oauth/authorize":
			if (signedInForm && requestTokens.containsKey(token)) {
				send(exchange, 200, "<html><body><form action=\"/1/oauth/authorize_submit\" method=\"post\">"
						+ "<input type=\"hidden\" name=\"t\" value=\"" + t + "\"/>"
						+ "<input type=\"hidden\" name=\"user_id\" value=\"" + USER_ID + "\"/>"
						+ "<input type=\"submit\" name=\"allow_access\" value=\"Allow\"/></form></body></html>");
				return;
			}
			break;
		case "POST /1/oauth/authorize_submit":
			if (signedInForm && requestTokens.containsKey(token) && USER_ID.equals(form.get("user_id"))
					&& "Allow".equals(form.get("allow_access"))) {
				authorized.add(token);
				send(exchange, 200, "<html><body><p>Access allowed</p></body></html>");
				return;
			}
			break;
		case "POST /1/oauth/access_token":
			String[] request = requestTokens.get(token);
			if (request != null && authorized.remove(token) && request[1].equals(form.get("oauth_consumer_key"))
					&& (request[2] + "&" + request[0]).equals(form.get("oauth_signature"))) {
				requestTokens.remove(token);
				send(exchange, 200, "oauth_token_secret=" + random() + "&oauth_token=" + random()
						+ "&uid=" + USER_ID);
				return;
			}
			break;
		default:
			send(exchange, 404, "Not found");
			return;
		}
		send(exchange, 403, "<html><body><p>Not allowed</p></body></html>");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String cookie(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies != null ? cookies.split(";") : new String[0]) {
			if (cookie.trim().startsWith("session=")) {
				return cookie.trim().substring("session=".length());
			}
		}
		return null;
	}

	private static String random() {
		return new BigInteger(80, RANDOM).toString(36);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
