/*
 * Runs one sync pass between the sync queue kept in the database and Dropbox, on an AsyncTask
 * background thread. onPreExecute takes a lock file and logs the start. doInBackground walks the
 * queue and hands each entry to synchronizeEntry, which chooses to delete, download, upload or
 * skip by comparing the stored timestamp and revision with the local file and the server metadata.
 * downloadFile and uploadFile do the transfers and write back the new timestamp and revision.
 * Progress and results share one notification id, or fall back to a toast posted through a
 * handler, and cancellation is polled with isCancelled or forced through
 * cancelPossibleUploadRequest.
 */
package kr.pe.meinside.DropSpace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.pe.meinside.DropSpace.MainActivity;
import kr.pe.meinside.DropSpace.R;
import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.FileEntry;
import kr.pe.meinside.DropSpace.etc.LogEntry;
import kr.pe.meinside.DropSpace.etc.Settings;
import kr.pe.meinside.DropSpace.etc.SyncListEntry;

import org.andlib.helpers.Logger;

/**
 * Sync Service
 * 
 **/
public class SyncAsyncTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Interface for listeners
	 * 
	 */
	public interface SyncStatusListener
	{
		/**
		 * called when sync is started
		 */
		public void onStarted();
		
		/**
		 * called when sync is finished
		 */
		public void onFinished();
		
		/**
		 * called when sync is canceled
		 */
		public void onCanceled();
	}
	
	/**
	 * file synchronization result 
	 *
	 */
	public enum SyncResult
	{
		/**
		 * Also returned for ignored, skipped and preserved entries, so doInBackground counts these
		 * in syncedNo along with real transfers.
		 */
		SUCCESS,
		/**
		 * Returned for directories, cancellations and failed transfers or server calls; each one
		 * adds to failedNo.
		 */
		FAILED,
		/**
		 * Covers both a remote delete caused by a missing local file and a local delete caused by
		 * a remotely deleted file.
		 */
		DELETED,
	}
	
	/**
	 * file synchronization action types
	 * @see #synchronizeEntry(SyncListEntry)
	 *
	 */
	private enum SyncMode
	{
		/**
		 * Only the starting value: every branch of the decision chain in synchronizeEntry
		 * overwrites it, and if it ever stayed it would fall into the skip branch.
		 */
		NONE,
		/**
		 * Logged as skipped and reported as SUCCESS.
		 */
		SKIP,
		/**
		 * Downloads the server copy, or deletes or keeps the local file when the server reports it
		 * deleted.
		 */
		UPDATE_LOCAL,
		UPDATE_REMOTE,
	}
	
	/**
	 * Size of the chunk array in downloadFile's copy loop.
	 */
	public static final int FILE_WRITE_BUFFER_SIZE = 8192;		// 8kb
	
	/**
	 * Minimum gap between progress notifications, used both by the download loop and as the upload
	 * listener's interval.
	 */
	public static final long PROGRESS_UPDATE_INTERVAL = 500;	// 500ms
	
	/**
	 * A single id, so each notify replaces the notification already showing instead of stacking a
	 * new one.
	 */
	public static final int NOTIFICATION_ID = 20110216;
	
	/**
	 * Thrown only from downloadFile's copy loop to jump to the catch that deletes the temp file;
	 * its message becomes the sync log text through toString.
	 */
	private class DownloadCanceledException extends Exception
	{
		private String message = null;
		
		public DownloadCanceledException(String message)
		{
			this.message = message;
		}
		
		@Override
		public String toString()
		{
			return message;
		}
	}
	
	/**
	 * The Dropbox client calls onProgress during an upload, and the listener rebuilds the ongoing
	 * notification from the currentFilename, currentQueueIndex and currentQueueSize fields set by
	 * the sync loop.
	 */
	private class UploadProgressListener extends ProgressListener
	{
		@Override
		public long progressInterval()
		{
			return PROGRESS_UPDATE_INTERVAL;
		}
		
		@Override
		public void onProgress(long progress, long total)
		{
			if(noti != null && !settings.getDontShowNotifications())
			{
				String ticker = String.format("%s (%s / %s)", 
					currentFilename,
					FileEntry.getSizeString(progress),
					FileEntry.getSizeString(total));
				
				notification = new NotificationCompat.Builder(context)
					.setContentTitle(String.format("Uploading (%d / %d entries)", currentQueueIndex, currentQueueSize))
					.setContentText(ticker)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.status_icon)
					.setContentIntent(contentIntent)
					.build();
				// Ongoing, so the user cannot swipe it away while the transfer runs.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
				noti.notify(NOTIFICATION_ID, notification);
			}
		}
	}
	
	/**
	 * Set in onPreExecute when the lock file already exists; doInBackground then does nothing, and
	 * onPostExecute and onCancelled leave the file in place.
	 */
	private boolean locked = false;
	
	private Context context = null;
	private NotificationManager noti = null;
	private SyncStatusListener listener = null;
	private Database db = null;
	private Settings settings = null;				// contents will not be modified
	private Handler handler = null;
	private Toast toast = null;
	
	private int currentQueueSize = 0;				// total count of sync queue
	private int currentQueueIndex = 0;				// current index of sync queue
	/**
	 * Counts every SUCCESS result, which includes skipped and ignored entries.
	 */
	private int syncedNo = 0;						// count of synced files
	private int failedNo = 0;						// count of error files
	private int deletedNo = 0;						// count of deleted files
	
	/**
	 * Set by synchronizeEntry before any transfer and read by both progress notifications.
	 */
	private String currentFilename = null;			// current file
	
	/**
	 * Holds the in-flight upload so cancelPossibleUploadRequest, called from another thread, can
	 * abort it; it is null whenever no upload is running.
	 */
	private DropboxAPI.UploadRequest uploadRequest = null;		// synchronized
	/**
	 * One listener instance is reused for every upload in the pass.
	 */
	private UploadProgressListener uploadProgressListener = new UploadProgressListener();

	private Notification notification = null;
	private PendingIntent contentIntent = null;
	
	/**
	 * Cancels possible current request
	 */
	public void cancelPossibleUploadRequest()
	{
		// Uses the same monitor that uploadFile takes when it sets and clears the request.
		synchronized(this)
		{
			// Does nothing when idle. After an abort, uploadFile handles the resulting
			// DropboxPartialFileException as a cancellation.
			if(uploadRequest != null)
			{
				uploadRequest.abort();
				uploadRequest = null;
			}
		}
	}
	
	/**
	 * constructor
	 * @param context
	 * @param db
	 * @param settings
	 * @param listener
	 */
	public SyncAsyncTask(Context context, Database db, Settings settings, SyncStatusListener listener)
	{
		this.context = context;
		// May be null; every notify call below checks for that and falls back to a toast where a
		// final message is due.
		this.noti = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.db = db;
		this.listener = listener;
		this.settings = settings;
		// A no-argument Handler binds to the Looper of the constructing thread, so toasts posted
		// from doInBackground run on that thread, normally the main one.
		this.handler = new Handler();
		
		// Placeholder only; a full notification is rebuilt before every notify call.
		notification = new NotificationCompat.Builder(context)
			.setContentTitle("")
			.setContentText("")
			.setSmallIcon(R.drawable.status_icon)
			.setWhen(System.currentTimeMillis())
			.build();
		
		// Tapping any of this task's notifications opens MainActivity and clears the activities
		// above it.
		contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

		// One toast is reused, and showToast only swaps its text, so a new message replaces the
		// one on screen.
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onCancelled()
	{
		// Under AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so the lock
		// file has to be released here too. As in onPostExecute, a run that found it present leaves it.
		File lockFile = new File(Database.LOCK_FILEPATH);
		if(lockFile.exists() && !locked)
		{
			lockFile.delete();
		}
		
		// Captured by the Runnable below, so it must stay effectively final.
		String ticker = context.getResources().getString(R.string.sync_canceled);
		
		// With no manager, or notifications turned off in settings, the message is shown as a
		// toast instead.
		if(noti != null && !settings.getDontShowNotifications())
		{
			this.notification = new NotificationCompat.Builder(context)
				.setContentTitle("Canceled")
				.setContentText(ticker)
				.setSmallIcon(R.drawable.status_icon_error)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.build();
			// Auto-cancel removes the notification when tapped, unlike the ongoing progress ones.
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
			
			noti.notify(NOTIFICATION_ID, notification);
		}
		else
		{
			// show a toast message even when the notifications are turned off
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showToast(ticker);
				}
			});
		}
		
		if(listener != null)
		{
			Logger.i("sync task canceled");
			listener.onCanceled();			
		}
		// The pass is logged as failed after listeners hear of the cancel.
		db.addToSyncLogs(null, null, "Sync canceled", LogEntry.RESULT_FAILED);
	}
	
	@Override
	protected void onPreExecute()
	{
		// Runs on the main thread before doInBackground starts, so locked is settled before the
		// background thread reads it.
		File lockFile = new File(Database.LOCK_FILEPATH);
		if(lockFile.exists())
		{
			// Another pass holds the lock. This run becomes a no-op, but listeners still get
			// onStarted and later onFinished.
			locked = true;
		}
		else
		{
			// create a lock file
			try
			{
				// A failure is only logged. The pass still runs, and because the file does not
				// exist, onPostExecute finds nothing to delete.
				lockFile.createNewFile();
			}
			catch(IOException e)
			{
				Logger.e("lock file creation failed");
			}

			// clear last logs of sync queue
			if(db.clearLastSyncLogs())
			{
				Logger.v("cleared last sync logs");
			}

			// Written after the old logs are cleared, so the new log opens with this entry.
			db.addToSyncLogs(null, null, "Sync started", LogEntry.RESULT_STARTED);
		}

		if(listener != null)
		{
			Logger.i("sync task started");
			listener.onStarted();
		}
	}
	
	@Override
	protected void onPostExecute(Void v)
	{
		// Deletes the file only when this run found it absent in onPreExecute, so a lock held by
		// another pass survives.
		File lockFile = new File(Database.LOCK_FILEPATH);
		if(lockFile.exists() && !locked)
		{
			// delete lock file
			lockFile.delete();
		}
		
		// Logged for locked no-op runs as well.
		db.addToSyncLogs(null, null, "Sync finished", LogEntry.RESULT_FINISHED);

		if(listener != null)
		{
			Logger.i("sync task finished");
			listener.onFinished();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		// A locked run skips all work and goes straight to onPostExecute.
		if(!locked)
		{
			// check sd card
			if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			{
				// The queue is read once, so entries added during the pass wait for the next run.
				ArrayList<SyncListEntry> entries = db.getSyncQueue();
				currentQueueSize = entries.size();

				// The counters restart at zero so that the progress text and the summary cover
				// only this pass.
				currentQueueIndex = 0;
				syncedNo = 0;
				failedNo = 0;
				deletedNo = 0;
				
				for(SyncListEntry entry : entries)
				{
					// An early return skips the summary; AsyncTask then calls onCancelled instead
					// of onPostExecute, and that method reports the cancel.
					if(isCancelled()) return null;

					// Incremented before the work, so for three entries the text reads 1 / 3, 2 /
					// 3, 3 / 3.
					currentQueueIndex++;
					try
					{
						if(noti != null && !settings.getDontShowNotifications())
						{
							// show notification on notification bar
							String ticker = String.format("Processing %d / %d entries",
								currentQueueIndex,
								currentQueueSize);
							
							notification = new NotificationCompat.Builder(context)
								.setContentTitle("Synchronizing...")
								.setContentText(ticker)
								.setWhen(System.currentTimeMillis())
								.setSmallIcon(R.drawable.status_icon)
								.setContentIntent(contentIntent)
								.build();
							notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
							
							if(isCancelled()) return null;
							
							noti.notify(NOTIFICATION_ID, notification);
						}
						
						if(isCancelled()) return null;

						// Each SyncResult feeds exactly one of the three counters.
						switch(synchronizeEntry(entry))
						{
						case SUCCESS:
							syncedNo++;
							break;
						case FAILED:
							failedNo++;
							break;
						case DELETED:
							deletedNo++;
							break;
						}
					}
					catch(Exception e)
					{
						// Any exception from one entry, including the IOException synchronizeEntry
						// declares, counts as one failure, and the loop goes on to the next entry.
						failedNo++;

						Logger.e(e.toString());
					}
				}

				final String ticker;
				// For example, two uploads and one failure give "Finished (Synced: 2, Deleted: 0,
				// Error: 1)". An empty queue gets the fixed message instead.
				if(currentQueueSize > 0)
				{
					ticker = String.format("Finished (Synced: %d, Deleted: %d, Error: %d)", syncedNo, deletedNo, failedNo);
				}
				else
				{
					ticker = "Nothing to upload/download";
				}

				if(noti != null && !settings.getDontShowNotifications())
				{
					// A single failure is enough to switch to the error title and icon.
					if(failedNo <= 0)
					{
						notification = new NotificationCompat.Builder(context)
							.setContentTitle("Finished")
							.setContentText(ticker)
							.setWhen(System.currentTimeMillis())
							.setSmallIcon(R.drawable.status_icon)
							.setContentIntent(contentIntent)
							.build();
						notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
					}
					else
					{
						notification = new NotificationCompat.Builder(context)
							.setContentTitle("Finished with error(s)")
							.setContentText(ticker)
							.setSmallIcon(R.drawable.status_icon_error)
							.setWhen(System.currentTimeMillis())
							.setContentIntent(contentIntent)
							.build();
						notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
					}
					// When the task was cancelled, onCancelled posts its own Canceled
					// notification, so this summary is held back.
					if(!isCancelled())
					{
						noti.notify(NOTIFICATION_ID, notification);
					}
				}
				else
				{
					// show a toast message even if the notifications are turned off
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showToast(ticker);
						}
					});
				}
			}
			else
			{
				Logger.e("sd card not mounted");

				// Both the toast and the failure log entry run inside this Runnable, on the
				// handler's thread.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showToast(R.string.no_sdcard_mounted);
						db.addToSyncLogs(null, null, "sd card not mounted", LogEntry.RESULT_FAILED);
					}
				});
			}
		}
		return null;
	}
	
	/**
	 * Synchronized because the toast text is set and shown from posted runnables.
	 */
	private synchronized void showToast(int resId)
	{
		toast.setText(resId);
		toast.show();
	}
	
	private synchronized void showToast(String message)
	{
		toast.setText(message);
		toast.show();
	}
	
	/**
	 * Checks run in order: a directory fails, an ignored path is logged as skipped, a missing
	 * local file deletes or keeps the remote copy, and any other file is compared with server
	 * metadata and the stored state to pick a SyncMode.
	 */
	private SyncResult synchronizeEntry(SyncListEntry entry) throws IOException
	{
		String localFilepath = entry.getLocalPath();
		
		File localFile = new File(localFilepath);
		// Returns before currentFilename is set and without writing a sync log entry.
		if(localFile.isDirectory()) return SyncResult.FAILED;
		currentFilename = localFile.getName();
		
		String remoteFolderPath = entry.getRemotePath();
		// The remote path joins the entry's remote folder and the local file name, so local
		// "/sdcard/a/b.txt" with folder "/Backup" becomes "/Backup/b.txt".
		String remoteFilepath = remoteFolderPath + File.separator	+ localFile.getName();
		
		if(db.isIgnoredFile(localFilepath))
		{
			// skip ignored files
			Logger.v("skipping ignored file: " + localFilepath);
			db.addToSyncLogs(localFilepath, remoteFolderPath, "Skipping ignored file", LogEntry.RESULT_SKIPPED);
			
			return SyncResult.SUCCESS;
		}
		else if(!localFile.exists())
		{
			// With remote deletion turned off, the missing file is only logged and its entry stays
			// in the sync list, so the same thing happens on every later pass.
			if(!settings.getDeleteOnServerOrNot())
			{
				// just log the missing local file
				db.addToSyncLogs(localFilepath, remoteFilepath, "Local file is missing", LogEntry.RESULT_SKIPPED);

				return SyncResult.SUCCESS;
			}
			else
			{
				// delete remote path
				Logger.v("deleting remote file: " + remoteFilepath + " for local file: " + localFilepath);

				if(noti != null && !settings.getDontShowNotifications())
				{
					// show notification on notification bar
					notification = new NotificationCompat.Builder(context)
						.setContentTitle("Deleting remote file...")
						.setContentText(localFile.getName())
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.status_icon)
						.setContentIntent(contentIntent)
						.build();
					notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
					noti.notify(NOTIFICATION_ID, notification);
				}
				
				// Checked before the delete request is sent, so a cancel stops the server call.
				if(isCancelled()) return SyncResult.FAILED;
				try
				{
					DropboxAPI<?> api = settings.getAPI();

					// The entry is removed from the sync list only after this call returns without
					// an exception.
					api.delete(remoteFilepath);
					
					// remove sync entry
					db.removeFromSyncList(localFilepath);
					db.addToSyncLogs(localFilepath, remoteFilepath, "Remote file was deleted", LogEntry.RESULT_DELETED_REMOTELY);
					
					return SyncResult.DELETED;
				}
				catch(DropboxException e)
				{
					Logger.e(e.toString());
					
					// remove entry from queue
					db.removeFromSyncList(localFilepath);
					db.addToSyncLogs(localFilepath, remoteFilepath, e.toString(), LogEntry.RESULT_FAILED);
				}
			}
			return SyncResult.FAILED;
		}
		else
		{
			// local file exists (check with remote timestamp & local timestamp)

			Logger.v("checking file: " + localFilepath + " <=> " + remoteFilepath);
			
			if(isCancelled()) return SyncResult.FAILED;
			
			try
			{
				DropboxAPI<?> api = settings.getAPI();
				
				// A path the server does not know raises a DropboxServerException with 404, which
				// the catch below turns into a first upload.
				DropboxAPI.Entry remoteFile = api.metadata(remoteFilepath, 0, null, false, null);
				
				// This is the value stored after the last download or upload, which both set to
				// the file's lastModified.
				long timestampDatabase = db.getTimestamp(localFilepath);	// timestamp saved in db
				long timestampFile = localFile.lastModified();				// file's timestamp

				String revisionDatabase = entry.getRevision();
				String revisionServer = remoteFile.rev;

				Logger.v("comparing revision and last modified: " + revisionDatabase + " vs " + revisionServer + ", " + timestampDatabase + " vs " + timestampFile);

				SyncMode syncMode = SyncMode.NONE;	// suppose error
				
				// A server-side deletion takes priority over every timestamp comparison.
				if(remoteFile.isDeleted)
				{
					// remote file was deleted
					syncMode = SyncMode.UPDATE_LOCAL;
				}
				else if(timestampDatabase == timestampFile)
				{
					// database timestamp = file timestamp
					// local file was not updated (may be remotely updated)
					
					if(revisionDatabase == null)
						syncMode = SyncMode.UPDATE_REMOTE;
					else
					{
						// null-safe string comparison
						if(!revisionDatabase.equalsIgnoreCase(revisionServer))
						{
							if(settings.getSyncBackOrNot())
							{
								// will update local files from server
								syncMode = SyncMode.UPDATE_LOCAL;
							}
							else
							{
								syncMode = SyncMode.SKIP;
							}
						}
						else
							syncMode = SyncMode.SKIP;
					}
				}
				else if(timestampDatabase > timestampFile)
				{
					// database timestamp > file timestamp
					// local file was updated manually
					
					if(settings.getSyncBackOrNot())
					{
						// update local file with downloaded one
						syncMode = SyncMode.UPDATE_LOCAL;
					}
					else
					{
						// skip updating local file
						syncMode = SyncMode.SKIP;
					}
				}
				else
				{
					// database timestamp < file timestamp
					// local file was updated other than application
					
					// will upload local file to remote
					syncMode = SyncMode.UPDATE_REMOTE;
				}
				
				if(syncMode == SyncMode.UPDATE_LOCAL)
				{
					if(remoteFile.isDeleted)
					{
						// delete the local file
						if(settings.getSyncBackOrNot())
						{
							Logger.v("deleting local file: " + localFilepath);
							
							if(noti != null && !settings.getDontShowNotifications())
							{
								// show notification on notification bar
								notification = new NotificationCompat.Builder(context)
									.setContentTitle("Deleting local file...")
									.setContentText(localFile.getName())
									.setWhen(System.currentTimeMillis())
									.setSmallIcon(R.drawable.status_icon)
									.setContentIntent(contentIntent)
									.build();
								notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
								noti.notify(NOTIFICATION_ID, notification);
							}
							
							// A failed delete is only logged; the entry is still removed and
							// DELETED is returned.
							if(!localFile.delete())
							{
								Logger.e("deleting file failed: " + localFile.getAbsolutePath());
							}
							db.removeFromSyncList(localFilepath);
							db.addToSyncLogs(localFilepath, remoteFolderPath, "Deleted remotely deleted local file", LogEntry.RESULT_DELETED_REMOTELY);
							return SyncResult.DELETED;
						}
						else
						{
							// preserve local file
							Logger.v("preserving local file: " + localFilepath);
							// Counted as SUCCESS, but the entry stays in the list, so the next
							// pass sees the deletion again and repeats this.
							db.addToSyncLogs(localFilepath, remoteFolderPath, "Preserving remotely deleted local file", LogEntry.RESULT_DELETED_REMOTELY);
							return SyncResult.SUCCESS;
						}
					}
					else								
						return (isCancelled() || !downloadFile(localFile, localFilepath, remoteFolderPath, revisionDatabase, revisionServer, remoteFile.bytes)) 
							? SyncResult.FAILED : SyncResult.SUCCESS;
				}
				else if(syncMode == SyncMode.UPDATE_REMOTE)
				{
					Logger.v("updating remote file: " + localFilepath + " (" + revisionDatabase + ") => " + remoteFilepath + " (" + revisionServer + ")");
					
					// The current server revision is passed as the parent revision for the upload.
					return (isCancelled() || !uploadFile(localFile, localFilepath, remoteFolderPath, revisionServer, localFile.length()))
						? SyncResult.FAILED : SyncResult.SUCCESS;
				}
				else
				{
					Logger.v("skipping file: " + localFilepath + " <=> " + remoteFilepath);
					// For example, a stored revision "abc" and a file time of 1000 log "Skipped
					// (abc / 1000)".
					db.addToSyncLogs(localFilepath, remoteFolderPath, "Skipped (" + revisionDatabase + " / " + timestampFile + ")", LogEntry.RESULT_SKIPPED);
				}
				
				return SyncResult.SUCCESS;
			}
			catch(DropboxServerException e)
			{
				switch(e.error)
				{
				// The file is new on the server, so it is uploaded with no parent revision.
				case DropboxServerException._404_NOT_FOUND:
					Logger.v("uploading a new file: " + localFilepath + " => " + remoteFilepath);
					return uploadFile(localFile, localFilepath, remoteFolderPath, null, localFile.length())
						? SyncResult.SUCCESS : SyncResult.FAILED;

				// Any other server status is logged and falls through to FAILED.
				default:
					Logger.e(e.toString());
					db.addToSyncLogs(localFilepath, remoteFolderPath, e.toString(), LogEntry.RESULT_FAILED);
					break;
				}
			}
			catch(DropboxException e)
			{
				Logger.e(e.toString());
				db.addToSyncLogs(localFilepath, remoteFolderPath, e.toString(), LogEntry.RESULT_FAILED);
			}
		}
		return SyncResult.FAILED;
	}

	/**
	 * Streams the latest server copy into a temp file beside the local file, renames it over the
	 * local path, then fetches metadata again to store the new revision and lastModified time. It
	 * returns true only when the rename succeeds; a DropboxException from either server call
	 * reaches the caller.
	 */
	private boolean downloadFile(File localFile, 
		String localFilepath, 
		String remoteFolderPath, 
		String revisionDatabase, 
		String revisionServer, 
		long filesize)
			throws DropboxException
	{
		String filename = localFile.getName();
		String remoteFilepath = remoteFolderPath + File.separator + filename;
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		DropboxAPI.DropboxInputStream dbIn = null;
		
		Logger.v("updating local file: " + localFilepath + " (" + revisionDatabase + ") <= " + remoteFilepath + " (" + revisionServer + ")");

		// The current time in milliseconds names the temp file, and it sits in the target's own
		// directory so the rename stays inside that directory.
		File tempFile = new File(new File(localFilepath).getParent() +
			File.separator +
			String.format("temp_%d.dat", System.currentTimeMillis()));
		try
		{
			DropboxAPI<?> api = settings.getAPI();
			
			// A null revision asks for the latest version.
			dbIn = api.getFileStream(remoteFilepath, null /*rev*/);
			in = new BufferedInputStream(dbIn);
			out = new BufferedOutputStream(new FileOutputStream(tempFile));
			
			byte[] buffer = new byte[FILE_WRITE_BUFFER_SIZE];
			long currentSize = 0;
			int readBytes = 0;

			long now = 0;
			long lastProgressUpdate = System.currentTimeMillis();
			
			// Stops when read reports no more bytes; each chunk is written before the count and
			// the cancel check.
			while((readBytes = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, readBytes);
				currentSize += readBytes;
				
				now = System.currentTimeMillis();
				
				if(isCancelled())
				{
					throw new DownloadCanceledException("Download canceled by user");
				}
				
				// update notification bar
				if(noti != null && 
					!settings.getDontShowNotifications() &&
					now - lastProgressUpdate > PROGRESS_UPDATE_INTERVAL)
				{
					String ticker = String.format("%s (%s / %s)", 
						currentFilename,
						FileEntry.getSizeString(currentSize),
						FileEntry.getSizeString(filesize));
					
					notification = new NotificationCompat.Builder(context)
						.setContentTitle(String.format("Downloading (%d / %d entries)", currentQueueIndex, currentQueueSize))
						.setContentText(ticker)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.status_icon)
						.setContentIntent(contentIntent)
						.build();
					notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
					noti.notify(NOTIFICATION_ID, notification);
					
					// The clock is reset only when a notification is actually posted.
					lastProgressUpdate = now;
				}
			}
			
			// Closed before the rename so that buffered bytes reach the temp file; the finally
			// block closes it again.
			out.close();
			
			if(tempFile.renameTo(new File(localFilepath)))
			{
				Logger.v("renamed temp file to => " + localFilepath);
				
				// A second metadata call picks up the revision of the version just downloaded.
				DropboxAPI.Entry updatedFile = api.metadata(remoteFilepath, 0, null, false, null);
				
				long timestamp = new File(localFilepath).lastModified();	// new last-modified timestamp
				String newRevision = updatedFile.rev;
				
				// The stored timestamp now equals the file's lastModified, so the next pass takes
				// the equal-timestamp branch and compares only revisions.
				db.updateTimestamp(localFilepath, timestamp);
				db.updateRevision(localFilepath, newRevision);
				
				Logger.v("new revision = " + newRevision + "(" + localFilepath + "), last modified (locally) = " + timestamp);
				db.addToSyncLogs(localFilepath, remoteFolderPath, "Updated local file (new revision: " + newRevision + " / timestamp: " + timestamp + ")", LogEntry.RESULT_DOWNLOADED);
				
				return true;
			}
			else
			{
				Logger.e("temp file renaming failed: " + tempFile.getAbsolutePath() + " => " + localFilepath);

				db.addToSyncLogs(localFilepath, remoteFolderPath, "Failed renaming temp file", LogEntry.RESULT_FAILED);
				
				if(!tempFile.delete())
				{
					Logger.e("deleting temp file also failed: " + tempFile.getAbsolutePath());
				}
			}
		}
		catch(DownloadCanceledException e)
		{
			// The partial temp file is removed so the local file is left as it was.
			Logger.e(e.toString());
			
			tempFile.delete();

			db.addToSyncLogs(localFilepath, remoteFolderPath, e.toString(), LogEntry.RESULT_FAILED);
			
			this.notification = new NotificationCompat.Builder(context)
				.setContentTitle("Canceled")
				.setContentText("Canceled while downloading")
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.status_icon_error)
				.setContentIntent(contentIntent)
				.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		}
		catch(IOException e)
		{
			// A read or write failure also discards the temp file and leaves the local file
			// unchanged.
			Logger.e(e.toString());

			tempFile.delete();

			db.addToSyncLogs(localFilepath, remoteFolderPath, e.toString(), LogEntry.RESULT_FAILED);
		}
		finally
		{
			try
			{
				if(out != null) out.close();
				if(in != null) in.close();
				if(dbIn != null) dbIn.close();
			}
			catch(IOException e)
			{
				Logger.e(e.toString());
			}
		}
		return false;
	}
	
	/**
	 * Builds an upload request under the object's lock so it can be aborted from another thread,
	 * runs it, and on success stores the file's lastModified time and the new server revision.
	 * Every failure is logged to the sync database and returns false instead of throwing.
	 */
	private boolean uploadFile(File localFile, 
		String localFilepath, 
		String remoteFolderPath, 
		String parentRevision,
		long filesize)
	{
		String filename = localFile.getName();
		String remoteFilepath = remoteFolderPath + File.separator + filename;
		
		FileInputStream fileStream = null;
		try
		{
			fileStream = new FileInputStream(localFile);

			// Published under the lock so that cancelPossibleUploadRequest can find the request
			// and abort it.
			synchronized(this)
			{
				// A null parent revision is passed when uploading a new file; otherwise the
				// current server revision is passed.
				this.uploadRequest = settings.getAPI().putFileRequest(remoteFilepath, fileStream, localFile.length(), parentRevision, uploadProgressListener);
			}
			// Blocks until the upload ends, reporting progress through uploadProgressListener.
			DropboxAPI.Entry updatedFile = uploadRequest.upload();
			
			// The local time is stored, not the server's, so that the next pass's comparison
			// against lastModified finds them equal.
			long timestamp = new File(localFilepath).lastModified();	// last-modified timestamp
			
			// TODO: save updated timestamp?
			long modifiedDateOnServer = RESTUtility.parseDate(updatedFile.modified).getTime();
			
			String newRevision = updatedFile.rev;	// Get new revision string

			db.updateTimestamp(localFilepath, timestamp);
			db.updateRevision(localFilepath, newRevision);
			
			Logger.v("new revision = " + newRevision + "(" + remoteFilepath + "), last modified = " + modifiedDateOnServer);
			db.addToSyncLogs(localFilepath, remoteFilepath, "Updated remote file (new revision: " + newRevision + " / timestamp: " + modifiedDateOnServer + ")", LogEntry.RESULT_UPLOADED);
			
			synchronized(this)
			{
				// Cleared so that a later cancel call does not abort a request that has already
				// finished.
				this.uploadRequest = null;
			}
			
			return true;
		}
		catch(DropboxPartialFileException e)
		{
			// request was aborted
			Logger.v("UploadRequest aborted");
			
			// This exception is how an abort from cancelPossibleUploadRequest shows up here, so it
			// is logged as a cancel.
			db.addToSyncLogs(localFilepath, remoteFilepath, "Canceled while uploading", LogEntry.RESULT_FAILED);

			this.notification = new NotificationCompat.Builder(context)
				.setContentTitle("Canceled")
				.setContentText("Canceled while uploading")
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.status_icon_error)
				.setContentIntent(contentIntent)
				.build();
			this.notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
			
			synchronized(this)
			{
				uploadRequest = null;
			}
		}
		catch(DropboxServerException e)
		{
			switch(e.error)
			{
			// Status 507 means the account has no space left, and it is logged with its own
			// message.
			case DropboxServerException._507_INSUFFICIENT_STORAGE:
				Logger.e("Insufficient Storage on Dropbox");
				
				db.addToSyncLogs(localFilepath, remoteFilepath, "Insufficient Storage on Dropbox (over quota?)", LogEntry.RESULT_FAILED);
				break;
				
			default:
				Logger.e(e.toString());

				db.addToSyncLogs(localFilepath, remoteFilepath, e.toString(), LogEntry.RESULT_FAILED);
				break;
			}
		}
		catch(Exception e)
		{
			// Any other failure, such as the local file failing to open, is logged without a
			// Logger call.
			db.addToSyncLogs(localFilepath, remoteFilepath, e.toString(), LogEntry.RESULT_FAILED);
		}
		finally
		{
			try
			{
				// The local file is closed however the upload ends.
				if(fileStream != null) fileStream.close();
			}
			catch(IOException e)
			{
				Logger.e(e.toString());
			}
		}
		// Every path except the successful upload ends here.
		return false;
	}
}
