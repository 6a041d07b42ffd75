/*
 * Runs the main screen of a sync app. It takes the shared Settings and Database from the
 * application and opens AuthActivity when authorization fails; otherwise it wires buttons and
 * checkboxes to settings, sync-list actions, backup/restore and other screens, and most of these
 * first pass checkStoragePermission. A sync runs as a SyncAsyncTask that calls back onStarted,
 * onFinished and onCanceled, which create and dismiss the progress dialog held in a shared field.
 * A launch whose extra is "widget" starts a sync at once and closes the activity when the sync
 * ends or is canceled.
 */
package kr.pe.meinside.DropSpace;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.ScheduleSetupActivity;
import kr.pe.meinside.DropSpace.etc.Settings;
import kr.pe.meinside.DropSpace.service.SyncAsyncTask;

import org.andlib.helpers.Logger;

public class MainActivity extends AppCompatActivity implements SyncAsyncTask.SyncStatusListener
{
	/**
	 * Reuses AuthActivity's request code so onActivityResult can recognise the result of the
	 * authorization screen.
	 */
	private static final int REQ_AUTH = AuthActivity.REQUEST_CODE;
	
	/**
	 * Intent extra key; a value equal to "widget", ignoring case, marks a launch from the widget.
	 */
	public static final String KEY_LAUNCH_FROM = "kr.pe.meinside.DropSpace.launch_from";
	
	private Handler handler = null;
	
	/**
	 * Created in onStarted and cleared in onFinished or onCanceled, so it is null whenever no sync
	 * dialog is showing.
	 */
	private ProgressDialog progress = null;
	/**
	 * Most recently started task; the progress dialog's cancel button acts on this reference.
	 */
	private SyncAsyncTask syncTask = null;
	
	private Settings settings = null;
	private Database db = null;
	
	/**
	 * Set only for widget launches; makes onFinished and onCanceled close the activity.
	 */
	private boolean fromWidget = false;
	
	/**
	 * A single reused Toast, so a new message replaces the text of the current one instead of
	 * queueing a second toast.
	 */
	private Toast toast = null;
	private ActionBar actionBar = null;

	/**
	 * Filled once by init on a background thread; it stays null if the fetch throws, so the next
	 * onResume tries again.
	 */
	private String displayName = null;
	
	
	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		settings = ((DropSpaceApp)getApplication()).getSettings();
		db = ((DropSpaceApp)getApplication()).getDatabase();
		
		Logger.doNotLogUnlessDebuggable(getApplicationContext());
		
		handler = new Handler();
		
		// Created with empty text and never shown here; each showToast sets the text before
		// showing it.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		actionBar = getSupportActionBar();
        if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon);
			actionBar.setDisplayShowHomeEnabled(true);
		}
        
		//deauthorized, so authorize again
		if(!settings.checkAuthorization())
		{
			// The result arrives in onActivityResult; the widget auto-sync below is skipped on
			// this path.
			startActivityForResult(new Intent(this, AuthActivity.class), REQ_AUTH);
		}
		else
		{
	        // Calling equalsIgnoreCase on the literal handles a missing extra, which yields null,
	        // without throwing.
	        if("widget".equalsIgnoreCase(getIntent().getStringExtra(KEY_LAUNCH_FROM)))
	        {//called from the widget
	        	fromWidget = true;
	        	
	        	// Unlike the sync button, the widget path starts syncing without
	        	// checkStoragePermission.
	        	startSyncing();
	        }
		}
        
        findViewById(R.id.btn_sync_now).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// When permission has to be requested, the click does nothing; the user must tap
				// again after granting it.
				if(checkStoragePermission()) {
					startSyncing();
				}
			}
		});
        findViewById(R.id.btn_schedule).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission()) {
					startActivity(new Intent(MainActivity.this, ScheduleSetupActivity.class));
				}
			}
		});
        findViewById(R.id.btn_configure).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission()) {
					startActivity(new Intent(MainActivity.this, LocalListActivity.class));
				}
			}
		});
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission())
				{
					// The dialog is not cancelable, so it closes only through Yes or No, and the
					// list is cleared only on Yes.
					final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
					dialog.setCancelable(false);
					dialog.setTitle(getResources().getString(R.string.clear_confirm));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							db.clearSyncList();
							
							dialog.dismiss();
						}
					});	
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});	
					dialog.show();
				}
			}
		});
        findViewById(R.id.btn_backup_synclist).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission())
				{
					final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
					dialog.setCancelable(false);
					dialog.setTitle(getResources().getString(R.string.backup_confirm));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// backupDatabase reports success as a boolean; the toast shows the
							// fixed backup path constant.
							if(db.backupDatabase())
							{
								showToast("Backup file created:\n" + Database.BACKUP_DB_FILEPATH);
							}
							else
							{
								showToast("Backup file creation failed");
							}
							
							dialog.dismiss();
						}
					});	
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});	
					dialog.show();
				}
			}
		});
        findViewById(R.id.btn_restore_synclist).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission())
				{
					final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
					dialog.setCancelable(false);
					dialog.setTitle(getResources().getString(R.string.restore_confirm));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Restores from the same BACKUP_DB_FILEPATH that the backup button
							// writes to.
							if(db.restoreDatabase())
							{
								showToast("Restored from:\n" + Database.BACKUP_DB_FILEPATH);
							}
							else
							{
								showToast("Restoration failed");
							}
							
							dialog.dismiss();
						}
					});	
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});	
					dialog.show();
				}
			}
		});
        ((CheckBox)findViewById(R.id.check_send_to_background)).setChecked(settings.getSendToBackgroundOrNot());
        ((CheckBox)findViewById(R.id.check_send_to_background)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				boolean sendToBackground = ((CheckBox)check).isChecked();
				settings.setSendToBackgroundOrNot(sendToBackground);
			}
		});
        ((CheckBox)findViewById(R.id.check_dont_show_notifications)).setChecked(settings.getDontShowNotifications());
        ((CheckBox)findViewById(R.id.check_dont_show_notifications)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				boolean dontShowNotifications = ((CheckBox)check).isChecked();
				settings.setDontShowNotifications(dontShowNotifications);
			}
		});
        ((CheckBox)findViewById(R.id.check_sync_back)).setChecked(settings.getSyncBackOrNot());
        ((CheckBox)findViewById(R.id.check_sync_back)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				settings.setSyncBackOrNot(((CheckBox)check).isChecked());
			}
		});
        ((CheckBox)findViewById(R.id.check_delete_remote)).setChecked(settings.getDeleteOnServerOrNot());
        ((CheckBox)findViewById(R.id.check_delete_remote)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				settings.setDeleteOnServerOrNot(((CheckBox)check).isChecked());
			}
		});
        ((CheckBox)findViewById(R.id.check_sync_on_wifi)).setChecked(settings.getSyncOnlyOnWifiOrNot());
        ((CheckBox)findViewById(R.id.check_sync_on_wifi)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				settings.setSyncOnlyOnWifiOrNot(((CheckBox)check).isChecked());
			}
		});
        ((CheckBox)findViewById(R.id.check_keep_wifi_alive)).setChecked(Settings.getCurrentWifiSleepPolicy(this) != android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        ((CheckBox)findViewById(R.id.check_keep_wifi_alive)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View check)
			{
				// By the time the click listener runs, isChecked already holds the new state.
				boolean aliveOrNot = ((CheckBox)check).isChecked();
				
				// Static helper on Settings; the activity is passed as the Context it needs.
				Settings.updateWifiSleepPolicy(MainActivity.this, aliveOrNot);
				
				if(aliveOrNot)
				{
					showToast(R.string.wifi_policy_awake);
				}
				else
				{
					showToast(R.string.wifi_policy_default);
				}
			}
		});
        findViewById(R.id.btn_view_logs).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(checkStoragePermission())
				{
					startActivity(new Intent(MainActivity.this, LogListActivity.class));
				}
			}
		});
        findViewById(R.id.btn_deauthorize).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Deauthorizing skips the storage permission check that the other dialog-backed
				// buttons use.
				final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
				dialog.setCancelable(false);
				dialog.setTitle(getResources().getString(R.string.deauthorize_confirm));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						settings.deauthorize();
						
						showToast(R.string.deauthorized);
						
						dialog.dismiss();
						
						// Closes the screen once settings are deauthorized; the toast is already
						// queued and still appears.
						finish();
					}
				});	
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});	
				dialog.show();
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// onResume also runs after onCreate, so an authorized user gets init on first display and
		// on every return; when authorization is pending, init waits until a later resume.
		if(settings.checkAuthorization())
		{
			init();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes are ignored here.
		if(requestCode == REQ_AUTH)
		{
			if(resultCode == RESULT_OK)
			{
				showToast(R.string.login_success);
			}
			else
			{
				// Any result other than RESULT_OK, including back from the login screen, closes
				// this activity.
				finish();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onStarted()
	{
		// Guards the progress field, which onFinished also clears inside a block synchronized on
		// this activity.
		synchronized(this)
		{
			progress = new ProgressDialog(this);
			
			progress.setButton(DialogInterface.BUTTON_NEGATIVE, 
							   getResources().getString(R.string.sync_cancel), 
							   new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        if(which == DialogInterface.BUTTON_NEGATIVE)
			        {
			        	//run in a separated thread
			        	(new Thread(new Runnable()
						{
							public void run()
							{
								syncTask.cancelPossibleUploadRequest();
								syncTask.cancel(true);
							}
						})).start();
			        }
			    }
			});
			
			progress.setMessage(getResources().getString(R.string.sync_progress));
			// Not cancelable, so the back key cannot dismiss it; only the cancel button ends the
			// sync early.
			progress.setCancelable(false);
			progress.show();
			
			if(settings.getSendToBackgroundOrNot())
			{//move to background
				// Moves the whole task to the background; the sync keeps running and its callbacks
				// still reach this activity.
				moveTaskToBack(true);
			}
		}
	}

	@Override
	public void onFinished()
	{
		synchronized(this)
		{
			// Cancelling the dialog and clearing the field lets the next onStarted build a fresh
			// dialog.
			progress.cancel();
			progress = null;
		}
		
		if(fromWidget)
		{
			//destroy this Activity when launched from the widget
			finish();
		}
	}

	@Override
	public void onCanceled()
	{
		// Dismissal is posted to the handler made on the UI thread, so this callback can come from
		// any thread; finish below may run before the posted Runnable.
		handler.post(new Runnable()
		{
			public void run()
			{
				progress.cancel();
				progress = null;
			}
		});
		
		if(fromWidget)
		{
			//destroy this Activity when launched from the widget
			finish();
		}
	}
	
	/**
	 * start syncing
	 */
	private void startSyncing()
	{
		// The lock file's existence is taken to mean a sync is already running; this method only
		// checks the file and never creates it.
		File lockFile = new File(Database.LOCK_FILEPATH);		
		if(lockFile.exists())
		{
			//lock file exists
			showToast(R.string.sync_in_progress);
		}
		else
		{
			//free to start
			syncTask = new SyncAsyncTask(this, db, settings, this);
			// This activity is passed as the listener, so its onStarted, onFinished and onCanceled
			// receive the task's status.
			syncTask.execute();
		}
	}
	
	/**
	 * on this app menu created
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * on a menu item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.action_about_this_app:
			try
			{
				// Title is the version line plus the about-menu text and the body is
				// R.string.about; for example versionName "1.2" and SDK "1.5" format as "v1.2 (SDK
				// v1.5)".
				Dialog dialog = new TextDialog(this, 
						String.format("v%s (SDK v%s)", 
								getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
								DropboxAPI.SDK_VERSION)
							+ "\n" + getResources().getString(R.string.menu_about_this_app), R.string.about);
				dialog.show();
			}
			catch (Exception e)
			{
				// getPackageInfo declares NameNotFoundException; on failure the stack trace is
				// printed, no dialog appears, and the item still counts as handled.
				e.printStackTrace();
			}
			return true;
		case R.id.action_instruction:
			{
				Dialog dialog = new TextDialog(this, R.string.menu_instruction, R.string.instruction_text);
				dialog.show();
			}
			return true;
		case R.id.action_thanks_to:
			{
				Dialog dialog = new TextDialog(this, R.string.menu_thanks_to, R.string.thanks_to);
				dialog.show();
			}
			return true;
		}
		// Returning false for unknown items leaves them to the framework.
		return false;
	}
	
	/**
	 * show a toast message
	 * 
	 * @param resid
	 */
	private void showToast(int resid)
	{
		toast.setText(resid);
		toast.show();
	}
	
	/**
	 * show a toast message
	 *
	 * @param message
	 */
	private void showToast(String message)
	{
		toast.setText(message);
		toast.show();
	}
	
	/**
	 * customized dialog class
	 */
	private class TextDialog extends Dialog
	{
		/**
		 * @param context
		 */
		public TextDialog(Context context, int title, int text)
		{
			super(context);
			
			setCancelable(true);
			setTitle(title);
			
			// Content is added before the lookup, because findViewById searches only the dialog's
			// current content.
			addContentView(getLayoutInflater().inflate(R.layout.text_dlg, null),
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			((TextView)findViewById(R.id.text_dlg_text)).setText(text);
		}
		
		/**
		 * @param context
		 */
		public TextDialog(Context context, String title, int text)
		{
			super(context);
			
			setCancelable(true);
			setTitle(title);
			
			addContentView(getLayoutInflater().inflate(R.layout.text_dlg, null),
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			
			((TextView)findViewById(R.id.text_dlg_text)).setText(text);
		}
	}

	/**
	 * check for storage permission
	 */
	private boolean checkStoragePermission()
	{
		boolean status = true;
		// Runtime permissions exist from API 23; below that, the permission granted at install is
		// assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED)
			{
				Logger.v("Permission is granted");
			} else
			{
				Logger.e("Permission is revoked");
				// Request code 1; the answer arrives later in onRequestPermissionsResult, and this
				// call returns false whatever the user chooses.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				status = false;
			}
		} else {
			Logger.v("Permission is granted");
		}
		return status;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//results are empty when the request was interrupted
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			// Only the first result is inspected because a single permission is requested.
			Logger.v("Permission: " + permissions[0] + "was " + grantResults[0]);
		} else
		{
			showToast(R.string.toast_permission_needed);
		}
	}

	/**
	 * Fetches the account name off the UI thread, since accountInfo makes a network call through
	 * the Dropbox API, then loads an ad.
	 */
	private void init()
	{
		//display name
		(new Thread() {
			@Override
			public void run() {
				if (displayName == null) {
					try {
						displayName = settings.getAPI().accountInfo().displayName;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The action bar may only be changed on the UI thread, so the subtitle update is
				// handed back there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (displayName != null) {
							if (actionBar != null) {
								actionBar.setSubtitle(String.format("(%s)", displayName));
							}
						}
					}
				});
			}
		}).start();

		//ad
		NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.ad);
		// Only load failures are logged, with the ad library's error code; the other callbacks are
		// empty.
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
		AdRequest adRequest = new AdRequest.Builder().build();
		// Because init runs on each resume, every resume issues a new ad request.
		adView.loadAd(adRequest);
	}
}
