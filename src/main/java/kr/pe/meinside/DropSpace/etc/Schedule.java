/*
 * Holds one scheduled_list row: its id, on flag, day-of-week value, hour and minute.
 */
package kr.pe.meinside.DropSpace.etc;

public class Schedule {
	private int _id;
	/**
	 * Stored as integer 1 or 0; any nonzero value reads back as true.
	 */
	private boolean on;
	private int daysOfWeek;
	private int hour;
	private int minute;
	public Schedule(int _id, boolean on, int daysOfWeek, int hour, int minute) {
		super();
		this._id = _id;
		this.on = on;
		this.daysOfWeek = daysOfWeek;
		this.hour = hour;
		this.minute = minute;
	}
	
	public int getId() {
		return _id;
	}

	public boolean isOn() {
		return on;
	}

	public int getDaysOfWeek() {
		return daysOfWeek;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

}
