/*
 * Stand-in for the Dropbox SDK v1: an error status answered by the server.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public int error;

	public DropboxServerException(int error, String message) {
		super("DropboxServerException (" + error + " " + message + ")");
		this.error = error;
	}
}
