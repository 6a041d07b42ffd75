/*
 * Lets the user browse the folders in their Dropbox and pick one, then returns its path to the
 * calling activity in the result intent under KEY_SELECTED_PATH. The pair currentDir and dirDepth
 * holds where the user is: depth 0 shows a single root row, depth 1 lists the root, and each
 * deeper level adds one folder name. Every change of level goes through refreshList. It starts a
 * ListAsyncTask that fetches the listing off the UI thread and posts the result into entries,
 * which the adapter reads for its count and its rows. Long-pressing a folder row ends the activity
 * with that choice, and the back key climbs one level.
 */
package kr.pe.meinside.DropSpace;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;

import kr.pe.meinside.DropSpace.etc.FileEntry;
import kr.pe.meinside.DropSpace.etc.Settings;

import org.andlib.helpers.Logger;

public class RemoteListActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
	
	public static final String KEY_SELECTED_PATH	= "remote.selected.path";	// key used while passing arguments to parent activity
	
	public static final int REQUEST_CODE = 1002;
	
	/**
	 * Empty at depth 0 and at depth 1. Each deeper level adds a separator and a folder name, e.g.
	 * "/a/b" at depth 3.
	 */
	private String currentDir = null;												//	current directory on dropbox
	/**
	 * Written only inside a runnable posted to the UI thread. After a failed load it is null,
	 * which the adapter turns into zero rows.
	 */
	private ArrayList<DropboxAPI.Entry> entries = null;								//	list of files and directories in current dir
	private RemoteListAdapter listAdapter = null;									//	list adapter for remote files and dirs
	private LayoutInflater inflater = null;											//	layout inflater 
	/**
	 * 0 means the single root row is shown instead of a listing, 1 means the Dropbox root is
	 * listed, and each level below adds one. It must stay in step with the separators in
	 * currentDir, because the back key depends on that.
	 */
	private int dirDepth = 0;														//	directory depth
	private Settings settings = null;												//	Settings instance
	private Toast toast = null;														//	Toast instance
	/**
	 * The most recently started load. refreshList sends it a cancel request before it starts
	 * another.
	 */
	private ListAsyncTask task = null;												//	ListAsyncTask instance
	private ProgressDialog progress = null;											//	ProgressDialog instance
	private Handler handler = null;													//	Handler instance
	private ListView list = null;													//	ListView instance
	private ActionBar actionBar = null;												//	ActionBar instance

	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//	main view
		this.setContentView(R.layout.remote_list);

		// Settings instance
		this.settings = ((DropSpaceApp) this.getApplication()).getSettings();

		//	do not log when it is not debuggable
		Logger.doNotLogUnlessDebuggable(this.getApplicationContext());
		
		this.actionBar = this.getSupportActionBar();
		if (this.actionBar != null) {
			this.actionBar.setDisplayShowTitleEnabled(true);
			this.actionBar.setTitle(R.string.remote_list_title);
		}
		
		//	initialize the list adapter.
		this.list = (ListView) this.findViewById(R.id.remote_list);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// At depth 0 the only row is the root placeholder, so any tap enters the root
				// listing while currentDir is still empty.
				if(dirDepth == 0) {
					dirDepth++;
					refreshList();
				} else {
					FileEntry file = listAdapter.getItem(position);
					FileEntry.FileType type = file.getType();
					// Example: at currentDir "/a", tapping folder "b" gives "/a/b" and raises the
					// depth by one. Taps on files do nothing.
					if(type == FileEntry.FileType.Directory) {
						//	ignore non-regular files (symbolic links, etc...)
						currentDir = currentDir + File.separator + file.getFilename();
						dirDepth++;
						refreshList();
					} 
				}
			}
		});
		// Starts above the root. The first load is not started here but in onResume, which follows
		// onCreate.
		this.currentDir = "";
		// The layout given here is never used for rows, because getView inflates list_row itself.
		this.listAdapter = new RemoteListAdapter(this, R.layout.empty_list);
		this.list.setAdapter(this.listAdapter);
		this.registerForContextMenu(this.list);
		this.list.setOnItemLongClickListener(this);
		
        //	layout inflater
        this.inflater = this.getLayoutInflater();
		
        //	progress dialog
		this.progress = new ProgressDialog(this);
		// The user cannot dismiss it while a listing loads. ListAsyncTask shows it and dismisses
		// it.
		this.progress.setTitle("Loading...");
		this.progress.setCancelable(false);
		
		//	toast
		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
		//	handler
        this.handler = new Handler();
        
        //	guide
        this.showToast(R.string.toast_remote_list);
	}

	//	for ads
	@Override
	public void onResume() {
		super.onResume();

		//	refresh list
		this.refreshList();

		NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.ad);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Logger.e("ad failed to load: " + errorCode);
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

		// A fresh ad request is made on each resume. Load failures are only logged.
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * AsyncTask for loading file list from Dropbox
	 */
	private class ListAsyncTask extends AsyncTask<Void,Void,Void> 
	{
		/**
		 * Read when refreshList builds the task, so later changes to currentDir do not change
		 * which folder this task loads or the subtitle it sets.
		 */
		private final String dir = currentDir;						//	directory to load, taken on the UI thread
		private ArrayList<DropboxAPI.Entry> loaded = null;			//	its children, handed to entries on the UI thread
		
		protected void onPreExecute() {
			handler.post(new Runnable() {
				public void run() {
					progress.show();
				}
			});
		}
		
		/**
		 * This runs off the UI thread, so every toast and list update is posted through handler.
		 * Every failure path sets loaded to null, so the list ends up empty.
		 */
		protected Void doInBackground(Void... params) {
			//	fetch file list
			if(settings.checkAuthorization()) {
				try {
					DropboxAPI.Entry entry = settings.getAPI().metadata(dir, 0, null, true, null);
					// A null result is treated as an API error and reported with a toast.
					if(entry != null) {
						// Only the children of dir are kept. The entry itself is not
						// listed.
						loaded = new ArrayList<DropboxAPI.Entry>(entry.contents);
					} else {
						handler.post(new Runnable() {							
							@Override
							public void run() {
								showToast(R.string.error_dropboxapi);
							}
						});
						loaded = null;
					}
				} catch (DropboxException e) {
					final String error = e.toString();
					handler.post(new Runnable() {							
						@Override
						public void run() {
							showToast(error);
						}
					});
					loaded = null;
				}
			} else {
				handler.post(new Runnable() {						
					@Override
					public void run() {
						showToast(R.string.not_authorized);
					}
				});
				loaded = null;
			}
			
			//	refresh list
			handler.post(new Runnable() { 
				public void run() {
					// The handler runs posts in order, so this runs after any error toast posted
					// above. The adapter then redraws from the new entries, or shows no rows when
					// loaded is null.
					entries = loaded;
					if(actionBar != null) {
						// At depth 1 dir is empty, so the subtitle is blank.
						actionBar.setSubtitle(dir);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
						
			return null;
		}
		
		protected void onPostExecute(Void result) {
			handler.post(new Runnable() {
				public void run() {
					progress.dismiss();
				}
			});
		}
	}
	
	/**
	 * Called on every change of level and on resume. Any earlier task first gets a cancel request,
	 * then a new task is always started with currentDir as it is at this moment.
	 */
	private synchronized void refreshList() {
		if(this.task != null) {
			if(!this.task.isCancelled()) {
				this.task.cancel(true);
			}
		}
		this.listAdapter.notifyDataSetChanged();	//	dirDepth may have changed the count
		// Until this task's posted update arrives, rows still come from the previous entries.
		this.task = new ListAsyncTask();
		this.task.execute();
	}
	
	/**
	 * Rows come from dirDepth and entries, not from the ArrayAdapter's own item store, which
	 * nothing here fills. getItem and getCount are overridden to read them.
	 */
	private class RemoteListAdapter extends ArrayAdapter<FileEntry>
	{
	    public RemoteListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.setNotifyOnChange(true);
        }
	    
	    @Override
	    public FileEntry getItem(int position) {
	    	if(dirDepth == 0) {
	    		// Placeholder for the single root row. getView ignores its name and shows "Dropbox
	    		// Root" instead.
	    		return new FileEntry(new File(""));
        	} else {
        		// position is below entries.size(), because getCount reports exactly that many
        		// rows once past depth 0.
        		return new FileEntry(entries.get(position));
        	}
        }
	    
	    @Override
	    public int getCount() {
	    	// Example: depth 0 gives 1 row, and a failed load at depth 2 leaves entries null and
	    	// gives 0 rows.
	    	return dirDepth == 0 ? 1 : (entries == null ? 0 : entries.size()); 
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        FileEntry file = this.getItem(position);
	        
	        ViewHolder viewHolder;
	        // A recycled row keeps its ViewHolder in its tag, so the four view lookups happen once
	        // for each inflated row.
	        if (convertView == null) {
	        	//	row view
	        	convertView = inflater.inflate(R.layout.list_row, parent, false);
	            
	            viewHolder = new ViewHolder();
	            
	            viewHolder.filename = (TextView) convertView.findViewById(R.id.local_file_name);
	            viewHolder.filestat = (TextView) convertView.findViewById(R.id.local_file_status);
	            viewHolder.filetype = (TextView) convertView.findViewById(R.id.local_file_type);
	            viewHolder.filesize = (TextView) convertView.findViewById(R.id.local_file_size);
	            
	            convertView.setTag(viewHolder);
	        }
	        else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }

	        // The root row always shows as a folder. Only files show a size.
	        if(file.getType() == FileEntry.FileType.Directory || dirDepth == 0) {
	        	viewHolder.filetype.setText("Dir");
	        	viewHolder.filesize.setText("");
	        } else {
	            viewHolder.filetype.setText("File");
	            viewHolder.filesize.setText(file.getSize());
	        }
	        
	        if(dirDepth == 0) {
            	viewHolder.filename.setText("Dropbox Root");
            } else {
            	viewHolder.filename.setText(file.getFilename());
            }
	        // The status column is cleared on every bind so a recycled row does not keep old text.
	        viewHolder.filestat.setText("");
	        
	        return convertView;
	    }
	    
	    private class ViewHolder {
	    	//	view holder 
	        public TextView filename;
	        public TextView filesize;
	        public TextView filetype;
	        public TextView filestat;
	    }
	}
	
	/**
	 * A long press chooses a folder: the path goes under KEY_SELECTED_PATH, the result is
	 * RESULT_OK and the activity closes.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		//
		//	directory selected
		//
		if(dirDepth == 0) {
    		//	root directory is returned as an empty path
    		Intent data = new Intent();
    		data.putExtra(KEY_SELECTED_PATH, "");
    		this.setResult(RESULT_OK, data);
    		this.finish();
    		
        } else {
        	FileEntry file = this.listAdapter.getItem(position);
        	if(file.getType() == FileEntry.FileType.Directory) {
        		Intent data = new Intent();
        		data.putExtra(KEY_SELECTED_PATH, file.getFilepath());
        		this.setResult(RESULT_OK, data);
        		this.finish();
        	} else {
        		// A file is not a valid choice, so returning false leaves the long press
        		// unconsumed.
        		return false;
        	}
        }
		
		return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs a level only while inside a listing. At depth 0 it falls through to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.dirDepth > 0) { 
			//	back button
			if(this.dirDepth > 1) {
				// Cuts off the last separator and name, e.g. "/a/b" becomes "/a" and "/a" becomes
				// "". At depth 1 currentDir is already empty and has no separator to cut, so it is
				// set directly.
				this.currentDir = currentDir.substring(0, this.currentDir.lastIndexOf(File.separator));
			} else {
				this.currentDir = "";
			}
			this.dirDepth--;
			this.refreshList();
		} else {
			return super.onKeyDown(keyCode, event);	// process the key event as usual
		}
		// The key is consumed so the activity stays open.
		return true;
	}
	
	private void showToast(int resid) {
		this.toast.setText(resid);
		this.toast.show();
	}
	private void showToast(String message) {
		this.toast.setText(message);
		this.toast.show();
	}
}
