/*
 * Opens FileInfoActivity for a file in the sync list and reads its text fields. After a sync, the
 * local side and the Dropbox side each show the path, size and revision. For a file never
 * uploaded, every Dropbox field and the local revision read as a dash.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.service.SyncAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 5: local and Dropbox facts of a file in the sync list.
 */
public class FileInfoTest extends AppTestCase {
	private Database db;

	@Before
	public void logIn() {
		login();
		db = app.getDatabase();
	}

	@Test
	public void syncedFileShowsLocalAndDropboxFacts() throws Exception {
		File file = write(new File(storage, "a.txt"), "12345");
		db.addToSyncList(file.getAbsolutePath(), "/S");
		// Syncs first, so the file is uploaded under /S and its revision is stored in the
		// database.
		new SyncAsyncTask(app, db, app.getSettings(), null).execute();
		idle();

		Activity info = open(file);

		String revision = db.getRevision(file.getAbsolutePath());
		assertEquals(file.getAbsolutePath(), text(info, R.id.local_path));
		assertEquals("5 bytes", text(info, R.id.local_size));
		// The local and Dropbox revisions both match the one the database stored during the sync.
		assertEquals(revision, text(info, R.id.local_revision));
		assertEquals("/S/a.txt", text(info, R.id.remote_path));
		assertEquals("5 bytes", text(info, R.id.remote_size));
		assertEquals(revision, text(info, R.id.remote_revision));
	}

	@Test
	public void fileMissingOnDropboxShowsDash() throws Exception {
		File file = write(new File(storage, "b.txt"), "b");
		db.addToSyncList(file.getAbsolutePath(), "/S");

		Activity info = open(file);

		assertEquals("-", text(info, R.id.local_revision));
		assertEquals("-", text(info, R.id.remote_path));
		assertEquals("-", text(info, R.id.remote_size));
		assertEquals("-", text(info, R.id.remote_revision));
	}

	private Activity open(File file) {
		Intent intent = new Intent(app, FileInfoActivity.class).putExtra(FileInfoActivity.KEY_FILE, file);
		Activity info = Robolectric.buildActivity(FileInfoActivity.class, intent).setup().get();
		// Draining the looper lets work posted during setup finish before the fields are read.
		idle();
		return info;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
