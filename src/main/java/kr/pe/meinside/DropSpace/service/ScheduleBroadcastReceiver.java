/*
 * Handles a fired schedule alarm by starting a background sync, but only after two gates pass: the
 * stored Dropbox authorization must check out, and when the Wi-Fi-only setting is on, the active
 * network must be a connected Wi-Fi one.
 */
package kr.pe.meinside.DropSpace.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.pe.meinside.DropSpace.DropSpaceApp;
import kr.pe.meinside.DropSpace.etc.Settings;

import org.andlib.helpers.Logger;

/**
 * Fired by the weekly schedule alarms: runs a sync in the background, with no screen.
 */
public class ScheduleBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		DropSpaceApp app = (DropSpaceApp)context.getApplicationContext();
		Settings settings = app.getSettings();

		if(!settings.checkAuthorization())
		{
			Logger.e("scheduled sync skipped: not authorized");
			return;
		}

		// A missing active network counts as not on Wi-Fi, so with this option on and no
		// connection at all the sync is skipped rather than tried.
		if(Settings.getSyncOnlyOnWifiOrNot(context))
		{
			NetworkInfo network = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if(network == null || !network.isConnected() || network.getType() != ConnectivityManager.TYPE_WIFI)
			{
				Logger.v("scheduled sync skipped: not on Wi-Fi");
				return;
			}
		}

		new SyncAsyncTask(app, app.getDatabase(), settings, null).execute();
	}
}
