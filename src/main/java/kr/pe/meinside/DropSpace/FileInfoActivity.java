/*
 * Shows local and Dropbox details for one file passed in the launching intent. Each resume cancels
 * any running refresh and starts a RefreshAsyncTask. Its background step checks authorization,
 * looks up the file's sync-list entry in Database, fills in the local fields, and fetches Dropbox
 * metadata at the entry's remote folder plus the file name. UI changes are posted through a
 * Handler created on the main thread in onCreate. Messages are shown through one reused Toast, and
 * a native ad loads on each resume.
 */
package kr.pe.meinside.DropSpace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.FileEntry;
import kr.pe.meinside.DropSpace.etc.Settings;
import kr.pe.meinside.DropSpace.etc.SyncListEntry;

import org.andlib.helpers.Logger;

public class FileInfoActivity extends Activity 
{
	/**
	 * The launching intent must carry a File under this key; doInBackground casts the extra to
	 * File.
	 */
	public static final String KEY_FILE = "info.selected_file";
	
	private Settings settings = null;
	private Database db = null;
	
	private RefreshAsyncTask task = null;
	private ProgressDialog progress = null;

	private Handler handler = null;
	private Toast toast = null;
	
	@Override
    @SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
		this.setContentView(R.layout.file_info);
		
		this.settings = ((DropSpaceApp)this.getApplication()).getSettings();
		this.db = ((DropSpaceApp)this.getApplication()).getDatabase();
		
		// One progress dialog is reused by every refresh, shown in onPreExecute and dismissed in
		// onPostExecute.
		this.progress = new ProgressDialog(this);
		this.progress.setTitle("Loading...");
		this.progress.setCancelable(false);
		
		// for UI
		this.handler = new Handler();
		// A single Toast is reused, so a new message replaces the text of the previous one instead
		// of stacking.
		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		Logger.doNotLogUnlessDebuggable(this.getApplicationContext());
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

        // Refreshing on each resume reloads the details whenever the screen comes back into view.
        this.refresh();
        
        // load ad
        NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.ad);
        // Set an AdListener for the AdView
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            	Logger.e("ad failed to load: "+errorCode);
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
        
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }
	
	@Override
	public void onConfigurationChanged(Configuration conf) 
	{
		super.onConfigurationChanged(conf);
	} 

	// refresh metadata info
	private void refresh() 
	{
		// Any earlier refresh is cancelled with interruption, so a new task does not run alongside
		// an old one.
		if (task != null && !task.isCancelled())
		{
			task.cancel(true);
		}
		task = new RefreshAsyncTask();
		task.execute();
	}
	
	private void showToast(int resid)
	{
		this.toast.setText(resid);
		this.toast.show();
	}
	
	private void showToast(String message)
	{
		this.toast.setText(message);
		this.toast.show();
	}
	
	private class RefreshAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			handler.post(new Runnable() {
				public void run() {
					progress.show();
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// When not authorized, only a toast is shown and the fields keep their layout values.
			if (settings.checkAuthorization())
			{
				try 
				{
					Intent intent = getIntent();
					Bundle bundle = intent.getExtras();
					
					// A missing extra makes selectedFile null, and the next line then throws; that
					// exception is not one of those caught below.
					final File selectedFile = (File)bundle.get(KEY_FILE);
					final String localPath = selectedFile.getAbsolutePath();

					handler.post(new Runnable() {
						public void run() {
							setTitle((selectedFile.isDirectory() ? "Directory " : "File ") 
											+ "Info: " + selectedFile.getName());
						}
					});
					
					// A non-null entry means the path is in the sync list, and that entry also
					// supplies the remote folder used below.
					SyncListEntry localEntry = db.getSyncListEntry(localPath);
					if (localEntry != null)
					{
						// Local fields are filled only when the file still exists on disk.
						if (selectedFile.exists())
						{
							final FileEntry localFileEntry = new FileEntry(selectedFile);
							final String revision = localEntry.getRevision(); 
							
							handler.post(new Runnable() {
								public void run() {
									((TextView)findViewById(R.id.local_revision)).setText(revision == null ? "-" : revision);
									((TextView)findViewById(R.id.local_path)).setText(localFileEntry.getFilepath());
									((TextView)findViewById(R.id.local_size)).setText(localFileEntry.getSize());
								}
							});
						}
						
						// The remote path is the synced folder plus the file name; for example,
						// "/Photos" + "/" + "a.jpg" gives "/Photos/a.jpg".
						String remotePath = localEntry.getRemotePath() + File.separator + selectedFile.getName();

						// This is a blocking network call, which is why it runs in doInBackground;
						// list=false asks for this entry only, without children.
						final DropboxAPI.Entry remoteEntry = settings.getAPI().metadata(remotePath, 0, null, false, null);
						
						handler.post(new Runnable() {
							public void run() {
								((TextView)findViewById(R.id.remote_revision)).setText("" + remoteEntry.rev);
								((TextView)findViewById(R.id.remote_path)).setText(remoteEntry.path);
								((TextView)findViewById(R.id.remote_size)).setText(remoteEntry.size);
							}
						});
					}
					else 
					{
						// For files not in the sync list, only local details are shown, and the
						// remote fields are left unchanged.
						handler.post(new Runnable() {
							public void run() {
								((TextView)findViewById(R.id.local_revision)).setText("-");
								((TextView)findViewById(R.id.local_path)).setText(localPath);
								((TextView)findViewById(R.id.local_size)).setText(FileEntry.getSizeString(selectedFile.length()));
							}
						});
					}
				} 
				catch (DropboxServerException e) 
				{
					// A 404 means the file has no copy on Dropbox, so the remote fields show
					// dashes instead of an error.
					if (e.error == DropboxServerException._404_NOT_FOUND)
					{
						handler.post(new Runnable() {
							public void run() {
								((TextView)findViewById(R.id.remote_revision)).setText("-");
								((TextView)findViewById(R.id.remote_path)).setText("-");
								((TextView)findViewById(R.id.remote_size)).setText("-");
							}
						});
					}
					else 
					{
						final String error = e.toString();
						
						handler.post(new Runnable() {
							public void run() {
								showToast(error);
							}
						});
					}
				} 
				catch (DropboxException e) 
				{
					// Any other Dropbox failure is reported as a toast, and the remote fields are
					// left unchanged.
					final String error = e.toString();
					
					handler.post(new Runnable() {
						public void run() {
							showToast(error);
						}
					});
				}
			}
			else
			{
				handler.post(new Runnable() {
					public void run() {
						showToast(R.string.not_authorized);
					}
				});
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// The dialog is dismissed once the background step finishes, whichever branch it took.
			handler.post(new Runnable() {
				public void run() {
					progress.dismiss();
				}
			});
		}
	}
}
