/*
 * Stand-in for the Dropbox SDK v1: told how far a transfer has come.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	/**
	 * The least time in ms between two onProgress calls.
	 */
	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
