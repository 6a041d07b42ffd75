/*
 * Drives sign-in from end to end through MainActivity and AuthActivity: the launcher screen starts
 * AuthActivity for a result, the EULA dialog must be agreed to before the login button is used,
 * and once the Dropbox sign-in activity has run, AuthActivity stores a key and finishes with
 * RESULT_OK. It also checks that declining the EULA closes the login screen, and that
 * deauthorizing clears the token and the sync-back setting so the next launch asks for sign-in
 * again.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2 and 14: log in through the sign-in stand-in, and deauthorize.
 */
public class AccountTest extends AppTestCase {

	@Test
	public void loginStoresTokenAndShowsAccountName() throws Exception {
		// Sets the account name that the subtitle check at the end expects, wrapped as "(Kim)".
		System.setProperty("dropspace.dropbox.name", "Kim");
		ActivityController<MainActivity> main = launch(launcherIntent());
		Intent authIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();

		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		eula.findViewById(R.id.eula_agree).performClick();
		assertFalse(eula.isShowing());
		assertTrue(app.getSettings().getEulaAgreedOrNot());

		auth.get().findViewById(R.id.btn_login).performClick();
		Intent signIn = shadowOf(auth.get()).getNextStartedActivity();
		Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class, signIn).setup();
		// The pause and resume bring AuthActivity back to the front after the sign-in activity,
		// which is the point where the checks below expect it to have stored the key and finished.
		auth.pause().resume();

		assertTrue(auth.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		assertNotNull(app.getSettings().getKey());

		// The auth result is handed back to MainActivity by hand because the two activities were
		// built separately.
		shadowOf(main.get()).receiveResult(authIntent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		main.pause().resume();
		waitForSubtitle(main.get(), "(Kim)");
	}

	@Test
	public void disagreeingWithEulaClosesLoginScreen() {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();

		ShadowDialog.getLatestDialog().findViewById(R.id.eula_disagree).performClick();

		assertTrue(auth.isFinishing());
		assertFalse(app.getSettings().getEulaAgreedOrNot());
	}

	@Test
	public void deauthorizeUnlinksClearsSettingsAndCloses() {
		login();
		app.getSettings().setSyncBackOrNot(true);
		MainActivity main = launch(launcherIntent()).get();

		main.findViewById(R.id.btn_deauthorize).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);

		assertTrue(main.isFinishing());
		assertEquals(app.getString(R.string.deauthorized), ShadowToast.getTextOfLatestToast());
		assertEquals(null, app.getSettings().getAPI().getSession().getOAuth2AccessToken());
		assertFalse(app.getSettings().getSyncBackOrNot());
		MainActivity next = launch(launcherIntent()).get();
		assertEquals(AuthActivity.class.getName(),
				shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Polls up to 200 times, sleeping 10 ms and draining the main looper each time, so the
	 * subtitle has about two seconds to appear; the final assert fails with the last value seen if
	 * it never does.
	 */
	static void waitForSubtitle(MainActivity main, String subtitle) throws InterruptedException {
		for (int i = 0; i < 200 && !subtitle.equals(main.getSupportActionBar().getSubtitle()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(subtitle, main.getSupportActionBar().getSubtitle());
	}
}
