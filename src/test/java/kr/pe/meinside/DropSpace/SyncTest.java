/*
 * Drives whole sync runs as a user would, by clicking the main screen's sync button and idling,
 * then checks three results. These are the files in the dropbox folder, the sync log entries in
 * the database, and the notification or toast text. Setup signs in and grants storage. It creates
 * three files and queues a folder (with a nested subfolder) and a single file under different
 * Dropbox folders. Each test changes settings, local files or remote files between runs to reach
 * the upload, skip, ignore, download, delete, cancel and failure paths.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.LogEntry;
import kr.pe.meinside.DropSpace.etc.Settings;
import kr.pe.meinside.DropSpace.service.SyncAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 6, 7 and 8 from the main screen's Sync button, and the rules each file is synced by.
 */
public class SyncTest extends AppTestCase {
	private Database db;
	private Settings settings;
	private MainActivity main;
	private File photo;
	private File nested;
	private File single;

	@Before
	public void chooseFiles() throws Exception {
		login();
		grantStorage();
		db = app.getDatabase();
		settings = app.getSettings();
		// Two files sit under Photos, one of them in a nested 2020 subfolder, and one at the
		// storage root, so both a folder entry and a single-file entry are synced.
		photo = write(new File(storage, "Photos/p1.txt"), "photo");
		nested = write(new File(storage, "Photos/2020/p2.txt"), "nested");
		single = write(new File(storage, "single.txt"), "single");
		// The folder is queued by its own path, and the asserts below expect p1.txt at
		// Backup/Photos/p1.txt, so the folder's name is kept below /Backup.
		db.addToSyncList(photo.getParent(), "/Backup");
		db.addToSyncList(single.getAbsolutePath(), "/Files");
		main = launch(launcherIntent()).get();
	}

	@Test
	public void syncUploadsSkipsUnchangedAndUploadsChanged() throws Exception {
		sync();
		assertEquals("photo", remote("Backup/Photos/p1.txt"));
		assertEquals("nested", remote("Backup/Photos/2020/p2.txt"));
		assertEquals("single", remote("Files/single.txt"));
		assertEquals("Finished (Synced: 3, Deleted: 0, Error: 0)", notificationText());
		assertEquals(3, count(LogEntry.RESULT_UPLOADED));

		write(single, "changed");
		// The modification time is pushed 5 seconds ahead so the edited file is newer than its
		// recorded sync.
		single.setLastModified(single.lastModified() + 5000);
		db.addToIgnoredFileList(photo.getAbsolutePath());
		// Second run: single changed and is uploaded, p2 is unchanged and skipped, and p1 is now
		// ignored and skipped. That gives 1 upload and 2 skips, so the log counts only this run,
		// not the first run's three uploads.
		sync();
		assertEquals("changed", remote("Files/single.txt"));
		assertEquals(1, count(LogEntry.RESULT_UPLOADED));
		assertEquals(2, count(LogEntry.RESULT_SKIPPED));  // unchanged p2, ignored p1
		assertTrue(logs().contains("Skipping ignored file"));
	}

	@Test
	public void withNotificationsOffToastGivesCounts() throws Exception {
		settings.setDontShowNotifications(true);
		sync();
		assertEquals("Finished (Synced: 3, Deleted: 0, Error: 0)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelInProgressDialogStopsSync() throws Exception {
		// AsyncTask work is queued on a paused executor instead of running, so the progress dialog
		// stays up and Cancel can be pressed before any file is uploaded.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		settings.setDontShowNotifications(true);

		main.findViewById(R.id.btn_sync_now).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		((ProgressDialog) progress).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle();
		// the dialog's Cancel cancels the task from a thread of its own
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		// Only now may the queued background work run. The task is already cancelled, so no upload
		// may appear.
		background.runAll();
		idle();

		assertFalse(progress.isShowing());
		assertFalse(new File(dropbox, "Files/single.txt").exists());
		assertEquals(app.getString(R.string.sync_canceled), ShadowToast.getTextOfLatestToast());
		assertTrue(logs().contains("Sync canceled"));
	}

	@Test
	public void existingLockGivesSyncInProgress() throws Exception {
		// A lock file left in place makes a new sync refuse to start. It is deleted at the end so
		// later tests can sync.
		File lock = new File(Database.LOCK_FILEPATH);
		lock.getParentFile().mkdirs();
		lock.createNewFile();

		main.findViewById(R.id.btn_sync_now).performClick();
		idle();

		assertEquals(app.getString(R.string.sync_in_progress), ShadowToast.getTextOfLatestToast());
		// Not even the Files folder exists remotely, so no upload began.
		assertFalse(new File(dropbox, "Files").exists());
		lock.delete();
	}

	@Test
	public void syncBackDownloadsChangedAndDeletesRemotelyDeleted() throws Exception {
		sync();
		settings.setSyncBackOrNot(true);
		write(new File(dropbox, "Files/single.txt"), "from another device");
		// Deleting through the API rather than the file system lets the Dropbox stub report the
		// path as deleted instead of unknown.
		settings.getAPI().delete("/Backup/Photos/2020/p2.txt");
		sync();

		assertEquals("from another device", read(single));
		assertFalse(nested.exists());
		assertEquals("Finished (Synced: 2, Deleted: 1, Error: 0)", notificationText());
		// A third run finds nothing new, so no download is logged again. The downloaded file's new
		// state was therefore recorded.
		sync();
		assertEquals(0, count(LogEntry.RESULT_DOWNLOADED));
	}

	@Test
	public void withoutSyncBackRemoteChangesAndDeletionsLeaveLocalFiles() throws Exception {
		sync();
		write(new File(dropbox, "Files/single.txt"), "from another device");
		settings.getAPI().delete("/Backup/Photos/2020/p2.txt");
		// Same remote edit and deletion as the sync-back test, but with sync-back off, so both
		// local files must stay as they were.
		sync();

		assertEquals("single", read(single));
		assertTrue(nested.exists());
		assertTrue(logs().contains("Preserving remotely deleted local file"));
	}

	@Test
	public void localFileOlderThanLastSyncIsReplacedOnlyWithSyncBack() throws Exception {
		sync();
		write(new File(dropbox, "Files/single.txt"), "remote");
		// The local copy is made a minute older, so it predates the last sync while the remote
		// copy changed. Without sync-back, the local bytes stay. With it, the remote copy replaces
		// them.
		single.setLastModified(single.lastModified() - 60000);
		sync();
		assertEquals("single", read(single));

		settings.setSyncBackOrNot(true);
		sync();
		assertEquals("remote", read(single));
	}

	@Test
	public void deleteOnServerDeletesRemoteCopyOfLocallyDeletedFile() throws Exception {
		sync();
		settings.setDeleteOnServerOrNot(true);
		single.delete();
		sync();

		assertFalse(new File(dropbox, "Files/single.txt").exists());
		assertFalse(db.checkExistence(single.getAbsolutePath()));
		assertEquals(1, count(LogEntry.RESULT_DELETED_REMOTELY));
	}

	@Test
	public void withoutDeleteOnServerMissingLocalFileIsOnlyLogged() throws Exception {
		sync();
		single.delete();
		sync();

		assertTrue(new File(dropbox, "Files/single.txt").exists());
		assertTrue(db.checkExistence(single.getAbsolutePath()));
		assertTrue(logs().contains("Local file is missing"));
	}

	@Test
	public void dropboxErrorCountsAsFailure() throws Exception {
		// Unlinking clears the session token, so every Dropbox call fails its link check and each
		// of the three files counts as an error.
		settings.getAPI().getSession().unlink();
		sync();

		assertEquals("Finished (Synced: 0, Deleted: 0, Error: 3)", notificationText());
		assertEquals(3, count(LogEntry.RESULT_FAILED));
		assertFalse(new File(dropbox, "Files").exists());
	}

	@Test
	public void logListShowsLastSyncWithResultsAndColours() throws Exception {
		sync();
		main.findViewById(R.id.btn_view_logs).performClick();
		// The log screen is built from the intent the button started, as Android would deliver it.
		Activity logs = Robolectric.buildActivity(LogListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		List<String> results = BrowseTest.column(logs, R.id.log_list, R.id.log_result);
		// One row per log entry: the start marker, the three uploads, then the finish marker.
		assertEquals(Arrays.asList("Started", "Uploaded", "Uploaded", "Uploaded", "Finished"), results);
		ListView list = BrowseTest.listView(logs, R.id.log_list);
		TextView uploaded = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.log_result);
		TextView finished = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.log_result);
		assertEquals(app.getResources().getColor(R.color.neutral), uploaded.getCurrentTextColor());
		assertEquals(app.getResources().getColor(R.color.positive), finished.getCurrentTextColor());
		// Index 2 is the second upload row, since index 0 is Started.
		assertEquals(photo.getAbsolutePath(),
				BrowseTest.column(logs, R.id.log_list, R.id.log_local_path).get(2));
	}

	@Test
	public void syncNowShortcutSyncsAtOnceAndCloses() throws Exception {
		Activity shortcut = Robolectric.buildActivity(SyncNowShortcutActivity.class).setup().get();
		// The shortcut activity only hands back a result describing a home-screen shortcut: its
		// label, its icon resource and the intent it fires.
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals(app.getString(R.string.sync_now), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.widget_button), icon.resourceName);

		// Launching with the shortcut's intent must sync at once without a button click, then
		// finish MainActivity.
		MainActivity fromShortcut = launch((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).get();
		idle();

		assertEquals("single", remote("Files/single.txt"));
		assertTrue(fromShortcut.isFinishing());
	}

	/**
	 * Clicks sync and idles so the run ends before the caller asserts. A finished run must also
	 * have released its lock file.
	 */
	private void sync() {
		main.findViewById(R.id.btn_sync_now).performClick();
		idle();
		assertFalse(new File(Database.LOCK_FILEPATH).exists());
	}

	private String remote(String path) throws Exception {
		return read(new File(dropbox, path));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the task's fixed id, so only the latest run's text is read. The assert
		// fails when notifications are off.
		Notification notification = shadowOf(manager).getNotification(SyncAsyncTask.NOTIFICATION_ID);
		assertNotNull(notification);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Counts the stored sync log entries with one result code.
	 */
	private int count(int resultCode) {
		int count = 0;
		for (LogEntry entry : db.getSyncLogs()) {
			if (entry.getResultCode() == resultCode) count++;
		}
		return count;
	}

	private List<String> logs() {
		List<String> logs = new ArrayList<String>();
		for (LogEntry entry : db.getSyncLogs()) logs.add(entry.getLog());
		return logs;
	}
}
