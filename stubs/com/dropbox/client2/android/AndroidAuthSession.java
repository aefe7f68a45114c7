/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * the app's session, linked once it holds an access token pair.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public boolean isLinked() {
		return accessTokenPair != null;
	}

}
