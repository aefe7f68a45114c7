/*
 * Stand-in for the Dropbox Android SDK v1 (not served, its service is gone):
 * what went wrong in a call on the Dropbox account.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}

}
