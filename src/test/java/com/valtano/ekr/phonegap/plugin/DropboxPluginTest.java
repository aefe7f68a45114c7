/*
 * Drives DropboxPlugin the way the page does, through Cordova's PluginManager, and checks the
 * JavaScript it sends back, the files it writes under www_STARTER and the preferences it keeps.
 * Before each test the account folder gets settings with version 7 and the app is started. call
 * sends one action with callback id cb and takes the messages queued so far, while finish waits
 * for the plugin's own threads and then takes the rest. Big-block tests put a zip in the account
 * folder, list the blocks and then send the selection. Sync tests lay out files in
 * APP_FILMOP/prod/contents with chosen modification times.
 */
package com.valtano.ekr.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valtano.ekr.phonegap.PhoneGap;
import com.valtano.ekr.phonegap.PhoneGapTest;
import com.valtano.ekr.start.FilmopRunner;
import com.valtano.ekr.start.FilmopStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(FilmopRunner.class)
public class DropboxPluginTest {

	/**
	 * The tests put the zip behind this link at blocks/big1.zip in the account folder.
	 */
	static final String BLOCK = "https://www.dropbox.com/s/dl/blocks/big1.zip";

	static final String BLOCK_SETTINGS = "<block><url>" + BLOCK + "</url>"
			+ "<destination_path>big1.zip</destination_path></block>";

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	PhoneGap app;

	PluginManager bridge;

	/**
	 * The settings are written before start, so showVersion can answer version 7 without a sync.
	 * The bridge is the object the page reaches as _cordovaNative.
	 */
	@Before
	public void startApp() throws Exception {
		PhoneGapTest.useDropbox(dropbox.getRoot());
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>");
		app = PhoneGapTest.start();
		bridge = (PluginManager) shadowOf(app.appView).getJavascriptInterface("_cordovaNative");
	}

	/* The page calls the plugin and takes what it answered. */
	String call(String action, String args) {
		// Only messages already queued when exec returns are taken; answers from background
		// threads are left for finish.
		bridge.exec("DropboxPlugin", action, "cb", args);
		return bridge.retrieveJsMessages();
	}

	/* What the page received once the plugin's background work has ended. */
	String finish() throws InterruptedException {
		// Joins each live thread whose class name starts with DropboxPlugin's, such as its nested
		// or anonymous classes, for at most 30 seconds each; threads of other classes are not
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(DropboxPlugin.class.getName())) {
				thread.join(30000);
			}
		}
		return bridge.retrieveJsMessages();
	}

	/**
	 * The answer carries its own leading comma: success("") gives a callback with no value, while
	 * success(",\"NA/NA\"") adds the string NA/NA.
	 */
	static String success(String answer) {
		return "cordova.callbackFromNative(\"cb\",true" + answer + ");\n";
	}

	static String error(String answer) {
		return "cordova.callbackFromNative(\"cb\",false,\"" + answer + "\");\n";
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Takes alternating entry names and contents, with contents written as UTF-8; an odd count
	 * makes the last name read past the array.
	 */
	static void zip(File file, String... namesAndContents) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void statusAnswersAfterAStart() {
		assertEquals(success(",\"NA/NA\""), call("showSyncFileCount", "[]"));
		assertEquals(success(",\"NA/NA/ / \""), call("showBigBlocksDownloadSizeStatus", "[]"));
	}

	@Test
	public void unknownActionAnswersFalse() {
		assertFalse(bridge.exec("DropboxPlugin", "noSuchAction", "cb", "[]"));
		assertEquals("", bridge.retrieveJsMessages());
	}

	@Test
	public void showVersionAnswersLocalAndDropboxVersion() {
		// 0 is the local version after the first start, and 7 is the version in the settings
		// written before it.
		assertEquals(success(",\"0,7\""), call("showVersion", "[]"));
	}

	@Test
	public void startDropBoxTimerLinksWithStoredKeys() {
		call("startDropboxWithToken", "[\"key,secret,device,true\"]");
		// The keys from startDropboxWithToken link the session; the timer then answers twice and
		// stores the settings version as the Dropbox version.
		assertEquals(success("") + success(""), call("startDropBoxTimer", "[]"));
		assertEquals("7", prefs("Version").getString("Dropbox version", null));
	}

	@Test
	public void startDropBoxTimerWithoutKeysFails() {
		assertEquals(error("Login Failed"), call("startDropBoxTimer", "[]"));
		FilmopStart.setOnline(app, false);
		// The network check comes ahead of the missing keys, so the error becomes No network
		// coverage. With wifi connected and no mobile network info, the device counts as online
		// again.
		assertEquals(error("No network coverage"), call("startDropBoxTimer", "[]"));
		// a tablet with wifi alone
		FilmopStart.setOnline(app, true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(error("Login Failed"), call("startDropBoxTimer", "[]"));
	}

	@Test
	public void availableBigBlocksLeaveOutDownloadedUnlessForced() throws Exception {
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>"
				+ "<excludeFiles>*.tmp</excludeFiles><excludeFolders>drafts</excludeFolders>"
				+ "<block><url>https://www.dropbox.com/s/dl/a.zip</url></block>"
				+ "<block><url>https://www.dropbox.com/s/dl/b.zip</url><force_download>true</force_download></block>"
				+ "<block><url>https://www.dropbox.com/s/dl/c.zip</url></block>");
		// a.zip and b.zip are marked as downloaded: a.zip is left out, b.zip stays because of
		// force_download, and c.zip is new. The answer keeps the settings order.
		prefs("Downloaded Bigblock url").edit().putString("Downloaded Bigblock url Details",
				"https://www.dropbox.com/s/dl/a.zip,https://www.dropbox.com/s/dl/b.zip").commit();

		String answer = call("getAvailableBigBlocks", "[]");
		// The JSON array is cut out of the callback text, from its first [ to its last ].
		JSONArray blocks = new JSONArray(answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1));
		assertEquals(2, blocks.length());
		assertEquals("https://www.dropbox.com/s/dl/b.zip", blocks.getJSONObject(0).getString("url"));
		assertEquals("https://www.dropbox.com/s/dl/c.zip", blocks.getJSONObject(1).getString("url"));
		assertEquals("*.tmp", prefs("Excludes Files Folder").getString("Excludes Files", null));
		assertEquals("drafts", prefs("Excludes Files Folder").getString("Excludes Folder", null));
	}

	@Test
	public void selectedBigBlockIsUnzippedUnderItsName() throws Exception {
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>" + BLOCK_SETTINGS);
		// Entries land under big1, named after destination_path big1.zip. An entry that already
		// starts with big1/ is not nested again, so big1/b.html ends at big1/b.html rather than
		// big1/big1/b.html.
		zip(new File(dropbox.getRoot(), "blocks/big1.zip"), "film/a.html", "aaa", "big1/b.html", "bb");
		call("getAvailableBigBlocks", "[]");

		call("sendSelectedBigBlocks", "[\"" + BLOCK + "\"]");
		assertEquals(success(",\"true\""), finish());
		File www = PhoneGapTest.www(app);
		assertTrue(new File(www, "big1/film/a.html").isFile());
		assertTrue(new File(www, "big1/b.html").isFile());
		SharedPreferences blocks = prefs("Big block download status");
		assertEquals("BB1", blocks.getString("Download block name", null));
		assertEquals("BB1", blocks.getString("Total block count", null));
		assertEquals("" + new File(dropbox.getRoot(), "blocks/big1.zip").length(),
				blocks.getString("Total block size", null));
		assertTrue(Integer.parseInt(blocks.getString("Download block size", null)) > 0);
		assertEquals(BLOCK, prefs("Downloaded Bigblock url").getString("Downloaded Bigblock url Details", null));
		assertEquals("0", prefs("Version").getString("Local version", null));
		// no unzipped file is left open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(www.getCanonicalPath()));
		}
	}

	@Test
	public void bigBlockAtALinkWithoutRedirectIsUnzipped() throws Exception {
		// This link lies outside /s/dl/ and is fetched directly; useDropbox had turned redirects
		// back on for the JVM.
		String direct = "https://www.dropbox.com/content/blocks/big1.zip";
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>" + BLOCK_SETTINGS.replace(BLOCK, direct));
		zip(new File(dropbox.getRoot(), "blocks/big1.zip"), "a.html", "a");
		call("getAvailableBigBlocks", "[]");

		call("sendSelectedBigBlocks", "[\"" + direct + "\"]");
		assertEquals(success(",\"true\""), finish());
		assertEquals("a", Files.readString(new File(PhoneGapTest.www(app), "big1/a.html").toPath()));
	}

	@Test
	public void bigBlockWithReadingDisabledTakesTheDropboxVersion() throws Exception {
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>"
				+ "<dropboxReadingDisabled>true</dropboxReadingDisabled>" + BLOCK_SETTINGS);
		zip(new File(dropbox.getRoot(), "blocks/big1.zip"), "a.html", "a");
		call("getAvailableBigBlocks", "[]");

		call("sendSelectedBigBlocks", "[\"" + BLOCK + "\"]");
		// With reading disabled, the block answers false and asks the page to reload, and the
		// local version jumps to the Dropbox version 7.
		assertEquals(success(",\"false\"") + "javascript:reloadPages();\n", finish());
		assertEquals("7", prefs("Version").getString("Local version", null));
	}

	@Test
	public void zipEntryOutsideWwwIsRefused() throws Exception {
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>" + BLOCK_SETTINGS);
		// Under big1 this name would resolve to dataDir/evil.html. It is refused, and the URL is
		// not recorded as downloaded, so the empty list from the first start stays.
		zip(new File(dropbox.getRoot(), "blocks/big1.zip"), "../../evil.html", "x");
		call("getAvailableBigBlocks", "[]");

		call("sendSelectedBigBlocks", "[\"" + BLOCK + "\"]");
		assertEquals(error("Download Failed"), finish());
		assertFalse(new File(app.getApplicationInfo().dataDir, "evil.html").exists());
		assertEquals("", prefs("Downloaded Bigblock url").getString("Downloaded Bigblock url Details", null));
	}

	/**
	 * Writes a file, creating its folders, and sets its modification time in milliseconds; the
	 * tests use it to order Dropbox and device copies.
	 */
	static File write(File file, String content, long modified) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void startDropboxWithTokenSyncsTheContentsFolder() throws Exception {
		PhoneGapTest.writeSettings(dropbox.getRoot(), "<version>7</version>"
				+ "<excludeFiles>*.tmp</excludeFiles><excludeFolders>drafts</excludeFolders>");
		// Both run before the sync, and getAvailableBigBlocks stores the exclude patterns, as
		// availableBigBlocksLeaveOutDownloadedUnlessForced shows.
		call("getAvailableBigBlocks", "[]");
		call("showVersion", "[]");
		long now = System.currentTimeMillis(), hour = 3600000;
		File contents = new File(dropbox.getRoot(), "APP_FILMOP/prod/contents");
		File www = PhoneGapTest.www(app);
		// The times decide what is copied. newer.js (Dropbox now, device an hour ago) is replaced,
		// and same.js (Dropbox an hour ago, device now) keeps the device copy. Yet index.html is
		// replaced even though its Dropbox copy is two hours old.
		write(new File(contents, "index.html"), "dropbox index", now - 2 * hour);
		write(new File(contents, "top.js"), "top", now);
		write(new File(contents, "css/deep/site.css"), "css", now);
		write(new File(contents, "newer.js"), "newer", now);
		write(new File(www, "newer.js"), "old", now - hour);
		write(new File(contents, "same.js"), "dropbox same", now - hour);
		write(new File(www, "same.js"), "device same", now);
		write(new File(contents, "drafts/d.html"), "draft", now);
		write(new File(contents, "junk.tmp"), "junk", now);

		call("startDropboxWithToken", "[\"key,secret,device,false\"]");
		assertEquals("javascript:reloadPages();\n", finish());
		assertEquals("dropbox index", Files.readString(new File(www, "index.html").toPath()));
		assertEquals("top", Files.readString(new File(www, "top.js").toPath()));
		assertEquals("css", Files.readString(new File(www, "css/deep/site.css").toPath()));
		assertEquals("newer", Files.readString(new File(www, "newer.js").toPath()));
		assertEquals("device same", Files.readString(new File(www, "same.js").toPath()));
		assertFalse(new File(www, "drafts").exists());
		assertFalse(new File(www, "junk.tmp").exists());
		// Four files are counted, the ones copied: index.html, top.js, site.css and newer.js.
		// same.js, the drafts folder and the *.tmp file are not counted. The pending count is back
		// to 0.
		assertEquals("4", prefs("File download status").getString("Total file count", null));
		assertEquals("0", prefs("File download status").getString("Download file count", null));
		assertEquals("7", prefs("Version").getString("Local version", null));
	}

	@Test
	public void startDropboxWithTokenWithoutContentsFolderFails() throws Exception {
		call("showVersion", "[]");
		call("startDropboxWithToken", "[\"key,secret,device,false\"]");
		// Without the contents folder the sync fails and the local version stays 0.
		assertEquals(error("Download Failed"), finish());
		assertEquals("0", prefs("Version").getString("Local version", null));
	}

	@Test
	public void startDropboxWithTokenWithoutSync() throws Exception {
		write(new File(dropbox.getRoot(), "APP_FILMOP/prod/contents/top.js"), "top", 0);
		// With the fourth field true the plugin links without syncing and sends nothing. A token
		// string with one field leaves it unlinked.
		assertTrue(bridge.exec("DropboxPlugin", "startDropboxWithToken", "cb", "[\"key,secret,device,true\"]"));
		assertEquals("", finish());
		assertFalse(new File(PhoneGapTest.www(app), "top.js").exists());
		assertEquals(error("Dropbox not linked"), call("startDropboxWithToken", "[\"key\"]"));
	}

	@Test
	public void sendFilesToDropboxUploadsNewCameraFiles() throws Exception {
		call("startDropboxWithToken", "[\"key,secret,device,true\"]");
		long saved = 1500000000000L;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		settings.edit().putString("dropboxUploadFolder", "/up").putLong("savedTime", saved).commit();
		File camera = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.valtano.ekr.Filmop/camerafolder");
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			write(new File(camera, name), name, 0);
		}
		// newest first and the old one last, in the order the plugin lists them
		File[] listed = camera.listFiles();
		listed[0].setLastModified(saved + 2000);
		listed[1].setLastModified(saved + 1000);
		listed[2].setLastModified(saved - 1000);

		assertEquals(success(",[\"" + listed[0].getName() + "\",\"" + listed[1].getName() + "\"]"),
				call("sendFilesToDropbox", "[]"));
		assertTrue(new File(dropbox.getRoot(), "up/" + listed[0].getName()).isFile());
		assertTrue(new File(dropbox.getRoot(), "up/" + listed[1].getName()).isFile());
		assertFalse(new File(dropbox.getRoot(), "up/" + listed[2].getName()).exists());
		assertEquals(success(",[]"), call("sendFilesToDropbox", "[]"));
	}

}
