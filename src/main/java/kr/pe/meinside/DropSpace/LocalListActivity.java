package kr.pe.meinside.DropSpace;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.FileEntry;

import org.andlib.helpers.Logger;

/**
 * activity that lists local files
 *
 */
public class LocalListActivity extends AppCompatActivity {
    // id's for menu items
    private static final int MENU_REMOVE_DIRECTORY = 1;
    /**
     * Every menu id must stay distinct, since onContextItemSelected switches on them and the
     * paired cases share one handler.
     */
    private static final int MENU_ADD_DIRECTORY = 2;
    private static final int MENU_DIRECTORY_INFO = 3;

    private static final int MENU_UNIGNORE_FILE = 4;
    private static final int MENU_REMOVE_FILE = 5;
    private static final int MENU_IGNORE_FILE = 6;
    private static final int MENU_ADD_FILE = 7;
    private static final int MENU_FILE_INFO = 8;
    private static final int MENU_UNIGNORE_DIRECTORY = 9;
    private static final int MENU_IGNORE_DIRECTORY = 10;

    // variables
    private String currentDir = null;  // current directory in the list (absolute path)
    /**
     * Indexed by list position both by the adapter and by the context menu, so it must be the
     * exact array the list shows; null shows as an empty list.
     */
    private File[] currentDirFiles = null;  // File array of the current local directory
    /**
     * Set on long click and read again in onActivityResult, after the remote chooser returns.
     */
    private File selectedFile = null;  // long clicked file in the list
    private LocalListAdapter listAdapter = null;  // array adapter for the local list
    private LayoutInflater inflater = null;
    /**
     * At 0 only the external storage root is listed; each step into a directory adds 1, and back
     * removes 1.
     */
    private int dirDepth = 0;  // current directory depth
    private Database db = null;  // for sqlite database

    /**
     * A single reused toast, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;  // for showing multiple toasts
    private ListView list = null;  // listview for local files and directories
    private ActionBar actionBar = null;  // for showing title and current directory

    /**
     * ShowToast is suppressed because the toast is created here with empty text and only shown
     * later through showToast.
     */
    @Override
    @SuppressLint("ShowToast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_list);

        // instantiate application wide database
        db = ((DropSpaceApp) this.getApplication()).getDatabase();

        // do not log unless debuggable
        Logger.doNotLogUnlessDebuggable(getApplicationContext());

        // retrieve the action bar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.local_list_title);
        }

        // listview for local files and directories
        list = (ListView) findViewById(R.id.local_list);

        // local click listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem wraps the same array entry at this position. Taps on plain files do
                // nothing.
                FileEntry file = listAdapter.getItem(position);
                FileEntry.FileType type = file.getType();

                if (type == FileEntry.FileType.Directory) {
                    // 디렉토리를 누를 경우 목록을 갱신
                    if (dirDepth == 0) {
                        currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    else {
                        // e.g. "/storage/emulated/0" and "Music" give "/storage/emulated/0/Music";
                        // onKeyDown strips this segment back off.
                        currentDir += File.separator + file.getFilename();
                    }

                    dirDepth++;

                    refreshList();
                }
            }
        });

        // Empty string is the top-level marker paired with dirDepth 0; onKeyDown restores it when
        // leaving depth 1.
        currentDir = "";  // init current directory

        // setup list adapter for the listview
        listAdapter = new LocalListAdapter(this, R.layout.empty_list);
        list.setAdapter(listAdapter);

        // select context menu for the listview if a list item is long clicked
        this.registerForContextMenu(list);

        // inflater for views (rows)
        inflater = this.getLayoutInflater();

        // for showing toast
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        showToast(R.string.toast_local_list);
    }

    @Override
    public void onResume() {
        // Rebuilding the list on every resume re-reads the sync and ignore state of each row after
        // returning from another activity.
        super.onResume();

        // refresh directory list
        refreshList();

        // setup ad banner
        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.ad);
        // Load failures are only logged; the other callbacks are left empty.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.e("ad failed to load: " + errorCode);
            }

            @Override
            public void onAdOpened() {
                // code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
                // code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // code to be executed when the user is about to return to the app after tapping on an ad.
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilds currentDirFiles from currentDir and dirDepth, then notifies the adapter, whose
     * getCount and getItem read that array directly.
     */
    private void refreshList() {
        Logger.v("refreshing local list with currentDir = " + currentDir + ", dirDepth = " + dirDepth);

        // show current directory
        if (actionBar != null) {
            actionBar.setSubtitle(currentDir);
        }

        // initialize File array
        currentDirFiles = null;

        // Depth 0 lists one synthetic entry for the storage root instead of reading a directory.
        if (dirDepth == 0) {
            currentDirFiles = new File[]{new File(Environment.getExternalStorageDirectory().getAbsolutePath())  // add "./" directory
            };
        }
        else {
            // list local files and directories
            File dir = new File(currentDir);
            // A missing directory or a failed listing leaves currentDirFiles null, which shows as
            // an empty list.
            if (dir.exists()) {
                try {
                    currentDirFiles = dir.listFiles();  // external storage may not be accessible
                }
                catch (SecurityException e) {
                    Logger.e(e.toString());
                }

                // sort contents of the File array
                if (currentDirFiles != null) {
                    Arrays.sort(currentDirFiles, new Comparator<File>() {
                        public int compare(File object1, File object2) {
                            // Case-insensitive by name only, so directories and files are mixed,
                            // e.g. "apple.txt" before "Banana".
                            return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                        }
                    });
                }
            }
        }

        // force refresh the list
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // go up if the back key is pressed while browsing
        boolean handled = false;

        // Back is consumed only while browsing; at depth 0 it falls to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && dirDepth > 0) {
            Logger.v("going up from currentDir: " + currentDir + ", depth = " + dirDepth);

            // Leaving depth 1 returns to the root entry, whose currentDir is "", so there is no
            // segment to strip.
            if (dirDepth == 1) {
                currentDir = "";
            }
            else {
                // e.g. "/storage/emulated/0/Music" becomes "/storage/emulated/0".
                currentDir = currentDir.substring(0, currentDir.lastIndexOf(File.separator));
            }

            dirDepth--;

            refreshList();

            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.local_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The position indexes the array the adapter draws from, so this is the pressed row.
            selectedFile = new File(currentDirFiles[info.position].getAbsolutePath());

            int menuIdx = 0;

            menu.setHeaderTitle("Selected: " + selectedFile.getName());

            // Ignored entries only offer un-ignoring; listed ones offer removal, unlisted ones
            // adding, and both offer ignoring. Info is always added last.
            if (selectedFile.isDirectory()) {
                // current selected file is a directory
                if (db.isIgnoredFile(selectedFile.getAbsolutePath())) {
                    menu.add(0, MENU_UNIGNORE_DIRECTORY, menuIdx++, "Don't ignore this directory");
                }
                else {
                    if (db.checkExistence(selectedFile.getAbsolutePath())) {
                        menu.add(0, MENU_REMOVE_DIRECTORY, menuIdx++, "Remove directory from sync list");
                        menu.add(0, MENU_IGNORE_DIRECTORY, menuIdx++, "Ignore directory when syncing");
                    }
                    else {
                        menu.add(0, MENU_ADD_DIRECTORY, menuIdx++, "Add this directory to sync list");
                        menu.add(0, MENU_IGNORE_DIRECTORY, menuIdx++, "Ignore directory when syncing");
                    }
                }
                menu.add(0, MENU_DIRECTORY_INFO, menuIdx++, "Directory info");
            }
            else {
                // current selected file is a file
                if (db.isIgnoredFile(selectedFile.getAbsolutePath())) {
                    menu.add(0, MENU_UNIGNORE_FILE, menuIdx++, "Don't ignore this file");
                }
                else {
                    if (db.checkExistence(selectedFile.getAbsolutePath())) {
                        menu.add(0, MENU_REMOVE_FILE, menuIdx++, "Remove this file from sync list");
                        menu.add(0, MENU_IGNORE_FILE, menuIdx++, "Ignore this file when syncing");
                    }
                    else {
                        menu.add(0, MENU_ADD_FILE, menuIdx++, "Add this file to sync list");
                        menu.add(0, MENU_IGNORE_FILE, menuIdx++, "Ignore this file when syncing");
                    }
                }
                menu.add(0, MENU_FILE_INFO, menuIdx++, "File info");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // context menu handling
        switch (item.getItemId()) {
            case MENU_REMOVE_DIRECTORY:
            case MENU_REMOVE_FILE:
                db.removeFromSyncList(selectedFile.getAbsolutePath());

                showToast(R.string.toast_deleted_selected_item_from_sync_list);
                // Redraws rows so the status column picks up the database change.
                listAdapter.notifyDataSetChanged();
                break;
            case MENU_ADD_DIRECTORY:
            case MENU_ADD_FILE:
                // 목록 선택 후, onActivityResult 에서 db 에 추가함
                Intent remoteIntent = new Intent(this, RemoteListActivity.class);
                // The request code must match the check in onActivityResult, which stores
                // selectedFile with the chosen remote path.
                startActivityForResult(remoteIntent, RemoteListActivity.REQUEST_CODE);
                break;
            case MENU_DIRECTORY_INFO:
            case MENU_FILE_INFO:
                Intent infoIntent = new Intent(this, FileInfoActivity.class);
                infoIntent.putExtra(FileInfoActivity.KEY_FILE, selectedFile);
                startActivity(infoIntent);
                break;
            case MENU_UNIGNORE_FILE:
            case MENU_UNIGNORE_DIRECTORY:
                db.removeFromIgnoredFileList(selectedFile.getAbsolutePath());
                showToast(R.string.toast_wont_ignore_selected_item);
                listAdapter.notifyDataSetChanged();
                break;
            case MENU_IGNORE_FILE:
                db.addToIgnoredFileList(selectedFile.getAbsolutePath());
                showToast(R.string.toast_will_ignore_selected_item);
                listAdapter.notifyDataSetChanged();
                break;
            case MENU_IGNORE_DIRECTORY:
                // Directories are ignored through a separate database call from single files.
                db.addToIgnoredFileListDirectory(selectedFile.getAbsolutePath());
                showToast(R.string.toast_will_ignore_selected_item);
                listAdapter.notifyDataSetChanged();
                break;
        }

        // True for every id, including ones not handled above.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves the database unchanged.
        if (requestCode == RemoteListActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            String selectedRemotePath = data.getStringExtra(RemoteListActivity.KEY_SELECTED_PATH);

            String localPath = selectedFile.getAbsolutePath();  // local path (system path)
            // An empty remote path stands for the remote root.
            showToast("selected: " + (selectedRemotePath.equals("") ? "Root directory": selectedRemotePath));

            // An entry already in the database only has its remote path replaced; the path
            // building below applies to new entries only.
            if(db.checkExistence(localPath)) {  // if the local file or directory exists in the database
                db.updateRemotePath(localPath, selectedRemotePath);  // update remote path in the database
            }
            else {  // if not, add to the database
                // For a file the stored remote path is its parent folder, mirrored under the
                // chosen one. E.g. storage "/storage/emulated/0", file
                // "/storage/emulated/0/Docs/a.txt", chosen "/Backup": "/Backup/Docs/a.txt", then
                // "/Backup/Docs". Directories keep the chosen path as is.
                if (!new File(localPath).isDirectory()) {
                    // remove external storage directory from the local path
                    // to create remote full path
                    selectedRemotePath = selectedRemotePath + localPath.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), "");

                    // remove filename from remote path
                    selectedRemotePath = selectedRemotePath.substring(0, selectedRemotePath.lastIndexOf("/"));
                }

                Logger.v("LocalListActivity", "adding to db: '" + localPath + "' for '" + selectedRemotePath + "'");

                db.addToSyncList(localPath, selectedRemotePath);  // add to database
            }
        }
    }

    /**
     * Both overloads reuse the one toast; synchronized keeps setText and show together.
     */
    private synchronized void showToast(final int resid) {
        toast.setText(resid);
        toast.show();
    }

    private synchronized void showToast(final String message) {
        toast.setText(message);
        toast.show();
    }


    /**
     * Backed by currentDirFiles rather than ArrayAdapter's own list, so getCount and getItem are
     * overridden and the activity calls notifyDataSetChanged itself.
     */
    private class LocalListAdapter extends ArrayAdapter<FileEntry> {
        private class ViewHolder {
            public TextView filename;
            public TextView filestat;
            public TextView filesize;
            public TextView filetype;
        }

        public LocalListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // This only affects ArrayAdapter's own add and remove methods, which are not used
            // here.
            this.setNotifyOnChange(true);
        }

        @Override
        public FileEntry getItem(int position) {
            // A new FileEntry is built on every call; nothing is cached per row.
            return new FileEntry(currentDirFiles[position]);
        }

        @Override
        public int getCount() {
            // Null before the first refresh or after a failed listing.
            return currentDirFiles == null ? 0 : currentDirFiles.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ViewHolder holder = null;

            FileEntry file = this.getItem(position);

            // Recycled rows keep their TextViews in the tag, so lookups run only when a row is
            // first inflated.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.list_row, parent, false);  // instantiate xml layout
                holder = new ViewHolder();
                holder.filename = (TextView) itemView.findViewById(R.id.local_file_name);
                holder.filestat = (TextView) itemView.findViewById(R.id.local_file_status);
                holder.filetype = (TextView) itemView.findViewById(R.id.local_file_type);
                holder.filesize = (TextView) itemView.findViewById(R.id.local_file_size);

                itemView.setTag(holder);
            }
            else {
                holder = (ViewHolder) itemView.getTag();
            }

            if (file.getType() == FileEntry.FileType.Directory) {
                // directory
                holder.filetype.setText("Directory");
                // Cleared because a recycled row may still hold a file's size.
                holder.filesize.setText("");
            }
            else {
                // file
                holder.filetype.setText("File");
                holder.filesize.setText(file.getSize());
            }
            holder.filename.setText(file.getFilename());

            // Ignored takes precedence over being on the sync list.
            if (db.isIgnoredFile(file.getFilepath())) {  // if the file is ignored for syncing
                holder.filestat.setText("ignored");
            }
            else if (db.checkExistence(file.getFilepath())) {  // if it exists in database
                holder.filestat.setText("syn");
            }
            else {  // if not
                holder.filestat.setText("");
            }

            return itemView;
        }
    }
}
