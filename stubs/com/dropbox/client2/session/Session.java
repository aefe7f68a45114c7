/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * a session with the account, linked once it holds an access token pair.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		DROPBOX
	}

	void setAccessTokenPair(AccessTokenPair accessTokenPair);

	boolean isLinked();

}
