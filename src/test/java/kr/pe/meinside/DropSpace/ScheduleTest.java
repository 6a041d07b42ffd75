/*
 * Drives scheduling from the main screen's schedule button: ScheduleSetupActivity lists the
 * schedules and opens ScheduleSetupDetailActivity to add or edit one. The tests expect alarms to
 * be set once the list screen pauses. Each chosen weekday of a schedule gets its own RTC_WAKEUP
 * alarm that repeats weekly. The boot receiver is enabled only while schedules exist, and a fired
 * alarm runs a sync that the Wi-Fi-only option can hold back.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TimePicker;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kr.pe.meinside.DropSpace.etc.Schedule;
import kr.pe.meinside.DropSpace.etc.ScheduleSetupActivity;
import kr.pe.meinside.DropSpace.etc.ScheduleSetupDetailActivity;
import kr.pe.meinside.DropSpace.service.BootCompletedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.timroes.android.listview.EnhancedListView;

/**
 * Job 10: schedules, their weekly alarms, and the sync an alarm starts.
 */
public class ScheduleTest extends AppTestCase {
	/**
	 * One week in milliseconds, 604,800,000, the repeat interval every alarm must have.
	 */
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	private ActivityController<ScheduleSetupActivity> schedules;
	private ShadowAlarmManager alarms;

	@Before
	public void openSchedules() {
		login();
		grantStorage();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		MainActivity main = launch(launcherIntent()).get();
		main.findViewById(R.id.btn_schedule).performClick();
		schedules = Robolectric.buildActivity(ScheduleSetupActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void addEditAndSwipeAwaySchedule() {
		schedules.get().findViewById(R.id.schedule_add).performClick();
		ScheduleSetupDetailActivity detail = openDetail();
		// The two weekday boxes clicked here are shown as "Mon, Wed" in the row checked below.
		detail.findViewById(R.id.schedule_dow_2).performClick();
		detail.findViewById(R.id.schedule_dow_4).performClick();
		setTime(detail, 13, 5);
		detail.findViewById(R.id.schedule_save).performClick();
		assertTrue(detail.isFinishing());
		// The list is read after a pause and resume, which is when it is expected to show the
		// saved schedule.
		schedules.pause().resume();

		assertEquals("Schedules (1)", schedules.get().getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Schedule 1"), rows(R.id.schedule_list_title));
		// 13:05 shows in 12-hour form as PM 01:05, with the chosen days after the slash.
		assertEquals(Arrays.asList("PM 01:05 / Mon, Wed"), rows(R.id.schedule_list_daytime));
		assertEquals(Arrays.asList("On"), rows(R.id.schedule_list_enabled));

		BrowseTest.tap(schedules.get(), R.id.schedule_list, 0);
		detail = openDetail();
		// Toggling the use box on this enabled schedule turns it Off, while its days stay as
		// saved.
		detail.findViewById(R.id.schedule_use).performClick();
		setTime(detail, 9, 30);
		detail.findViewById(R.id.schedule_save).performClick();
		schedules.pause().resume();
		assertEquals(Arrays.asList("AM 09:30 / Mon, Wed"), rows(R.id.schedule_list_daytime));
		assertEquals(Arrays.asList("Off"), rows(R.id.schedule_list_enabled));

		// A full swipe across the row deletes the schedule from the database, and the title count
		// drops to 0.
		swipe(0);
		assertEquals(0, app.getDatabase().getSchedules().size());
		assertEquals("Schedules (0)", schedules.get().getSupportActionBar().getTitle());
	}

	@Test
	public void eachChosenWeekdayGetsWeeklyAlarmAtItsNextTime() {
		app.getDatabase().addSchedule(new Schedule(-1, true, 2 | 0x40, 13, 5));  // Monday, Saturday
		long monday = next(Calendar.MONDAY, 13, 5);
		long saturday = next(Calendar.SATURDAY, 13, 5);
		// The alarms are expected to be set as soon as the list screen pauses.
		schedules.pause();

		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
			assertEquals(WEEK, alarm.interval);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Each alarm may land within five seconds of either expected time, because next()
			// keeps the current seconds and runs a moment apart from the app's own computation.
			assertTrue(Math.abs(alarm.triggerAtTime - monday) < 5000 || Math.abs(alarm.triggerAtTime - saturday) < 5000);
		}
		// The two alarms must be far apart, so that the same weekday is not set twice.
		assertTrue(Math.abs(set.get(0).triggerAtTime - set.get(1).triggerAtTime) > 5000);

		// Cancelling the one schedule removes both of its alarms.
		app.cancelSchedule(app.getDatabase().getSchedules().get(0));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootReceiverIsEnabledWithSchedulesAndSetsAlarmsAgain() {
		app.getDatabase().addSchedule(new Schedule(-1, true, 1, 8, 0));
		schedules.pause();
		ComponentName boot = new ComponentName(app, BootCompletedReceiver.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(boot));
		app.cancelSchedule(app.getDatabase().getSchedules().get(0));  // a reboot drops all alarms

		// Delivering the boot broadcast directly sets the one alarm again.
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());

		app.getDatabase().deleteSchedule(app.getDatabase().getSchedules().get(0).getId());
		// With no schedules left, setting them up again disables the boot receiver.
		app.setupSchedules();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void firedAlarmSyncsOnlyOnWifiWhenAskedTo() throws Exception {
		File file = write(new File(storage, "a.txt"), "a");
		app.getDatabase().addToSyncList(file.getAbsolutePath(), "/S");
		app.getDatabase().addSchedule(new Schedule(-1, true, 0x7f, 8, 0));
		schedules.pause();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected mobile one, and Wi-Fi-only sync is on by default, so
		// the fired alarm must not upload anything.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		idle();
		// No S/a.txt in the Dropbox folder means no sync ran.
		assertFalse(new File(dropbox, "S/a.txt").exists());

		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		idle();
		// On Wi-Fi the same alarm's sync uploads a.txt under S.
		assertTrue(new File(dropbox, "S/a.txt").exists());
	}

	private ScheduleSetupDetailActivity openDetail() {
		Intent intent = shadowOf(schedules.get()).getNextStartedActivity();
		// Builds the detail screen from the intent the list screen started last, so it gets
		// whatever schedule that intent carries.
		return Robolectric.buildActivity(ScheduleSetupDetailActivity.class, intent).setup().get();
	}

	private static void setTime(ScheduleSetupDetailActivity detail, int hour, int minute) {
		TimePicker picker = (TimePicker) detail.findViewById(R.id.schedule_time_picker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	private List<String> rows(int viewId) {
		return BrowseTest.column(schedules.get(), R.id.schedule_list, viewId);
	}

	/** drags a row from its left edge across the list */
	private void swipe(int position) {
		EnhancedListView list = (EnhancedListView) schedules.get().findViewById(R.id.schedule_list);
		// Aims at the vertical middle of the row, starting 5 pixels from the left edge.
		float y = list.getChildAt(position).getTop() + list.getChildAt(position).getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
		// Moves right in 20-pixel steps across the whole width so the list sees a full drag, then
		// lifts 5 pixels short of the right edge.
		for (int x = 5; x < list.getWidth(); x += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
		idle();
	}

	/** the next time that this weekday shows this hour and minute */
	private static long next(int weekday, int hour, int minute) {
		// Starts at today's date with the given hour and minute, keeping the current seconds, and
		// steps a day at a time until the weekday matches and the time is not past; asked for
		// Monday 13:05 at Monday 14:00, today is already past, so it moves to the Monday after.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		while (calendar.get(Calendar.DAY_OF_WEEK) != weekday || calendar.before(Calendar.getInstance())) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}
}
