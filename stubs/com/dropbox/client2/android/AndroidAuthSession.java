/*
 * Stand-in for the Dropbox SDK v1's session (sign-in is not rebuilt): it holds the OAuth2 token,
 * and its sign-in goes through the stand-in AuthActivity of this package.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
	private String accessToken = null;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public void setOAuth2AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public void unlink() {
		accessToken = null;
	}

	/**
	 * Leaves the calling screen for the sign-in screen; the caller learns the outcome through
	 * authenticationSuccessful when it resumes.
	 */
	public void startOAuth2Authentication(Context context) {
		AuthActivity.result = null;
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (AuthActivity.result == null) {
			throw new IllegalStateException("no sign-in to finish");
		}
		accessToken = AuthActivity.result;
		AuthActivity.result = null;
	}
}
