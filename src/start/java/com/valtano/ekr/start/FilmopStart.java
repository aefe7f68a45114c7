/*
 * The start: runs Filmop under Robolectric, which plays the device, and plays
 * the page's part. Settings (system properties):
 *   filmop.camera  a folder whose files the camera "took" (optional)
 *   filmop.calls   the page calls, a JSON array of [action, [arguments]]
 * The Dropbox account's folder is the setting of the Dropbox stand-ins,
 * filmop.dropbox; the start starts the dropbox.com stand-in (DropboxWeb).
 */
package com.valtano.ekr.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dropbox.www.DropboxWeb;
import com.valtano.ekr.activity.MainActivity;
import com.valtano.ekr.phonegap.PhoneGap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(FilmopRunner.class)
public class FilmopStart {

	/**
	 * Longest wait, in milliseconds, for the page's messages after one call.
	 */
	private static final long WAIT_MILLIS = 60000;

	/**
	 * After a message arrives, printMessages stops once this long passes with no further message.
	 */
	private static final long QUIET_MILLIS = 2000;

	@Test
	public void start() throws Exception {
		DropboxWeb.start();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// MainActivity only starts PhoneGap, so the intent it started is taken from the shadow and
		// PhoneGap is built from the intent the app itself sent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The network and the camera files are set before PhoneGap is built, so its first start
		// already sees a connection and the pictures.
		setOnline(main, true);
		copyCameraFiles(main);
		PhoneGap app = Robolectric.buildActivity(PhoneGap.class, intent).setup().get();
		System.out.println("Loaded: " + shadowOf(app.appView).getLastLoadedUrl());

		PluginManager bridge = (PluginManager) shadowOf(app.appView)
				.getJavascriptInterface("_cordovaNative");
		// Without filmop.calls the list is empty. An entry without arguments, such as
		// ["showVersion"], is sent with [].
		JSONArray calls = new JSONArray(System.getProperty("filmop.calls", "[]"));
		for (int i = 0; i < calls.length(); i++) {
			JSONArray call = calls.getJSONArray(i);
			String action = call.getString(0);
			JSONArray args = call.optJSONArray(1);
			if (args == null) {
				args = new JSONArray();
			}
			// Callback ids run DropboxPlugin0, DropboxPlugin1 and so on, and exec answers whether
			// the plugin took the action.
			boolean answered = bridge.exec("DropboxPlugin", action, "DropboxPlugin" + i, args.toString());
			System.out.println("Page call " + action + " " + args + " -> " + answered);
			printMessages(bridge, answered);
		}

		// Prints each regular file in the www copy, sorted by path, with its size in bytes; the
		// try block closes the Files.walk stream.
		Path www = new File(app.getApplicationInfo().dataDir, "www_STARTER").toPath();
		System.out.println("Files under www_STARTER:");
		try (Stream<Path> files = Files.walk(www)) {
			files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println(
					"  " + www.relativize(file) + " " + file.toFile().length()));
		}
	}

	/* Prints what the page receives, until background work has gone quiet. */
	private static void printMessages(PluginManager bridge, boolean answered) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		// A refused call starts with quietFrom 0, so the loop runs once unless a message arrives,
		// while an accepted call with no messages waits the full minute. For example, a message at
		// 1 s moves the stop to 3 s, and another at 2.5 s moves it to 4.5 s.
		long quietFrom = answered ? end : 0;
		do {
			String messages = bridge.retrieveJsMessages();
			if (!messages.isEmpty()) {
				for (String message : messages.split("\n")) {
					System.out.println("Page received: " + message);
				}
				quietFrom = System.currentTimeMillis() + QUIET_MILLIS;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < Math.min(end, quietFrom));
	}

	/**
	 * Sets wifi and mobile alike to connected or disconnected, and reports both as available
	 * either way.
	 */
	public static void setOnline(Context context, boolean online) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	/* The camera's part: its pictures land in the app's external camerafolder. */
	private static void copyCameraFiles(Context context) throws Exception {
		String camera = System.getProperty("filmop.camera");
		if (camera == null) {
			return;
		}
		File target = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ context.getPackageName() + "/camerafolder");
		target.mkdirs();
		// Only plain files are copied, and a name already in camerafolder makes Files.copy throw,
		// since no replace option is given.
		for (File file : new File(camera).listFiles(File::isFile)) {
			Files.copy(file.toPath(), new File(target, file.getName()).toPath());
		}
	}

}
