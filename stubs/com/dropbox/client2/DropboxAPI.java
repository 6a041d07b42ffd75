/*
 * Stand-in for the Dropbox SDK v1 (no registry serves it and its server is gone). The account's
 * files live in a plain local folder: the system property dropspace.dropbox.root names it
 * (default: dropspace-dropbox in the temp folder), and dropspace.dropbox.name names the account.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	public static final String SDK_VERSION = "1.6.3-standin";

	private final SESS_T session;
	/** local files of the paths deleted through this API */
	private final Set<File> deleted = new HashSet<File>();

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public static class Account {
		public final String displayName;

		Account(String displayName) {
			this.displayName = displayName;
		}
	}

	public static class Entry {
		public String path;
		public boolean isDir;
		public String size;
		public long bytes;
		public String rev;
		public String modified;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		DropboxInputStream(InputStream in) {
			super(in);
		}
	}

	public interface UploadRequest {
		void abort();

		Entry upload() throws DropboxException;
	}

	public Account accountInfo() throws DropboxException {
		checkLinked();
		return new Account(System.getProperty("dropspace.dropbox.name", "DropSpace User"));
	}

	/**
	 * fileLimit, hash and rev are ignored in this stub, which always reports the folder's current
	 * state. The Dropbox SDK can instead answer that a hash is unchanged, fail when more than
	 * fileLimit entries are listed, or return an older revision.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		checkLinked();
		File file = file(path);
		if (!file.exists()) {
			if (!deleted.contains(file)) throw notFound(path);
			Entry entry = new Entry();
			entry.path = normalize(path);
			entry.isDeleted = true;
			entry.size = "0 bytes";
			return entry;
		}
		Entry entry = entry(file, normalize(path));
		if (list && file.isDirectory()) {
			entry.contents = new ArrayList<Entry>();
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				entry.contents.add(entry(child, normalize(entry.path + "/" + child.getName())));
			}
		}
		return entry;
	}

	/**
	 * rev is ignored here, so the current bytes are always read. The SDK returns the asked
	 * revision.
	 */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		checkLinked();
		try {
			return new DropboxInputStream(new FileInputStream(file(path)));
		} catch (FileNotFoundException e) {
			throw notFound(path);
		}
	}

	public void delete(String path) throws DropboxException {
		checkLinked();
		File file = file(path);
		if (!file.exists()) throw notFound(path);
		deleteTree(file);
		deleted.add(file);
	}

	/**
	 * The upload writes beside the target and replaces it only when all bytes have come, so an
	 * aborted upload leaves the old file as it was.
	 */
	public UploadRequest putFileRequest(final String path, final InputStream is, final long length,
			String parentRev, final ProgressListener listener) throws DropboxException {
		// parentRev is ignored in this stub, so an upload always replaces the target. The SDK uses
		// it to detect a conflicting change.
		checkLinked();
		final File target = file(path);
		return new UploadRequest() {
			private volatile boolean aborted = false;

			public void abort() {
				aborted = true;
			}

			public Entry upload() throws DropboxException {
				target.getParentFile().mkdirs();
				File part = new File(target.getParentFile(), "." + target.getName() + ".part");
				long done = 0;
				long reported = 0;
				try {
					OutputStream os = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while (!aborted && (read = is.read(buffer)) > 0) {
							os.write(buffer, 0, read);
							done += read;
							long now = System.currentTimeMillis();
							if (listener != null && now - reported >= listener.progressInterval()) {
								listener.onProgress(done, length);
								reported = now;
							}
						}
					} finally {
						os.close();
						is.close();
					}
					if (aborted) {
						part.delete();
						throw new DropboxPartialFileException(done);
					}
					if (!part.renameTo(target)) throw new IOException("cannot write " + path);
				} catch (IOException e) {
					part.delete();
					throw new DropboxException(e);
				}
				deleted.remove(target);
				return entry(target, normalize(path));
			}
		};
	}

	private void checkLinked() throws DropboxException {
		if (session.getOAuth2AccessToken() == null) {
			throw new DropboxException("not linked: no access token");
		}
	}

	private static DropboxServerException notFound(String path) {
		return new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not Found: " + path);
	}

	private static File root() {
		File root = new File(System.getProperty("dropspace.dropbox.root",
				new File(System.getProperty("java.io.tmpdir"), "dropspace-dropbox").getPath()));
		root.mkdirs();
		return root;
	}

	private static File file(String path) {
		return new File(root(), normalize(path));
	}

	/** "/" for the root, else "/a/b": one slash before each name */
	private static String normalize(String path) {
		String normalized = ("/" + path).replaceAll("/+", "/");
		return normalized.length() > 1 && normalized.endsWith("/")
				? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	private static Entry entry(File file, String path) throws DropboxException {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = entry.bytes + " bytes";
		entry.modified = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US)
				.format(new Date(file.lastModified()));
		entry.rev = revision(file);
		return entry;
	}

	/** a revision that changes whenever the file's bytes or its modification time change */
	private static String revision(File file) throws DropboxException {
		if (file.isDirectory()) return Long.toHexString(file.lastModified());
		CRC32 crc = new CRC32();
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) crc.update(buffer, 0, read);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return Long.toHexString(file.lastModified()) + Long.toHexString(crc.getValue());
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		file.delete();
	}
}
