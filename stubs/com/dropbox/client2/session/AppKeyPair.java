/*
 * Stand-in for the Dropbox SDK v1: the app's key and secret (sign-in is not rebuilt, so nothing
 * reads them).
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	public AppKeyPair(String key, String secret) {
	}
}
