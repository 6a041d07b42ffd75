/*
 * Edits one schedule through a use toggle, seven day toggles and a 24-hour time picker. onCreate
 * reads the schedule id from the intent and wires the save button and the picker. refresh then
 * fills the widgets from the database when the id is above zero, or else from defaults and the
 * current time. save reads the widgets back into a day mask and a time. It then either cancels and
 * updates the existing schedule or adds a new one, and closes the screen.
 */
package kr.pe.meinside.DropSpace.etc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;

import kr.pe.meinside.DropSpace.DropSpaceApp;
import kr.pe.meinside.DropSpace.R;

/**
 * schedule setup detail activity
 */
public class ScheduleSetupDetailActivity extends Activity {
	/**
	 * Above zero means an existing schedule; -1, which is also the default when the extra is
	 * missing, means a new one.
	 */
	private int scheduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedule_detail);

		scheduleId = getIntent().getIntExtra("kr.pe.meinside.DropSpace.schedule_id", -1);

		// confirm button
		this.findViewById(R.id.schedule_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});

		// time picker change callback
		((TimePicker) findViewById(R.id.schedule_time_picker))
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						// Keeps the AM/PM label in step with each change of the picker.
						refreshTimeLabel();
					}
				});

		// set to 24-hour mode
		((TimePicker) findViewById(R.id.schedule_time_picker))
				.setIs24HourView(true);

		refresh();
	}

	/**
	 * refresh UI
	 */
	private void refresh() {
		boolean isOn = true;
		int dows = 0;
		int hour = 0;
		int minute = 0;

		// Only ids above zero are looked up, so zero and -1 both take the new-schedule path.
		if (scheduleId > 0) { // editing an existing schedule
			Schedule schedule = ((DropSpaceApp) getApplication()).getDatabase()
					.getSchedule(scheduleId);
			isOn = schedule.isOn();
			dows = schedule.getDaysOfWeek();
			hour = schedule.getHour();
			minute = schedule.getMinute();
		} else { // new schedule
			// A new schedule starts switched on, with no days chosen and the current time.
			isOn = true;
			dows = 0;

			Calendar now = Calendar.getInstance();
			hour = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
		}

		// use
		((ToggleButton) findViewById(R.id.schedule_use)).setChecked(isOn);

		// days of week (bit flags, sunday first)
		((ToggleButton) findViewById(R.id.schedule_dow_1))
				.setChecked((dows & 1) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_2))
				.setChecked((dows & 2) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_3))
				.setChecked((dows & 4) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_4))
				.setChecked((dows & 8) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_5))
				.setChecked((dows & 0x10) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_6))
				.setChecked((dows & 0x20) > 0);
		((ToggleButton) findViewById(R.id.schedule_dow_7))
				.setChecked((dows & 0x40) > 0);

		// time
		TimePicker timePicker = ((TimePicker) findViewById(R.id.schedule_time_picker));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		// Called directly so the label is filled on first display, not only after the user moves
		// the picker.
		refreshTimeLabel();
	}

	/**
	 * refresh time label
	 */
	private void refreshTimeLabel() {
		// The picker holds hours from 0 to 23, and the label maps them to AM/PM: 0 gives AM 00, 12
		// gives PM 12 and 18 gives PM 06.
		int hour = ((TimePicker) findViewById(R.id.schedule_time_picker))
				.getCurrentHour();
		int minute = ((TimePicker) findViewById(R.id.schedule_time_picker))
				.getCurrentMinute();

		((TextView) findViewById(R.id.schedule_time)).setText(String.format(
				"%s %02d:%02d",
				(hour >= 12 ? getString(R.string.schedule_time_pm)
						: getString(R.string.schedule_time_am)),
				(hour > 12 ? (hour - 12) : hour), minute));
	}

	/**
	 * save schedule to the database
	 */
	private void save() {
		boolean isOn = false;
		// Built up bit by bit from the seven day toggles, in the same layout that refresh reads;
		// for example, toggles one and three checked give 1 | 4 = 5.
		int daysOfWeek = 0;
		int hour = 0;
		int minute = 0;

		// is on
		isOn = ((ToggleButton) findViewById(R.id.schedule_use)).isChecked();

		// days of week
		if (((ToggleButton) findViewById(R.id.schedule_dow_1)).isChecked())
			daysOfWeek |= 1;
		if (((ToggleButton) findViewById(R.id.schedule_dow_2)).isChecked())
			daysOfWeek |= 2;
		if (((ToggleButton) findViewById(R.id.schedule_dow_3)).isChecked())
			daysOfWeek |= 4;
		if (((ToggleButton) findViewById(R.id.schedule_dow_4)).isChecked())
			daysOfWeek |= 8;
		if (((ToggleButton) findViewById(R.id.schedule_dow_5)).isChecked())
			daysOfWeek |= 0x10;
		if (((ToggleButton) findViewById(R.id.schedule_dow_6)).isChecked())
			daysOfWeek |= 0x20;
		if (((ToggleButton) findViewById(R.id.schedule_dow_7)).isChecked())
			daysOfWeek |= 0x40;

		// time
		hour = ((TimePicker) findViewById(R.id.schedule_time_picker))
				.getCurrentHour();
		minute = ((TimePicker) findViewById(R.id.schedule_time_picker))
				.getCurrentMinute();

		DropSpaceApp app = (DropSpaceApp) getApplication();

		// The existing schedule is read and its task cancelled before updateSchedule overwrites
		// the stored record.
		if (scheduleId > 0) { // edit an existing schedule
			// cancel the existing task
			app.cancelSchedule(app.getDatabase().getSchedule(scheduleId));
			// update database
			app.getDatabase().updateSchedule(scheduleId, isOn, daysOfWeek,
					hour, minute);
		} else { // create a new schedule
			// -1 is passed as the new Schedule's id and handed to addSchedule as it is.
			app.getDatabase().addSchedule(
					new Schedule(-1, isOn, daysOfWeek, hour, minute));
		}

		// Closing returns to the screen that started this one; the list screen reloads its rows in
		// onResume.
		finish();
	}
}
