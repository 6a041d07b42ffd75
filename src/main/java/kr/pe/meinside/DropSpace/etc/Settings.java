package kr.pe.meinside.DropSpace.etc;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import org.andlib.helpers.Logger;

/**
 * app's settings
 */
public class Settings {
	// settings keys for preferences
	public static final String KEY_SYNC_BACK = "dropspace.setting.syncback";
	/**
	 * All keys, including the access token, share the single preferences file named by
	 * ACCOUNT_PREFS_NAME.
	 */
	public static final String KEY_DELETE_ON_SERVER = "dropspace.setting.deleteserver";
	public static final String KEY_SYNC_ONLY_ON_WIFI = "dropspace.setting.syncwifi";
	public static final String KEY_SERVICE_INTERVAL = "dropspace.setting.serviceinterval";
	public static final String KEY_EULA_AGREED = "dropspace.setting.eulaagreed";
	public static final String KEY_SEND_TO_BACKGROUND = "dropspace.setting.sendtobackground";
	public static final String KEY_DONT_SHOW_NOTIFICATIONS = "dropspace.setting.dontshownotifications";
	public static final String KEY_ACCESS_KEY = "dropspace.oauth2.access.key";

	// shared preferences name
	public static final String ACCOUNT_PREFS_NAME = "dropspace.prefs";

	// dropbox
	public static final String CONSUMER_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String CONSUMER_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * A single session shared by every Settings instance, built once per process in the static
	 * block below.
	 */
	private static DropboxAPI<AndroidAuthSession> api = null;
	/**
	 * Stays true after the first successful check until deauthorize resets it.
	 */
	private static boolean authorized = false;

	private Context appContext = null;

	static {
		// Runs once when the class loads, before any instance exists, so getAPI never returns
		// null.
		AppKeyPair appKeys = new AppKeyPair(CONSUMER_KEY, CONSUMER_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		Settings.api = new DropboxAPI<AndroidAuthSession>(session);
	}

	public Settings(Context context) {
		this.appContext = context;
	}

	/**
	 * get api object
	 */
	public DropboxAPI<AndroidAuthSession> getAPI() {
		return Settings.api;
	}

	/**
	 * check authentication is valid or not
	 */
	public boolean checkAuthorization() {
		// The stored token is applied to the shared session only once; later calls return true
		// without reading preferences.
		if (!Settings.authorized) {
			SharedPreferences prefs = appContext.getSharedPreferences(
					ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			String key = prefs.getString(KEY_ACCESS_KEY, null);

			if (key != null && !Settings.authorized) {
				Settings.api.getSession().setOAuth2AccessToken(key);
				Settings.authorized = true;
			}

			// Returns true only for a non-empty stored token; a missing token gives false.
			return key != null && key.length() > 0;
		}
		return true;
	}

	/**
	 * get access token key
	 */
	public String getKey() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(KEY_ACCESS_KEY, null);
	}

	/**
	 * save access token key into the preferences
	 */
	public void saveKey(String accessTokenKey) {
		// update preferences
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(KEY_ACCESS_KEY, accessTokenKey);
		// commit writes synchronously, so callers can read the value back right after this
		// returns.
		edit.commit();
	}

	/**
	 * clear all preferences
	 */
	public void clearKeys() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Clears every key in the file, not only the token: EULA agreement, Wi-Fi, interval and
		// other flags go back to their defaults.
		edit.clear();
		edit.commit();
	}

	/**
	 * get boolean flag to decide whether to download from the web or not
	 */
	public boolean getSyncBackOrNot() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SYNC_BACK, false);
	}

	/**
	 * set boolean flag to decide whether to download from the web or not
	 */
	public void setSyncBackOrNot(boolean syncBackOrNot) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_SYNC_BACK, syncBackOrNot);
		edit.commit();
	}

	/**
	 * get boolean flag to decide whether to delete file on server along with
	 * the local copy
	 */
	public boolean getDeleteOnServerOrNot() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_DELETE_ON_SERVER, false);
	}

	/**
	 * set boolean flag to decide whether to delete file on server along with
	 * the local copy
	 */
	public void setDeleteOnServerOrNot(boolean deleteOrNot) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_DELETE_ON_SERVER, deleteOrNot);
		edit.commit();
	}

	/**
	 * get boolean flag to decide whether to sync only on wifi
	 */
	public boolean getSyncOnlyOnWifiOrNot() {
		return Settings.getSyncOnlyOnWifiOrNot(this.appContext);
	}

	/**
	 * get boolean flag to decide whether to sync only on wifi
	 */
	public static boolean getSyncOnlyOnWifiOrNot(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so syncing is limited to Wi-Fi until the user changes it.
		return prefs.getBoolean(KEY_SYNC_ONLY_ON_WIFI, true);
	}

	/**
	 * set boolean flag to decide whether to sync only on wifi
	 */
	public void setSyncOnlyOnWifiOrNot(boolean syncOnWifi) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_SYNC_ONLY_ON_WIFI, syncOnWifi);
		edit.commit();
	}

	/**
	 * get service interval hours
	 */
	public static int getServiceIntervalHour(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 1 hour when nothing has been stored.
		return prefs.getInt(KEY_SERVICE_INTERVAL, 1);
	}

	/**
	 * set service interval hours
	 */
	public void setServiceIntervalHour(int hour) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(KEY_SERVICE_INTERVAL, hour);
		edit.commit();
	}

	/**
	 * EULA agreed
	 */
	public void setEulaAgreed() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_EULA_AGREED, true);
		edit.commit();
	}

	/**
	 * check if EULA agreed or not
	 */
	public boolean getEulaAgreedOrNot() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_EULA_AGREED, false);
	}

	/**
	 * update wifi sleep policy
	 */
	public static void updateWifiSleepPolicy(Context context, boolean neverSleep) {
		if (neverSleep) {
			Logger.v("wifi will never sleep");
			// Writes the system-wide Wi-Fi sleep policy, which affects the whole device, not just
			// this app.
			android.provider.Settings.System.putInt(
					context.getContentResolver(),
					android.provider.Settings.System.WIFI_SLEEP_POLICY,
					android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
		} else { // back to default
			Logger.v("wifi will sleep as default setting");
			android.provider.Settings.System.putInt(
					context.getContentResolver(),
					android.provider.Settings.System.WIFI_SLEEP_POLICY,
					android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		}
	}

	/**
	 * get current wifi sleep policy
	 */
	public static int getCurrentWifiSleepPolicy(Context context) {
		// Falls back to the default policy when the system setting is missing or cannot be read.
		int sleepPolicy = android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		try {
			sleepPolicy = android.provider.Settings.System.getInt(
					context.getContentResolver(),
					android.provider.Settings.System.WIFI_SLEEP_POLICY);
		} catch (Exception e) {
			Logger.e(e.toString());
		}
		return sleepPolicy;
	}

	public boolean getSendToBackgroundOrNot() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SEND_TO_BACKGROUND, false);
	}

	public void setSendToBackgroundOrNot(boolean sendToBackground) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_SEND_TO_BACKGROUND, sendToBackground);
		edit.commit();
	}

	public boolean getDontShowNotifications() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_DONT_SHOW_NOTIFICATIONS, false);
	}

	public void setDontShowNotifications(boolean dontShowNotifications) {
		SharedPreferences prefs = appContext.getSharedPreferences(
				ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_DONT_SHOW_NOTIFICATIONS, dontShowNotifications);
		edit.commit();
	}

	/**
	 * deauthorize
	 */
	public void deauthorize() {
		// unlink, cleanup authorization token
		this.getAPI().getSession().unlink();
		// Unlinks the session first, then wipes all stored preferences and the cached flag, so the
		// next checkAuthorization reads preferences again.
		this.clearKeys();
		Settings.authorized = false;
	}
}
