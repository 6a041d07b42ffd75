/*
 * Stand-in for the Dropbox SDK v1: a transfer that stopped before its end (an aborted upload).
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException(long bytesDone) {
		super("transfer stopped after " + bytesDone + " bytes");
	}
}
