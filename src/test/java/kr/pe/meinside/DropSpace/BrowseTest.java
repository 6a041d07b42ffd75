/*
 * Exercises LocalListActivity and the RemoteListActivity folder picker against a small fixed tree:
 * storage holds Docs/a.txt and note.txt, and Dropbox holds Backup/Old. Each test starts on the
 * storage listing reached from the main screen's configure button. Rows are long-pressed to open a
 * context menu whose item is chosen by title. A folder picked in Dropbox comes back to the local
 * list as an activity result. The Database is then read for the stored remote path and ignore
 * state, and each row's status text is checked.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.pe.meinside.DropSpace.etc.Database;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 3 and 4: choose local files and folders, and the Dropbox folder each goes to.
 */
public class BrowseTest extends AppTestCase {
	private Database db;
	private LocalListActivity local;

	@Before
	public void openLocalList() throws Exception {
		login();
		grantStorage();
		db = app.getDatabase();
		write(new File(storage, "Docs/a.txt"), "a");
		write(new File(storage, "note.txt"), "n");
		new File(dropbox, "Backup/Old").mkdirs();

		MainActivity main = launch(launcherIntent()).get();
		main.findViewById(R.id.btn_configure).performClick();
		local = Robolectric.buildActivity(LocalListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The local list opens on a single row for the storage root; tapping it lists Docs and
		// note.txt.
		tap(local, R.id.local_list, 0);  // the storage root
	}

	@Test
	public void browseLocalFoldersAndGoBackUp() {
		assertEquals(Arrays.asList("Docs", "note.txt"), names(local, R.id.local_list));
		tap(local, R.id.local_list, 0);
		assertEquals(Arrays.asList("a.txt"), names(local, R.id.local_list));

		// Back goes up one folder within the same activity, from Docs to the storage root, instead
		// of closing the screen.
		local.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(Arrays.asList("Docs", "note.txt"), names(local, R.id.local_list));
	}

	@Test
	public void addFileAndFolderThroughDropboxFolderPicker() {
		choose(0, "Add this directory to sync list");
		RemoteListActivity remote = openPicker();
		// The picker also starts from one root row, and its contents appear only after it is
		// tapped.
		assertEquals(Arrays.asList("Dropbox Root"), names(remote, R.id.remote_list));
		tap(remote, R.id.remote_list, 0);
		assertEquals(Arrays.asList("Backup"), names(remote, R.id.remote_list));
		tap(remote, R.id.remote_list, 0);
		assertEquals(Arrays.asList("Old"), names(remote, R.id.remote_list));
		remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(Arrays.asList("Backup"), names(remote, R.id.remote_list));
		pickFolder(remote, 0);
		// A picked folder becomes the directory's remote path as it is: Docs goes to /Backup, not
		// /Backup/Docs.
		assertEquals("/Backup", db.getSyncListEntry(new File(storage, "Docs").getAbsolutePath()).getRemotePath());

		choose(1, "Add this file to sync list");
		remote = openPicker();
		pickFolder(remote, 0);  // the root row
		// Picking the root row stores an empty remote path, not "/".
		assertEquals("", db.getSyncListEntry(new File(storage, "note.txt").getAbsolutePath()).getRemotePath());
		// Both rows of the storage root now show the same "syn" status, one for the directory and
		// one for the file.
		assertEquals(Arrays.asList("syn", "syn"), column(local, R.id.local_list, R.id.local_file_status));

		tap(local, R.id.local_list, 0);
		choose(0, "Add this file to sync list");
		remote = openPicker();
		tap(remote, R.id.remote_list, 0);
		pickFolder(remote, 0);
		// a file keeps its folders below the chosen Dropbox folder
		assertEquals("/Backup/Docs", db.getSyncListEntry(new File(storage, "Docs/a.txt").getAbsolutePath()).getRemotePath());
	}

	@Test
	public void dropboxFolderLoadChangesTheListOnlyWithItsNotice() {
		new File(dropbox, "Music").mkdirs();
		choose(0, "Add this directory to sync list");
		RemoteListActivity remote = openPicker();
		ListView list = listView(remote, R.id.remote_list);
		for (int depth = 0; depth < 2; depth++) {  // the root, then Backup
			// Clicks the list directly instead of using tap(), so a layout pass can be forced
			// before the looper is drained.
			list.performItemClick(list.getChildAt(0), 0, 0);
			// the load has ended; a layout pass comes before its queued notice
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
			// Draining the looper after the layout delivers the queued notice that swaps in the
			// new rows.
			idle();
		}
		// After two levels the list shows Old, the content of Backup; Music, which sits beside
		// Backup, would show if the list had stayed at the root.
		assertEquals(Arrays.asList("Old"), names(remote, R.id.remote_list));
	}

	@Test
	public void ignoreUnignoreAndRemoveShowInRows() {
		String note = new File(storage, "note.txt").getAbsolutePath();
		// Puts note.txt in the sync list so that its row starts as "syn" and its menu offers the
		// ignore and remove items used below.
		db.addToSyncList(note, "/Backup");

		choose(1, "Ignore this file when syncing");
		assertTrue(db.isIgnoredFile(note));
		assertEquals("ignored", column(local, R.id.local_list, R.id.local_file_status).get(1));

		choose(1, "Don't ignore this file");
		assertEquals("syn", column(local, R.id.local_list, R.id.local_file_status).get(1));

		choose(1, "Remove this file from sync list");
		assertFalse(db.checkExistence(note));
		// Once the file is removed, its row shows an empty status, as it would if the file had
		// never been added.
		assertEquals("", column(local, R.id.local_list, R.id.local_file_status).get(1));

		choose(1, "File info");
		assertEquals(new File(note), shadowOf(local).getNextStartedActivity().getSerializableExtra(FileInfoActivity.KEY_FILE));

		choose(0, "Ignore directory when syncing");
		// Docs was never added to the sync list, yet ignoring it marks its row; un-ignoring it
		// leaves the status blank.
		assertEquals("ignored", column(local, R.id.local_list, R.id.local_file_status).get(0));
		choose(0, "Don't ignore this directory");
		assertEquals("", column(local, R.id.local_list, R.id.local_file_status).get(0));
	}

	private RemoteListActivity openPicker() {
		Intent intent = shadowOf(local).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RemoteListActivity.class, intent).setup().get();
	}

	/**
	 * A long press on a picker row chooses that folder and finishes the picker; the result is then
	 * delivered to the local list by hand with a new request intent, since the two activities were
	 * built apart.
	 */
	private void pickFolder(RemoteListActivity remote, int position) {
		listView(remote, R.id.remote_list).getChildAt(position).performLongClick();
		assertTrue(remote.isFinishing());
		Intent request = new Intent(local, RemoteListActivity.class);
		shadowOf(local).receiveResult(request, Activity.RESULT_OK, shadowOf(remote).getResultIntent());
		idle();
	}

	/** long-presses a row and picks the context menu item with that title */
	private void choose(int position, String title) {
		// Collects the titles of all menu items so that a missing one fails with the whole list in
		// the message, then clicks the item at that title's index.
		listView(local, R.id.local_list).getChildAt(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		assertTrue(titles + " lacks " + title, titles.contains(title));
		shadowOf(menu).clickOnItem(titles.indexOf(title));
		idle();
	}

	static ListView listView(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static void tap(Activity activity, int listId, int position) {
		ListView list = listView(activity, listId);
		// The position is passed both as the row position and as its id.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	static List<String> names(Activity activity, int listId) {
		// Reads the local_file_name view, which the remote list's rows are also read through.
		return column(activity, listId, R.id.local_file_name);
	}

	/** the text of one view in every row the list shows */
	static List<String> column(Activity activity, int listId, int viewId) {
		ListView list = listView(activity, listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter instead of being read from the ListView's
			// children, so rows outside the visible area are read too.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(viewId)).getText().toString());
		}
		return texts;
	}
}
