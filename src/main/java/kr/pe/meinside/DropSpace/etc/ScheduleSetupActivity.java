/*
 * Shows every stored schedule in a swipeable list and opens the detail screen to add or edit one.
 * The inner adapter keeps its own list, loaded from the app database. onResume reloads that list
 * so changes saved on the detail screen appear. Swipes delete through the adapter, and onPause
 * asks the app to set up its schedules again. A row's position is also its index into the
 * adapter's list.
 */
package kr.pe.meinside.DropSpace.etc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

import kr.pe.meinside.DropSpace.DropSpaceApp;
import kr.pe.meinside.DropSpace.R;

import org.andlib.helpers.Logger;

/**
 * schedule setup activity
 */
public class ScheduleSetupActivity extends ActionBarActivity {
	/**
	 * Kept so the adapter's getCount can rewrite the title with the current schedule count; it can
	 * be null, and every use checks for that.
	 */
	private ActionBar actionBar;
	private EnhancedListView list;
	private ScheduleListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedule_list);

		actionBar = getSupportActionBar();
		if (actionBar != null) { // show title
			actionBar.setDisplayShowTitleEnabled(true);
		}

		list = (EnhancedListView) findViewById(R.id.schedule_list);
		// The row layout id given to ArrayAdapter does not draw the rows; getView inflates the row
		// layout itself.
		adapter = new ScheduleListAdapter(this, R.layout.schedule_list_row);
		list.setAdapter(adapter);
		// swipe to remove
		list.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			@Override
			public EnhancedListView.Undoable onDismiss(
					EnhancedListView listView, int position,
					EnhancedListView.SwipeDirection direction) {
				// The row is removed, its task cancelled and its database record deleted right
				// here; no Undoable is returned, so the removal cannot be taken back.
				adapter.delete(position);
				return null;
			}
		});
		list.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
			@Override
			public boolean onShouldSwipe(EnhancedListView listView, int position) {
				// Every row may be swiped.
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ScheduleSetupActivity.this,
						ScheduleSetupDetailActivity.class);
				// Passes the database id of the tapped schedule; the detail screen treats any id
				// above zero as an edit.
				intent.putExtra("kr.pe.meinside.DropSpace.schedule_id", adapter
						.get(position).getId());
				startActivity(intent);
			}
		});
		list.enableSwipeToDismiss();
		list.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);

		// add button
		this.findViewById(R.id.schedule_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ScheduleSetupActivity.this,
								ScheduleSetupDetailActivity.class);
						// -1 tells the detail screen to build a new schedule, since it only loads
						// one when the id is above zero.
						intent.putExtra("kr.pe.meinside.DropSpace.schedule_id", -1);
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading here picks up anything saved on the detail screen once it finishes and this
		// screen comes back.
		adapter.reload();

		// ads view
		NativeExpressAdView adview = (NativeExpressAdView) findViewById(R.id.ad);
		// Only a load failure is acted on, by logging its error code.
		adview.setAdListener(new AdListener() {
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
		AdRequest adRequest = new AdRequest.Builder().build();
		adview.loadAd(adRequest);
	}

	@Override
	protected void onPause() {
		// Runs on every pause, including when the detail screen is opened, so the app sets up
		// schedules again after the list has changed.
		super.onPause();

		// set sync schedules
		((DropSpaceApp) getApplication()).setupSchedules();
	}

	/**
	 * listview adapter
	 */
	private class ScheduleListAdapter extends ArrayAdapter<Schedule> {
		/**
		 * The adapter's real data: ArrayAdapter's own item list stays empty, so getCount, get and
		 * getView all work from this list instead.
		 */
		private ArrayList<Schedule> schedules = new ArrayList<Schedule>();

		public ScheduleListAdapter(Context context,
				int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Besides counting, each call rewrites the action bar title with the count, so the
			// title follows every reload or delete with no extra code.
			int count = schedules.size();
			if (actionBar != null)
				actionBar.setTitle(String.format(
						getString(R.string.schedule_list_title), count));
			return count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.schedule_list_row, parent, false);
			}

			// The outer adapter field is this same adapter, so this reads from the schedules list
			// above.
			Schedule schedule = adapter.get(position);

			// title
			((TextView) view.findViewById(R.id.schedule_list_title)).setText(String
					.format(getString(R.string.schedule_list_item_title),
							position + 1));

			// get time
			StringBuffer sb = new StringBuffer();
			// Hours run from 0 to 23: 12 and above take the PM label, and only hours above 12 lose
			// 12, so 15:05 reads PM 03:05, 12:30 reads PM 12:30 and 0:10 reads AM 00:10.
			sb.append(schedule.getHour() >= 12 ? getString(R.string.schedule_time_pm)
					: getString(R.string.schedule_time_am));
			sb.append(" ");
			sb.append(String.format(
					"%02d:%02d",
					schedule.getHour() > 12 ? (schedule.getHour() - 12)
							: schedule.getHour(), schedule.getMinute()));

			String time = sb.toString();

			// get days (bit flags, sunday first)
			sb = new StringBuffer();

			ArrayList<String> dayStrs = new ArrayList<String>();
			// Bit 1 maps to the first day string, and so on up to 0x40 for the seventh; for
			// example, a mask of 0x05 lists days one and three, joined by a comma.
			if ((schedule.getDaysOfWeek() & 1) > 0)
				dayStrs.add(getString(R.string.schedule_dow_1));
			if ((schedule.getDaysOfWeek() & 2) > 0)
				dayStrs.add(getString(R.string.schedule_dow_2));
			if ((schedule.getDaysOfWeek() & 4) > 0)
				dayStrs.add(getString(R.string.schedule_dow_3));
			if ((schedule.getDaysOfWeek() & 8) > 0)
				dayStrs.add(getString(R.string.schedule_dow_4));
			if ((schedule.getDaysOfWeek() & 0x10) > 0)
				dayStrs.add(getString(R.string.schedule_dow_5));
			if ((schedule.getDaysOfWeek() & 0x20) > 0)
				dayStrs.add(getString(R.string.schedule_dow_6));
			if ((schedule.getDaysOfWeek() & 0x40) > 0)
				dayStrs.add(getString(R.string.schedule_dow_7));

			if (dayStrs.size() > 0) {
				sb.append(TextUtils.join(", ", dayStrs));
			} else { // no days
				// A mask of zero shows the no-days string instead of an empty label.
				sb.append(getString(R.string.schedule_dow_none));
			}

			String days = sb.toString();

			((TextView) view.findViewById(R.id.schedule_list_daytime)).setText(String
					.format("%s / %s", time, days));

			((TextView) view.findViewById(R.id.schedule_list_enabled))
					.setText(schedule.isOn() ? getString(R.string.schedule_use_on)
							: getString(R.string.schedule_use_off));

			return view;
		}

		/**
		 * reload items
		 */
		public void reload() {
			// Replaces the whole list with a fresh database read, then redraws the rows and the
			// title.
			this.schedules = ((DropSpaceApp) getApplication()).getDatabase()
					.getSchedules();
			notifyDataSetChanged();
		}

		/**
		 * delete a schedule and refresh list
		 */
		public void delete(int position) {
			// Removing from the list first keeps positions matched to the rows on screen; the
			// removed entry still carries the id needed to cancel and delete it.
			Schedule removed = this.schedules.remove(position);

			// cancel a scheduled task
			((DropSpaceApp) getApplication()).cancelSchedule(removed);
			// remove from database
			((DropSpaceApp) getApplication()).getDatabase().deleteSchedule(
					removed.getId());
			notifyDataSetChanged();
		}

		/**
		 * get schedule at the position
		 */
		public Schedule get(int position) {
			// Throws if the position is out of range; callers pass positions taken from the list
			// view.
			return this.schedules.get(position);
		}
	}
}
