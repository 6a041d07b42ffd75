/*
 * Checks MainActivity after a login. Each option checkbox writes its setting and shows it again
 * after a relaunch, and the keep-Wi-Fi-awake box changes the system sleep policy. The menu opens
 * its three text dialogs, and storage actions ask for permission first. The sync list is cleared,
 * backed up and restored through confirmation dialogs. The app's uncaught-exception handler logs
 * the crash, removes the lock file and passes the crash on.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.lang.reflect.Field;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.LogEntry;
import kr.pe.meinside.DropSpace.etc.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 11, 12, 13, 15, 17 and 18: the main screen's options, list upkeep, menu, storage
 * permission, and the crash clean-up.
 */
public class MainScreenTest extends AppTestCase {
	/**
	 * Checkbox ids, in the same order as the defaults array in the first test.
	 */
	private static final int[] OPTIONS = {R.id.check_send_to_background, R.id.check_dont_show_notifications,
			R.id.check_sync_back, R.id.check_delete_remote, R.id.check_sync_on_wifi};

	private MainActivity main;
	private Database db;

	@Before
	public void openMainScreen() {
		login();
		db = app.getDatabase();
		main = launch(launcherIntent()).get();
	}

	@Test
	public void optionsShowAndStoreTheirSettingsAcrossRestarts() {
		Settings settings = app.getSettings();
		// Defaults in OPTIONS order: only Wi-Fi-only sync starts on, so one click on each box
		// turns the first four on and the last one off.
		boolean[] before = {false, false, false, false, true};
		for (int i = 0; i < OPTIONS.length; i++) {
			assertEquals(before[i], ((CheckBox) main.findViewById(OPTIONS[i])).isChecked());
			main.findViewById(OPTIONS[i]).performClick();
		}
		assertTrue(settings.getSendToBackgroundOrNot());
		assertTrue(settings.getDontShowNotifications());
		assertTrue(settings.getSyncBackOrNot());
		assertTrue(settings.getDeleteOnServerOrNot());
		assertFalse(settings.getSyncOnlyOnWifiOrNot());

		// A fresh launch reads the stored settings back, so each box now shows the opposite of its
		// default.
		MainActivity restarted = launch(launcherIntent()).get();
		for (int i = 0; i < OPTIONS.length; i++) {
			assertEquals(!before[i], ((CheckBox) restarted.findViewById(OPTIONS[i])).isChecked());
		}
	}

	@Test
	public void keepWifiAwakeSetsSystemSleepPolicy() {
		main.findViewById(R.id.check_keep_wifi_alive).performClick();
		assertEquals(android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.getCurrentWifiSleepPolicy(app));
		assertEquals(app.getString(R.string.wifi_policy_awake), ShadowToast.getTextOfLatestToast());
		// The checked state still holds on a fresh launch.
		assertTrue(((CheckBox) launch(launcherIntent()).get().findViewById(R.id.check_keep_wifi_alive)).isChecked());

		main.findViewById(R.id.check_keep_wifi_alive).performClick();
		assertEquals(android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT, Settings.getCurrentWifiSleepPolicy(app));
		assertEquals(app.getString(R.string.wifi_policy_default), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensAboutInstructionsAndThanks() throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_about_this_app);
		Dialog about = ShadowDialog.getLatestDialog();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		TextView title = (TextView) about.findViewById(android.R.id.title);
		assertTrue(title.isShown());
		// The title joins the app's version name and the Dropbox SDK version, with the menu label
		// on a second line.
		assertEquals(String.format("v%s (SDK v%s)\n%s", version, DropboxAPI.SDK_VERSION,
				app.getString(R.string.menu_about_this_app)), title.getText().toString());
		assertEquals(app.getString(R.string.about), text(about));

		shadowOf(main).clickMenuItem(R.id.action_instruction);
		assertEquals(app.getString(R.string.instruction_text), text(ShadowDialog.getLatestDialog()));
		shadowOf(main).clickMenuItem(R.id.action_thanks_to);
		assertEquals(app.getString(R.string.thanks_to), text(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void storageActionsAskForPermissionFirst() {
		main.findViewById(R.id.btn_configure).performClick();
		// Without the permission, the configure button starts only the system permission request;
		// the null on the second read shows that no list screen was started as well.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

		// A denial shows the permission-needed toast and starts nothing.
		main.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.toast_permission_needed), ShadowToast.getTextOfLatestToast());

		// After the grant the same button goes straight to LocalListActivity.
		grantStorage();
		main.findViewById(R.id.btn_configure).performClick();
		assertEquals(LocalListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearSyncListAfterConfirmation() {
		grantStorage();
		db.addToSyncList("/sdcard/a.txt", "/A");
		// A timestamp and an ignored file are stored too, so the checks after the confirmed clear
		// show that it empties the sync list, the timestamps and the ignore list.
		db.updateTimestamp("/sdcard/a.txt", 1);
		db.addToIgnoredFileList("/sdcard/b.txt");

		main.findViewById(R.id.btn_clear).performClick();
		// Cancelling leaves all three as they were.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(db.checkExistence("/sdcard/a.txt"));

		main.findViewById(R.id.btn_clear).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(db.checkExistence("/sdcard/a.txt"));
		assertEquals(0, db.getTimestamp("/sdcard/a.txt"));
		assertFalse(db.isIgnoredFile("/sdcard/b.txt"));
	}

	@Test
	public void backupAndRestoreSyncList() {
		grantStorage();
		// No backup has been made in this test yet, so the restore reports failure.
		main.findViewById(R.id.btn_restore_synclist).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Restoration failed", ShadowToast.getTextOfLatestToast());

		db.addToSyncList("/sdcard/kept.txt", "/A");
		main.findViewById(R.id.btn_backup_synclist).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Backup file created:\n" + Database.BACKUP_DB_FILEPATH, ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Database.BACKUP_DB_FILEPATH).exists());

		// An entry added after the backup is gone after the restore, so the restore replaces the
		// list instead of merging into it.
		db.addToSyncList("/sdcard/later.txt", "/A");
		main.findViewById(R.id.btn_restore_synclist).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Restored from:\n" + Database.BACKUP_DB_FILEPATH, ShadowToast.getTextOfLatestToast());
		assertTrue(db.checkExistence("/sdcard/kept.txt"));
		assertFalse(db.checkExistence("/sdcard/later.txt"));
	}

	@Test
	public void uncaughtExceptionIsLoggedRemovesLockAndReachesDefaultHandler() throws Exception {
		final Throwable[] handled = new Throwable[1];
		// Replaces the private field holding the earlier default handler with a recorder, so the
		// test can see the crash passed on.
		Field platform = DropSpaceApp.class.getDeclaredField("defaultUeh");
		platform.setAccessible(true);
		platform.set(app, new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handled[0] = e;
			}
		});
		File lock = new File(Database.LOCK_FILEPATH);
		lock.getParentFile().mkdirs();
		lock.createNewFile();

		RuntimeException crash = new RuntimeException("boom");
		// Calls the process-wide default handler, which the app has installed, directly with a
		// made-up crash instead of throwing it on a thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		assertSame(crash, handled[0]);
		assertFalse(lock.exists());
		// The first entry of the sync log holds the crash message with a failed result.
		LogEntry logged = db.getSyncLogs().get(0);
		assertEquals("Uncaught exception: boom", logged.getLog());
		assertEquals(LogEntry.RESULT_FAILED, logged.getResultCode());
	}

	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.text_dlg_text)).getText().toString();
	}
}
