/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * the app's key and secret, which the local account does not ask for.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}

}
