/*
 * Exercises the Database's sync list directly, without screens. Files are written under the test
 * storage and entries are added. queue() then turns getSyncQueue() into a map from
 * storage-relative path to Dropbox folder, so each assert shows where a local file goes. The tests
 * cover folder mirroring, the storage root case, ignoring, removal and a changed remote path.
 */
package kr.pe.meinside.DropSpace.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.pe.meinside.DropSpace.AppTestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * The sync list rules that choosing, ignoring and syncing rest on.
 */
public class DatabaseTest extends AppTestCase {
	private Database db;
	private File docs;

	@Before
	public void files() throws Exception {
		db = app.getDatabase();
		docs = new File(storage, "Docs");
		write(new File(docs, "a.txt"), "a");
		write(new File(docs, "sub/b.txt"), "b");
		write(new File(storage, "Docs2/c.txt"), "c");
	}

	@Test
	public void queueMirrorsFolderTreeOnceAndStoresFoundFiles() {
		db.addToSyncList(docs.getAbsolutePath(), "/R");
		// a.txt is also added on its own, with the folder it would get anyway. The queue still
		// holds it once, so its size is 2.
		db.addToSyncList(new File(docs, "a.txt").getAbsolutePath(), "/R/Docs");

		Map<String, String> queue = queue();

		assertEquals(2, queue.size());
		// The folder's name, Docs, is kept below the remote path, and subfolders follow: sub/b.txt
		// maps to /R/Docs/sub.
		assertEquals("/R/Docs", queue.get("Docs/a.txt"));
		assertEquals("/R/Docs/sub", queue.get("Docs/sub/b.txt"));
		// Building the queue stored each found file as an entry, so b.txt, never added itself, now
		// exists.
		assertTrue(db.checkExistence(new File(docs, "sub/b.txt").getAbsolutePath()));
	}

	@Test
	public void storageRootAddsNoFolderName() {
		// For the storage root itself, no folder name is added, so its children land directly
		// under /R.
		db.addToSyncList(storage.getAbsolutePath(), "/R");

		Map<String, String> queue = queue();

		assertEquals("/R/Docs", queue.get("Docs/a.txt"));
		assertEquals("/R/Docs2", queue.get("Docs2/c.txt"));
	}

	@Test
	public void ignoredFolderIsLeftOutAndIgnoringDropsItsEntries() {
		db.addToSyncList(docs.getAbsolutePath(), "/R");
		// queue() runs first so the folder's files are stored as entries before anything is
		// ignored.
		queue();
		db.addToIgnoredFileListDirectory(new File(docs, "sub").getAbsolutePath());

		Map<String, String> queue = queue();
		assertFalse(queue.containsKey("Docs/sub/b.txt"));
		assertTrue(queue.containsKey("Docs/a.txt"));

		// Ignoring the parent drops the parent and its files from the list, and the subfolder
		// ignored earlier no longer counts as ignored.
		db.addToIgnoredFileListDirectory(docs.getAbsolutePath());
		assertFalse(db.checkExistence(docs.getAbsolutePath()));
		assertFalse(db.checkExistence(new File(docs, "a.txt").getAbsolutePath()));
		assertFalse(db.isIgnoredFile(new File(docs, "sub").getAbsolutePath()));
		assertTrue(db.isIgnoredFile(docs.getAbsolutePath()));
	}

	@Test
	public void removingFolderRemovesOnlyEntriesBelowIt() {
		db.addToSyncList(docs.getAbsolutePath(), "/R");
		db.addToSyncList(new File(storage, "Docs2").getAbsolutePath(), "/R");
		queue();
		// a.txt gets timestamp 5 so the removal can be seen to reset it to 0.
		db.updateTimestamp(new File(docs, "a.txt").getAbsolutePath(), 5);

		db.removeFromSyncList(docs.getAbsolutePath());

		assertFalse(db.checkExistence(new File(docs, "a.txt").getAbsolutePath()));
		assertEquals(0, db.getTimestamp(new File(docs, "a.txt").getAbsolutePath()));
		assertTrue(db.checkExistence(new File(storage, "Docs2/c.txt").getAbsolutePath()));
	}

	@Test
	public void newRemotePathOfFolderResetsRevisionAndRefindsFiles() {
		db.addToSyncList(docs.getAbsolutePath(), "/R");
		queue();
		db.updateRevision(docs.getAbsolutePath(), "r1");

		// Returns true, clears the folder's stored revision, and the next queue maps a.txt under
		// /New/Docs.
		assertTrue(db.updateRemotePath(docs.getAbsolutePath(), "/New"));

		assertNull(db.getRevision(docs.getAbsolutePath()));
		assertEquals("/New/Docs", queue().get("Docs/a.txt"));
	}

	/** the sync queue as paths below the storage, each with its Dropbox folder */
	private Map<String, String> queue() {
		Map<String, String> queue = new HashMap<String, String>();
		for (SyncListEntry entry : db.getSyncQueue()) {
			// Cutting the storage path plus one for the separator turns storage/Docs/a.txt into
			// Docs/a.txt.
			queue.put(entry.getLocalPath().substring(storage.getAbsolutePath().length() + 1), entry.getRemotePath());
		}
		return queue;
	}
}
