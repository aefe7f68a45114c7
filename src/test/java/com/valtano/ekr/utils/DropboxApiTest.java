package com.valtano.ekr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.www.DropboxWeb;
import com.valtano.ekr.start.FilmopRunner;
import com.valtano.ekr.start.FilmopStart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(FilmopRunner.class)
public class DropboxApiTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	@Before
	public void signInStandIn() throws Exception {
		System.setProperty("filmop.dropbox.email", "sync.user@mail.example");
		System.setProperty("filmop.dropbox.password", "secret password");
		DropboxWeb.start();
	}

	@Test
	public void getAccessTokenSignsInWithTheAccount() throws Exception {
		AccessTokenPair first = new DropboxApi().getAccessToken("app key", "app secret",
				"sync.user@mail.example", "secret password");
		AccessTokenPair second = new DropboxApi().getAccessToken("app key", "app secret",
				"sync.user@mail.example", "secret password");
		assertTrue(first.key.matches("[0-9a-z]+") && first.secret.matches("[0-9a-z]+"));
		assertNotEquals(first.key, second.key);
		assertNotEquals(first.secret, second.secret);
	}

	@Test
	public void getAccessTokenWithAWrongPasswordFails() {
		try {
			new DropboxApi().getAccessToken("app key", "app secret", "sync.user@mail.example", "wrong");
			fail();
		} catch (Exception e) {
			// A rejected password comes back with the same message as a network failure.
			assertEquals("No network Coverage", e.getMessage());
		}
	}

	@Test
	public void getFileOfAMissingFileGivesUpOfflineAndOnline() {
		System.setProperty("filmop.dropbox", dropbox.getRoot().getPath());
		Application context = RuntimeEnvironment.getApplication();
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(
				new AndroidAuthSession(new AppKeyPair("app key", "app secret"), Session.AccessType.DROPBOX));
		// The session is linked, so the stub passes its link check and reaches the missing-file
		// case.
		api.getSession().setAccessTokenPair(new AccessTokenPair("key", "secret"));
		for (boolean online : new boolean[] { false, true }) {
			// Offline is tried first and then online, with the same API and context.
			FilmopStart.setOnline(context, online);
			assertFalse(new DropboxApi().getFile(api, "/APP_FILMOP/prod/contents/missing.js", context));
		}
	}

}
