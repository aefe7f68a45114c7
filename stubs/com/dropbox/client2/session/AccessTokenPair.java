/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * the token and secret that link a session to an account.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

	public final String key;

	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

}
