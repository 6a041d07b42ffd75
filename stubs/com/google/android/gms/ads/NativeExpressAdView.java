/*
 * Stand-in for the ads SDK (ads are not rebuilt): a view that layouts can hold and that shows
 * nothing; every load tells the listener that no ad was filled.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeExpressAdView extends View {
	private AdListener listener = null;

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}
}
