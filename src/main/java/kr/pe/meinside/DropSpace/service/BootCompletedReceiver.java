package kr.pe.meinside.DropSpace.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.pe.meinside.DropSpace.DropSpaceApp;

/**
 * Alarms do not survive a reboot, so they are set again once the boot completes. DropSpaceApp
 * enables this receiver only while schedules exist.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			((DropSpaceApp)context.getApplicationContext()).setupSchedules();
		}
	}
}
