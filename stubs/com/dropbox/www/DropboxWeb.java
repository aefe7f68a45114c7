/*
 * Stand-in for dropbox.com on this machine (127.0.0.1:443, HTTPS): the shared
 * links that the app reads its settings and big block zips through, served
 * from the local folder that plays the Dropbox account (system property
 * "filmop.dropbox"). The code's host names reach it through the hosts file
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
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class DropboxWeb {

	private static final String SHARED_LINK = "/s/dl/";

	private static final String CONTENT = "/content/";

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

}
