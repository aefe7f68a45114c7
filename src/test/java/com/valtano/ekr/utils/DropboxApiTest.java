package com.valtano.ekr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.www.DropboxWeb;
import com.valtano.ekr.start.FilmopRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FilmopRunner.class)
public class DropboxApiTest {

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
			assertEquals("No network Coverage", e.getMessage());
		}
	}

}
