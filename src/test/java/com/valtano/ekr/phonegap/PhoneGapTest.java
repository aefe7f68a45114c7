package com.valtano.ekr.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valtano.ekr.activity.MainActivity;

import android.preference.PreferenceManager;

import com.dropbox.www.DropboxWeb;
import com.valtano.ekr.start.FilmopRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(FilmopRunner.class)
public class PhoneGapTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	@Before
	public void useDropbox() throws Exception {
		useDropbox(dropbox.getRoot());
	}

	/* The folder plays the Dropbox account, for the SDK and dropbox.com stand-ins. */
	public static void useDropbox(File folder) throws Exception {
		System.setProperty("filmop.dropbox", folder.getPath());
		// the plugin turns redirects off for the whole JVM; a new app process has them on
		HttpURLConnection.setFollowRedirects(true);
		DropboxWeb.start();
	}

	/* settings_extended.xml at its shared link, Constants.PATH_VERSION */
	public static void writeSettings(File dropbox, String xml) throws Exception {
		// Files.writeString replaces any earlier settings file, so a test can overwrite what its
		// @Before wrote.
		File settings = new File(dropbox, "1n5ck2izkuj4mho/settings_extended.xml");
		settings.getParentFile().mkdirs();
		Files.writeString(settings.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + xml);
	}

	/* Android launches MainActivity, which opens the PhoneGap screen. */
	public static PhoneGap start() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The intent MainActivity sent is replayed to build PhoneGap. Each call makes new
		// activities over the same app data, so a second start sees the first one's files and
		// preferences.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PhoneGap.class, intent).setup().get();
	}

	public static File www(Context context) {
		return new File(context.getApplicationInfo().dataDir, "www_STARTER");
	}

	public static String loadedUrl(PhoneGap app) {
		return shadowOf(app.appView).getLastLoadedUrl();
	}

	@Test
	public void launchOpensPhoneGap() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(PhoneGap.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstStartUnzipsTheAssetResetsStatusAndLoadsIndex() {
		PhoneGap app = start();
		File index = new File(www(app), "index.html");
		assertTrue(index.isFile());
		assertEquals("file://" + index, loadedUrl(app));
		SharedPreferences version = app.getSharedPreferences("Version", Context.MODE_PRIVATE);
		assertEquals("0", version.getString("Local version", null));
		assertEquals("NA", version.getString("Dropbox version", null));
		SharedPreferences files = app.getSharedPreferences("File download status", Context.MODE_PRIVATE);
		assertEquals("NA", files.getString("Total file count", null));
		assertEquals("NA", files.getString("Download file count", null));
		SharedPreferences blocks = app.getSharedPreferences("Big block download status", Context.MODE_PRIVATE);
		assertEquals("NA", blocks.getString("Total block size", null));
		assertEquals(" ", blocks.getString("Download block name", null));
		assertEquals("", app.getSharedPreferences("Downloaded Bigblock url", Context.MODE_PRIVATE)
				.getString("Downloaded Bigblock url Details", null));
	}

	@Test
	public void laterStartKeepsFilesAndLocalVersion() throws Exception {
		PhoneGap first = start();
		File index = new File(www(first), "index.html");
		Files.writeString(index.toPath(), "changed");
		first.getSharedPreferences("Version", Context.MODE_PRIVATE).edit()
				.putString("Local version", "5").commit();
		first.getSharedPreferences("File download status", Context.MODE_PRIVATE).edit()
				.putString("Total file count", "3").commit();

		PhoneGap later = start();
		assertEquals("changed", Files.readString(index.toPath()));
		assertEquals("file://" + index, loadedUrl(later));
		// The local version written after the first start survives, while the file download status
		// is set back to NA on the next start.
		assertEquals("5", later.getSharedPreferences("Version", Context.MODE_PRIVATE)
				.getString("Local version", null));
		assertEquals("NA", later.getSharedPreferences("File download status", Context.MODE_PRIVATE)
				.getString("Total file count", null));
	}

	@Test
	public void unzipThatFailsMidwayLeavesTheCopyToTheNextStart() throws Exception {
		PhoneGap app = start();
		File www = www(app);
		FileUtils.deleteDirectory(www);
		// Random(1) gives the same 20000 bytes on each run, and random bytes barely compress, so
		// the zip is over 10000 bytes and cutting it there ends the stream inside index.html.
		byte[] page = new byte[20000];
		new Random(1).nextBytes(page);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("www_STARTER/"));
			zip.putNextEntry(new ZipEntry("www_STARTER/index.html"));
			zip.write(page);
		}
		try {
			app.unzip(new ByteArrayInputStream(Arrays.copyOf(bytes.toByteArray(), 10000)));
			fail();
		} catch (IOException e) {
			// The failed unzip removes the partial www_STARTER, so the next start finds no copy
			// and unzips the asset again.
			assertFalse(www.exists());
		}
		start();
		assertTrue(new File(www, "index.html").isFile());
	}

	@Test
	public void firstStartReadsTheSettings() throws Exception {
		writeSettings(dropbox.getRoot(), "<indexfile>./index.html</indexfile>\n"
				+ "<dropboxUploadFolder>/up</dropboxUploadFolder>\n"
				+ "<dropboxReadingDisabled>true</dropboxReadingDisabled>");
		PhoneGap app = start();
		// The indexfile value is appended to the www path as written, so ./index.html stays in the
		// URL rather than being normalised.
		assertEquals("file://" + www(app) + "/./index.html", loadedUrl(app));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("/up", prefs.getString("dropboxUploadFolder", null));
		assertTrue(prefs.getBoolean("dropboxReadingDisabled", false));
	}

	@Test
	public void indexFileOutsideWwwFallsBackToIndexHtml() throws Exception {
		writeSettings(dropbox.getRoot(), "<indexfile>../../shared_prefs/x.html</indexfile>");
		PhoneGap app = start();
		// A path that leaves www_STARTER falls back to index.html, and with no dropboxUploadFolder
		// in the settings the default /uploadfolder is stored.
		assertEquals("file://" + www(app) + "/index.html", loadedUrl(app));
		assertEquals("/uploadfolder", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("dropboxUploadFolder", null));
	}

}
