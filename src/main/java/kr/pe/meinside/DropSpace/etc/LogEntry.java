/*
 * Carries one row of the last_sync_logs table as read back by Database.getSyncLogs: both paths,
 * the message text, a result code and a timestamp.
 */
package kr.pe.meinside.DropSpace.etc;

/**
 * Log Entry
 * 
 *
 */
public class LogEntry {
	/**
	 * These codes are stored as they are in the result_code column; RESULT_FAILED is the only
	 * negative one.
	 */
	public static final int RESULT_STARTED = 99;
	public static final int RESULT_FINISHED = 100;
	public static final int RESULT_FAILED = -1;
	public static final int RESULT_SKIPPED = 1;
	public static final int RESULT_UPLOADED = 2;
	public static final int RESULT_DOWNLOADED = 3;
	public static final int RESULT_DELETED_REMOTELY = 4;
	public static final int RESULT_UNKNOWN = 0;

	/**
	 * Database.addToSyncLogs writes "N/A" for a null path, so entries read back from the table
	 * hold no null paths.
	 */
	private String localPath = null;
	private String remotePath = null;
	private String log = null;
	private int resultCode = RESULT_UNKNOWN;
	/**
	 * Milliseconds since the epoch, from System.currentTimeMillis when written by addToSyncLogs.
	 */
	private long timestamp = 0;
	
	public LogEntry(String localPath, String remotePath, String log, int resultCode, long timestamp){
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.log = log;
		this.resultCode = resultCode;
		this.timestamp = timestamp;
	}
	
	public String getLocalPath() {
		return localPath;
	}
	
	public String getRemotePath() {
		return remotePath;
	}
	
	public String getLog() {
		return log;
	}
	
	public int getResultCode() {
		return resultCode;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
