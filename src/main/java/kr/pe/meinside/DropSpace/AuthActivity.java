/*
 * Shows a sign-in screen that starts Dropbox OAuth2 login when the login button is tapped and
 * completes it when the activity comes back to the foreground. On return, onResume finishes the
 * session, stores the access token through the shared Settings, and closes with RESULT_OK. If
 * Settings reports that the EULA has not been accepted, a dialog that cannot be cancelled appears
 * on creation. Agreeing records the choice, and disagreeing closes the whole screen. Each resume
 * also loads a native ad.
 */
package kr.pe.meinside.DropSpace;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import kr.pe.meinside.DropSpace.etc.Settings;

import org.andlib.helpers.Logger;

public class AuthActivity extends AppCompatActivity 
{
	public static final int REQUEST_CODE = 1001;

	private Settings settings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth);

		// Settings comes from the application object, so the token saved here goes to the same
		// instance the other activities read.
		this.settings = ((DropSpaceApp)this.getApplication()).getSettings();

		Logger.doNotLogUnlessDebuggable(this.getApplicationContext());

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		Button btLogin = (Button)this.findViewById(R.id.btn_login);
		btLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidAuthSession session = settings.getAPI().getSession();

				// Login continues in another activity; its outcome is read in onResume once this
				// activity is shown again.
				session.startOAuth2Authentication(AuthActivity.this);
			}
		});
		
		// The dialog appears on each creation until setEulaAgreed has been recorded.
		if(!this.settings.getEulaAgreedOrNot()) {
			Dialog dialog = new EulaDialog(AuthActivity.this);

			dialog.show();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// check if it's back from authentication
		AndroidAuthSession session = this.settings.getAPI().getSession();
		// On an ordinary resume, such as the first launch, this is false and only the ad is
		// loaded.
		if (session.authenticationSuccessful()) 
		{
			try 
			{
				// The session must be finished before the access token can be read from it.
				session.finishAuthentication();

				String accessToken = session.getOAuth2AccessToken();

				this.settings.saveKey(accessToken);

				// The caller is told that login succeeded, and the screen closes; if an exception
				// is thrown, it is only logged and the screen stays open.
				this.setResult(RESULT_OK);
				this.finish();
			} 
			catch (IllegalStateException e) 
			{
				Logger.e(e.toString());
			}
		}

		// load ad
		NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.ad);
		// Set an AdListener for the AdView
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Logger.e("ad failed to load: " + errorCode);
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdClosed() {
			}
		});
		
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	@Override
	public void onConfigurationChanged(Configuration conf) 
	{
		super.onConfigurationChanged(conf);
	} 
	
	private class EulaDialog extends Dialog
	{
		public EulaDialog(Context context) 
		{
			super(context);

			// Back cannot dismiss the dialog, so the user must choose agree or disagree.
			this.setCancelable(false);
			
			this.setTitle(R.string.eula_title);

			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.eula, null);

			this.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			Button eulaAgree = (Button)this.findViewById(R.id.eula_agree);
			eulaAgree.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					settings.setEulaAgreed();
					EulaDialog.this.dismiss();
				}
			});

			Button eulaDisagree = (Button)this.findViewById(R.id.eula_disagree);
			eulaDisagree.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					EulaDialog.this.dismiss();
					// Disagreeing also closes the sign-in screen, so no login can start without
					// agreement.
					AuthActivity.this.finish();
				}
			});
		}
	}	
}
