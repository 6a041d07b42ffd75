/*
 * Stand-in for the Dropbox sign-in screen (sign-in is not rebuilt): it signs in at once with a
 * new token and closes, so the app's own screen resumes and reads the result.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
	/**
	 * The token of the last sign-in, until the session takes it.
	 */
	static String result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = "token-" + UUID.randomUUID();
		finish();
	}
}
