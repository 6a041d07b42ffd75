/*
 * Holds a local path, its remote path and an optional revision, all set once in the constructor
 * and only read back afterwards.
 */
package kr.pe.meinside.DropSpace.etc;

/**
 * entry of a sync list
 */
public class SyncListEntry {
	private String localPath;
	private String remotePath;
	private String revision;

	public SyncListEntry(String localPath, String remotePath) {
		// Without a revision argument, the revision stays null.
		this(localPath, remotePath, null);
	}

	public SyncListEntry(String localPath, String remotePath, String revision) {
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.revision = revision;
	}

	/*
	 * getters
	 */
	public String getLocalPath() {
		return localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getRevision() {
		return revision;
	}
}
