/*
 * Shows the sync history as a list. onCreate wires the list view to an adapter whose count and
 * items come from the entries field. Each onResume reloads entries from the application-wide
 * database, tells the adapter to redraw, and then requests an ad. Each row shows the local and
 * remote paths, the log text, a formatted timestamp and a result label colored by its result code.
 */
package kr.pe.meinside.DropSpace;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.LogEntry;

import org.andlib.helpers.Logger;

/**
 * activity that shows sync history and results
 *
 */

public class LogListActivity extends AppCompatActivity {
    // variables
    private LogListAdapter listAdapter = null;  // array adapter for the log list
    /**
     * Replaced as a whole by refreshList rather than edited in place; it stays null until the
     * first onResume, and getCount treats null as an empty list.
     */
    private ArrayList<LogEntry> entries = null;  // entries for listview
    private LayoutInflater inflater = null;
    private Database database = null;  // for sqlite database
    /**
     * Built in onCreate with a short date style and a full time style; getView uses it to format
     * each entry's timestamp.
     */
    private DateFormat dateTimeFormat = null;

    private ListView list = null;  // listview for logs

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_list);

        // do not log unless debuggable
        Logger.doNotLogUnlessDebuggable(getApplicationContext());

        // retrieve the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.log_list_title);
        }

        // listview for logs
        list = (ListView) findViewById(R.id.log_list);

        // for getting datetime string
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);

        // instantiate application wide database
        database = ((DropSpaceApp) this.getApplication()).getDatabase();

        // setup list adapter for the listview
        listAdapter = new LogListAdapter(this, R.layout.empty_list);
        // The adapter is set before inflater is assigned, which works because entries is still
        // null here, so getCount is 0 and getView is not called until refreshList fills entries in
        // onResume.
        list.setAdapter(listAdapter);

        // select context menu for the listview if a list item is long clicked
        this.registerForContextMenu(list);

        // inflater for views (rows)
        inflater = this.getLayoutInflater();
    }

    /**
     * Refreshes on every resume, so logs written while this activity was in the background show up
     * when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        // refresh log list
        refreshList();

        // setup ad banner
        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.ad);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is only logged; a failed ad leaves the log list untouched.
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

    /**
     * Reloads the full log list from the database instead of appending to it; notifyDataSetChanged
     * then makes the ListView query getCount and getView again.
     */
    private void refreshList() {
        // 모든 목록을 읽어와 다시 표시한다
        entries = database.getSyncLogs();

        listAdapter.notifyDataSetChanged();
    }

    /**
     * getItem and getCount read the outer entries field, so ArrayAdapter's own internal item list
     * is never used for display, and adding items to it would not change what is shown.
     */
    private class LogListAdapter extends ArrayAdapter<LogEntry> {
        private class ViewHolder {
            public TextView localPath;
            public TextView remotePath;
            public TextView result;
            public TextView log;
            public TextView time;
        }

        public LogListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // This flag only affects ArrayAdapter's own add, insert and remove calls, which
            // nothing here uses; refreshList notifies the adapter explicitly.
            this.setNotifyOnChange(true);
        }

        @Override
        public LogEntry getItem(int position) {
            // The ListView passes positions from 0 to getCount() - 1, so this index stays inside
            // entries as long as entries is not replaced between a count and a draw.
            return entries.get(position);
        }

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ViewHolder holder = null;

            LogEntry log = this.getItem(position);

            // New rows inflate log_list_row and cache their five TextViews in the view tag, while
            // recycled rows reuse the cached holder; because of that reuse, every field below has
            // to be set on every call, or a row would keep values from the entry it last showed.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.log_list_row, parent, false);  // instantiate xml layout
                holder = new ViewHolder();
                holder.localPath = (TextView) itemView.findViewById(R.id.log_local_path);
                holder.remotePath = (TextView) itemView.findViewById(R.id.log_remote_path);
                holder.result = (TextView) itemView.findViewById(R.id.log_result);
                holder.log = (TextView) itemView.findViewById(R.id.log_log);
                holder.time = (TextView) itemView.findViewById(R.id.log_time);

                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            holder.localPath.setText(log.getLocalPath());
            holder.remotePath.setText(log.getRemotePath());
            holder.log.setText(log.getLog());
            // The timestamp is passed to Date as milliseconds since the epoch and rendered in the
            // short-date, full-time format.
            holder.time.setText(dateTimeFormat.format(new Date(log.getTimestamp())));

            // Skipped, uploaded, downloaded and deleted results get the neutral color, started and
            // finished get the positive color, and failed results or any unknown code get the
            // danger color. For example, RESULT_FAILED shows "Failed" in the danger color. The
            // color is set in every branch because a recycled row would otherwise keep its old
            // color.
            switch (log.getResultCode()) {
                case LogEntry.RESULT_SKIPPED:
                    holder.result.setText("Skipped");
                    holder.result.setTextColor(getResources().getColor(R.color.neutral));
                    break;
                case LogEntry.RESULT_UPLOADED:
                    holder.result.setText("Uploaded");
                    holder.result.setTextColor(getResources().getColor(R.color.neutral));
                    break;
                case LogEntry.RESULT_DOWNLOADED:
                    holder.result.setText("Downloaded");
                    holder.result.setTextColor(getResources().getColor(R.color.neutral));
                    break;
                case LogEntry.RESULT_DELETED_REMOTELY:
                    holder.result.setText("Deleted");
                    holder.result.setTextColor(getResources().getColor(R.color.neutral));
                    break;
                case LogEntry.RESULT_FAILED:
                    holder.result.setText("Failed");
                    holder.result.setTextColor(getResources().getColor(R.color.danger));
                    break;
                case LogEntry.RESULT_STARTED:
                    holder.result.setText("Started");
                    holder.result.setTextColor(getResources().getColor(R.color.positive));
                    break;
                case LogEntry.RESULT_FINISHED:
                    holder.result.setText("Finished");
                    holder.result.setTextColor(getResources().getColor(R.color.positive));
                    break;
                default:
                    holder.result.setText("Unknown");
                    holder.result.setTextColor(getResources().getColor(R.color.danger));
                    break;
            }

            return itemView;
        }
    }
}
