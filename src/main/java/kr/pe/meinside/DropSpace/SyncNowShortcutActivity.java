/*
 * Answers a launcher's request for a shortcut without showing any screen. It returns, with
 * RESULT_OK, a shortcut named by the sync_now string with the widget button icon, which opens
 * MainActivity with KEY_LAUNCH_FROM set to "widget", and then finishes at once.
 */
package kr.pe.meinside.DropSpace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SyncNowShortcutActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create shortcut for my main activity
		Intent shortcutIntent = new Intent(this, MainActivity.class);
		shortcutIntent.putExtra(MainActivity.KEY_LAUNCH_FROM, "widget");
		
		// create intent to send back
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.sync_now));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.widget_button));
		
		// send it back
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
}
