/*
 * Creates the shared Settings and Database at startup and keeps a weekly AlarmManager alarm for
 * each weekday of each stored Schedule, each alarm aimed at ScheduleBroadcastReceiver. A
 * schedule's daysOfWeek is a seven-bit mask, and each set bit gets its own PendingIntent with
 * request code id*10000 + weekday. cancelSchedule and setupSchedules rebuild matching intents to
 * find those alarms. The boot receiver is enabled only while the database holds schedules. A crash
 * handler writes the error to the sync log and removes the lock file, then hands over to the
 * previous default handler.
 */
package kr.pe.meinside.DropSpace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import kr.pe.meinside.DropSpace.etc.Database;
import kr.pe.meinside.DropSpace.etc.LogEntry;
import kr.pe.meinside.DropSpace.etc.Schedule;
import kr.pe.meinside.DropSpace.etc.Settings;
import kr.pe.meinside.DropSpace.service.BootCompletedReceiver;
import kr.pe.meinside.DropSpace.service.ScheduleBroadcastReceiver;

import org.andlib.helpers.Logger;

/**
 * DropSpace Application
 */
public class DropSpaceApp extends MultiDexApplication {
    /**
     * This is used both to move the calendar forward by whole days and for the weekly repeat,
     * where 7*86400*1000 = 604,800,000 ms.
     */
    public static final int NUM_SECONDS_PER_DAY = 86400;

    private Settings settings = null;
    private Database db = null;

    /**
     * This is captured at field initialisation, before onCreate installs ueh, so it holds the
     * earlier handler to chain to.
     */
    private Thread.UncaughtExceptionHandler defaultUeh = Thread.getDefaultUncaughtExceptionHandler();
    private Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(final Thread t, final Throwable e) {
            // db is assigned in onCreate before this handler is installed, so it is set by the
            // time a crash reaches here.
            db.addToSyncLogs(null, null, "Uncaught exception: " + e.getLocalizedMessage(), LogEntry.RESULT_FAILED);

            // to delete the lock file
            File lockFile = new File(Database.LOCK_FILEPATH);
            if (lockFile.exists()) {
                // Removes the file at Database.LOCK_FILEPATH so it does not outlive the crashed
                // process.
                lockFile.delete();
            }

            // Delegating lets the platform still handle the crash after the log entry and cleanup.
            defaultUeh.uncaughtException(t, e);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate runs code from secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: setupSchedules reads from db, so the Database must exist before it runs,
        // and the crash handler is installed last.
        this.settings = new Settings(this);

        // check and renew authorization
        settings.checkAuthorization();

        // create database
        db = new Database(this);

        this.setupSchedules();

        // uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(ueh);
    }

    public Settings getSettings() {
        return settings;
    }

    public Database getDatabase() {
        return db;
    }

    public void cancelSchedule(Schedule selected) {
        Logger.v(String.format("canceling repeating schedule (%02d:%02d ~)", selected.getHour(),
                selected.getMinute()));

        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

        // cancel alarm by weekdays
        for (Integer i : new Integer[]{1, 2, 4, 8, 16, 32, 64}) {
            // Tests one weekday bit; for example, mask 0b0100010 has the bits for weekdays 2 and 6
            // set.
            if ((selected.getDaysOfWeek() & i) > 0) // if checked
            {
                // Turns the bit into 1..7 via log2(i)+1, for example 16 → 4+1 = 5, matching
                // Calendar.DAY_OF_WEEK where Sunday is 1.
                int weekday = (int) (Math.log(i) / Math.log(2)) + 1;

                Logger.v("canceling schedule for weekday: " + weekday);

                // Uses the same request code, receiver intent and flag as setupSchedules, so the
                // PendingIntent matches the registered alarm; for example, id 3 on weekday 4 gives
                // 30004.
                PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(this,
                                selected.getId() * 10000 + weekday, new Intent(this,
                                        ScheduleBroadcastReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);

                try {
                    alarm.cancel(pendingIntent);
                } catch (Exception e) {
                    Logger.e("schedule was not canceled - " + e.toString());
                }
            }
        }
    }

    public void setupSchedules() {
        try {
            ArrayList<Schedule> schedules = db.getSchedules();

            Logger.v("canceling all schedules...");

            // cancel all
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Every alarm of every stored schedule is cancelled first, so a schedule now switched
            // off keeps no alarm after re-registration.
            for (Schedule schedule : schedules) {
                // cancel alarm by weekdays
                for (Integer i : new Integer[]{1, 2, 4, 8, 16, 32, 64}) {
                    if ((schedule.getDaysOfWeek() & i) > 0) // if checked
                    {
                        int weekday = (int) (Math.log(i) / Math.log(2)) + 1;

                        PendingIntent pendingIntent = PendingIntent
                                .getBroadcast(this,
                                        schedule.getId() * 10000 + weekday, new Intent(this,
                                                ScheduleBroadcastReceiver.class),
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            alarm.cancel(pendingIntent);
                        } catch (Exception e) {
                            Logger.e("schedule was not canceled - " + e.toString());
                        }
                    }
                }
            }

            Logger.v("setting up schedules...");

            // The boot receiver is enabled whenever any schedule exists, even if all are switched
            // off.
            if (schedules.size() > 0) {
                // enable the boot completed receiver
                ComponentName receiver = new ComponentName(getApplicationContext(),
                        BootCompletedReceiver.class);
                PackageManager pm = getApplicationContext().getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

                // register new schedules
                for (Schedule schedule : schedules) {
                    // Schedules that are off were already cancelled above and get no new alarm.
                    if (!schedule.isOn()) {
                        continue;
                    }

                    for (Integer i : new Integer[]{1, 2, 4, 8, 16, 32, 64}) {
                        if ((schedule.getDaysOfWeek() & i) > 0) // if checked
                        {
                            // The calendar starts from the current moment with only hour and
                            // minute replaced; seconds and milliseconds keep their current values.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, schedule.getHour());
                            calendar.set(Calendar.MINUTE, schedule.getMinute());

                            int weekday = (int) (Math.log(i) / Math.log(2)) + 1;
                            int today = calendar.get(Calendar.DAY_OF_WEEK);

                            // Days until the target weekday; for example, today Friday (6) and
                            // target Monday (2) gives (2+7-6)%7 = 3, and the same day gives 0.
                            int daysToAdd = (weekday + 7 - today) % 7;

                            calendar.add(Calendar.SECOND, daysToAdd * NUM_SECONDS_PER_DAY);

                            // go ahead for a week if the calendar indicates in
                            // the past
                            if (calendar.compareTo(Calendar.getInstance()) < 0) {
                                calendar.add(Calendar.SECOND, 7 * NUM_SECONDS_PER_DAY);
                            }

                            Logger.v(String
                                    .format("scheduling repeating schedule for dow: %d (%04d-%02d-%02d %02d:%02d ~)",
                                            weekday, calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH) + 1,
                                            calendar.get(Calendar.DAY_OF_MONTH),
                                            calendar.get(Calendar.HOUR_OF_DAY),
                                            calendar.get(Calendar.MINUTE)));

                            // repeat weekly
                            Intent intent = new Intent(getApplicationContext(),
                                    ScheduleBroadcastReceiver.class);
                            PendingIntent alarmPendingIntent = PendingIntent
                                    .getBroadcast(this,
                                            schedule.getId() * 10000 + weekday, intent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            // RTC_WAKEUP fires even when the device sleeps, and the alarm then
                            // repeats every 604,800,000 ms (one week).
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                                    calendar.getTimeInMillis(), (7 * NUM_SECONDS_PER_DAY) * 1000,
                                    alarmPendingIntent);
                        }
                    }
                }
            } else {
                ComponentName receiver = new ComponentName(getApplicationContext(),
                        BootCompletedReceiver.class);
                PackageManager pm = getApplicationContext().getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            // Any failure only prints the stack trace, so alarms handled before the failure stay
            // as they were left.
            e.printStackTrace();
        }
    }
}
