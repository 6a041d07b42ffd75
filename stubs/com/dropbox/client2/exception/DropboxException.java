/*
 * Stand-in for the Dropbox SDK v1 (no registry serves it and its server is gone): the base of
 * every failure a Dropbox call reports.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
