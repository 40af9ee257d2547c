/*
 * Schedules and cancels one-shot exact wakeup alarms that start PowerStatsService with a COMMAND
 * extra. Delays come from PolicyManager, except the fixed one-day daily check. Each alarm is
 * identified by its PendingIntent, whose request code is the command, so the long-screen-off delay
 * alarm can be looked up and cancelled on its own.
 */
package com.oplus.powermonitor.powerstats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * The alarms that wake PowerStatsService: each fires the service with the COMMAND its name says.
 * Setting an alarm again replaces the pending one.
 */
public class AlarmManagerHelper {
    private static final String TAG = "AlarmManagerHelper";
    private static final long DAILY_CHECK_INTERVAL = AlarmManager.INTERVAL_DAY;

    private final PowerStatsService mService;
    private final Context mContext;
    private final AlarmManager mAlarmManager;

    public AlarmManagerHelper(PowerStatsService service, Context context, Looper looper) {
        mService = service;
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleDailyCheckTaskAlarm() {
        setAlarm(PowerStatsService.CMD_POWER_MONITOR_DAILY_CHECK, DAILY_CHECK_INTERVAL);
    }

    public void schedulePeriodicUpdateAlarm() {
        setAlarm(PowerStatsService.CMD_PERIODIC_UPDATE,
                PolicyManager.getInstance().getScreenOffSnapShotDiagnosisInterval());
    }

    public void scheduleBootCheckAlarm() {
        setAlarm(PowerStatsService.CMD_DEVICE_BOOT_DELAY_INIT,
                PolicyManager.getInstance().getStartPowerMonitorTime());
    }

    public void scheduleLongSrfDelayStartAlarm() {
        setAlarm(PowerStatsService.CMD_LONG_SRN_OFF_DELAY_ALARM,
                PolicyManager.getInstance().getStartMonitorTime());
    }

    /**
     * FLAG_NO_CREATE makes the lookup return null rather than create a PendingIntent when none
     * matches.
     */
    public boolean isLongSrfStartDelayAlarmSet() {
        return getPendingIntent(PowerStatsService.CMD_LONG_SRN_OFF_DELAY_ALARM,
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancelLongSrfDelayStartAlarm() {
        PendingIntent pi = getPendingIntent(PowerStatsService.CMD_LONG_SRN_OFF_DELAY_ALARM,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            mAlarmManager.cancel(pi);
            // Cancelling the PendingIntent as well as the alarm removes it, so
            // isLongSrfStartDelayAlarmSet then reports false.
            pi.cancel();
        }
    }

    /**
     * ELAPSED_REALTIME_WAKEUP counts from boot including deep sleep and wakes the device, and the
     * exact allow-while-idle kind fires on time even in Doze. Each alarm fires once, so repeating
     * needs another schedule call. For example, a daily check set at elapsedRealtime 5,000 ms
     * fires at 86,405,000 ms.
     */
    private void setAlarm(int command, long delay) {
        PendingIntent pi = getPendingIntent(command, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d(TAG, "set alarm for command " + command + " in " + delay + " ms");
        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pi);
    }

    /** The command is also the request code, so each command has its own alarm. */
    private PendingIntent getPendingIntent(int command, int flags) {
        // Intent extras do not count when PendingIntents are matched, so only the request code
        // keeps the commands apart.
        Intent intent = new Intent(mContext, mService.getClass()).putExtra("COMMAND", command);
        return PendingIntent.getService(mContext, command, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
