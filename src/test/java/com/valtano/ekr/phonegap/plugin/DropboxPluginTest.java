package com.valtano.ekr.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.valtano.ekr.phonegap.PhoneGap;
import com.valtano.ekr.phonegap.PhoneGapTest;

import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropboxPluginTest {

	PhoneGap app;

	PluginManager bridge;

	@Before
	public void startApp() {
		app = PhoneGapTest.start();
		bridge = (PluginManager) shadowOf(app.appView).getJavascriptInterface("_cordovaNative");
	}

	/* The page calls the plugin and takes what it answered. */
	String call(String action, String args) {
		bridge.exec("DropboxPlugin", action, "cb", args);
		return bridge.retrieveJsMessages();
	}

	static String success(String answer) {
		return "cordova.callbackFromNative(\"cb\",true," + answer + ");\n";
	}

	@Test
	public void statusAnswersAfterAStart() {
		assertEquals(success("\"NA/NA\""), call("showSyncFileCount", "[]"));
		assertEquals(success("\"NA/NA/ / \""), call("showBigBlocksDownloadSizeStatus", "[]"));
	}

	@Test
	public void unknownActionAnswersFalse() {
		assertFalse(bridge.exec("DropboxPlugin", "noSuchAction", "cb", "[]"));
		assertEquals("", bridge.retrieveJsMessages());
	}

}
