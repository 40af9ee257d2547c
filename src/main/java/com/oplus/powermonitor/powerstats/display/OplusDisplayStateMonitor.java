/*
 * Measures how long the default display and display 1 spend in the on, off, doze and doze-suspend
 * states, using one StateTimerImpl per state. DisplayManager change callbacks run on a Handler
 * built from the supplied Looper and feed dealingScreenStateChangedLocked under mLock. That method
 * picks a handler from the old and new state, then updateSummary copies the timer totals into a
 * DisplayStateMetrics and saves it as a Base64 parcel in shared preferences. startMonitor must run
 * before any transition is recorded, because it resets the counters and registers the listener;
 * stopMonitor unregisters and clears the cache. Separately, AOD settings are read once, a second
 * after construction, then stored locally and handed to StandbyKeyDataUploader.
 */
package com.oplus.powermonitor.powerstats.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.oplus.powermonitor.powerstats.PowerStatsService;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.core.StateTimerImpl;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the Monitor lifecycle: startMonitor and stopMonitor control collection, update and
 * getData copy out metrics, and syncToLocal and readFromLocal persist state across restarts.
 */
public class OplusDisplayStateMonitor extends Monitor {
    public static final String TAG = "OplusDisplayStateMonitor";

    /**
     * Shared-preference key that syncToLocal writes, readFromLocal reads and reset removes; the
     * value is the Base64 of the marshalled parcel.
     */
    public static final String KEY_CACHE_DATA = "OplusDisplayStateMonitor_cache_data";

    /**
     * Display id whose state changes go through the same state machine as the default display, so
     * both displays share one mScreenState and one set of timers.
     */
    private static final int SUB_SCREEN_DISPLAY = 1;
    /**
     * Cap on the history list. When the list already holds 3 entries it is cleared before the next
     * add, so a fourth session leaves only that one entry rather than a sliding window.
     */
    private static final long HISTORY_SIZE = 3;


    private PowerStatsService mService;


    public class DisplayOnTimer extends StateTimerImpl {
        public DisplayOnTimer(String tag) {
            super(tag);
        }
    }
    /**
     * The constructor replaces this initial instance, and readFromParcel replaces it again when
     * cached data is restored; the same holds for the other three timer fields.
     */
    private StateTimerImpl mDisplayOnTimer = new StateTimerImpl("display_on");
    public class DisplayOffTimer extends StateTimerImpl {
        public DisplayOffTimer(String tag) {
            super(tag);
        }
    }
    private StateTimerImpl mDisplayOffTimer = new StateTimerImpl("display_off");
    public class DisplayDozeSuspendTimer extends StateTimerImpl {
        public DisplayDozeSuspendTimer(String tag) {
            super(tag);
        }
    }
    private StateTimerImpl mDisplayDozeSuspendTimer = new StateTimerImpl("display_dozesuspend");
    public class DisplayDozeTimer extends StateTimerImpl {
        public DisplayDozeTimer(String tag) {
            super(tag);
        }
    }
    private StateTimerImpl mDisplayDozeTimer = new StateTimerImpl("display_doze");


    /**
     * The same string is used as the Settings.Secure name when reading and as the
     * shared-preference key when storing; the other AOD key constants follow this pattern.
     */
    public  static final String AOD_SWITCH_ENABLE = "Setting_AodSwitchEnable";
    /**
     * The AOD fields hold the values last read by updateAodSetting. A value of 0 also results when
     * the setting is absent, because every read passes 0 as the default.
     */
    private int mAodState = 0;
    private int mAodDisplayModeAllDay = 0;
    private int mAodDisplayModePowerSave = 0;
    private int mAodDisplayModeUserSetTime = 0;
    private int mAodCurvedDisplayOn = 0;
    private int mAodCurvedDisplayOn2 = 0;
    public static final String AOD_ENABLE_CURVED_DISPLAY = "oplus_aod_curved_display_notification_switch";
    public static final String AOD_ENABLE_CURVED_DISPLAY2 = "oplus_customize_aod_curved_display_notification_switch";
    public static final String AOD_DISPLAY_MODE_ALL_DAY  = "Setting_AodEnableImmediate";
    public static final String AOD_DISPLAY_MODE_USER_SETTIME  = "Setting_AodUserSetTime";
    public static final String AOD_DISPLAY_MODE_POWER_SAVE = "Setting_AodUserEnergySavingSet";
    private int mAodDurationSetted = 0;
    public static final String AOD_SETTIME_BEGIN_HOUR = "Setting_AodSetTimeBeginHour";
    public static final String AOD_SETTIME_BEGIN_MIN = "Setting_AodSetTimeBeginMin";
    public static final String AOD_SETTIME_END_HOUR = "Setting_AodSetTimeEndHour";
    public static final String AOD_SETTIME_END_MIN = "Setting_AodSetTimeEndMin";
    /**
     * A value of -1 means the begin and end times were never read. They are only filled in when
     * both the AOD switch and the user-set duration read as 1.
     */
    private int mAodBeginHour = -1;
    private int mAodBeginMin = -1;
    private int mAodEndHour = -1;
    private int mAodEndMin = -1;

    /**
     * Timestamps in elapsedRealtime milliseconds for the latest entry into each state. A value of
     * 0 means no entry since the last reset, and the handlers test for a value greater than 0
     * before using one.
     */
    private long mDisplayDozeElapTime;
    private long mDisplayDozeSuspendElapTime;
    private long mDisplayOffElapTime;
    private long mDisplayOnElapTime;
    /**
     * Threshold in milliseconds, set to 10 s in the constructor. A doze-to-suspend delta above it
     * marks the session abnormal.
     */
    private long mDisplayDozeUpdateWarnTime;
    private boolean mDisplayDozeUpdateAbnormal;
    /**
     * Sum of the doze and doze-suspend timer totals, recomputed on every doze-related transition
     * and on screen on.
     */
    private long mDisplayDozeAndSuspendTotalTime;
    /**
     * Share of the current screen-off session spent in doze or doze-suspend, as a fraction of its
     * elapsed time.
     */
    private double mDisplayDozeUpdateRatio;
    /**
     * Time from the last doze entry to the following suspend entry; the suspend-update delta below
     * holds the reverse direction.
     */
    private long mDisplayDozeUpdateTimeDelta;
    private long mDisplayDozeSuspendUpdateTimeDelta;
    private long mDisplayDozeCounts;
    private long mDisplayDozeSuspendCounts;
    /**
     * Gate for dealingScreenStateChangedLocked. Transitions arriving while this is false are
     * dropped and mScreenState is not updated.
     */
    private boolean mIsMonitoring;
    /**
     * Current and previous Display.STATE_* values. mLatScreenState selects the branch in the
     * transition logic.
     */
    private int mScreenState;
    private int mLatScreenState;
    private Object mLock;
    private DisplayStateMetrics mDisplayStateMetrics;
    private Context mContext;
    private Handler mHandler;
    private DisplayManager mDisplayService;
    /**
     * Prevents registering the listener twice and unregistering it when it was never registered.
     */
    private Boolean mRegisterListener;
    /**
     * Untyped list of DisplayDozeHistory entries, one per screen-off session longer than one
     * minute.
     */
    private ArrayList mDisplayDozeHistorySet;

    private static final long ONE_MINU_MILLS  = 60 * 1000;
    private static final long ONE_HOUR_MILLS  = 60 * 60 * 1000;
    private static final long ONE_SECOND = 600;
    /**
     * Multiplying by 1.0 before dividing forces floating-point division of the long totals.
     */
    private static final double ONE_POINT_FLOAT = 1.0;
    private static final double ZERO_POINT_ZERO_FLOAT = 0.0;

    /**
     * Snapshot of one finished screen-off session: when it ended, its doze plus suspend time, and
     * its ratio.
     */
    public class DisplayDozeHistory {
        long mEventTime;
        long mDisplayDozeAndSuspendTotalTime;
        double mDisplayDozeUpdateRatio;

        public DisplayDozeHistory(long dozetime, double ratio){
            // The timestamp is taken at construction, which handleScreenOn does at the moment the
            // screen turns on.
            mEventTime = SystemClock.elapsedRealtime();
            mDisplayDozeAndSuspendTotalTime = dozetime;
            mDisplayDozeUpdateRatio = ratio;
        }

        @Override
        public String toString() {
            String msg = "";
            msg += "[eventTime:" + mEventTime + " dozeTime:" + mDisplayDozeAndSuspendTotalTime + " ratio:" + mDisplayDozeUpdateRatio + "]";
            return msg;
        }
    };

    /**
     * Starts in the not-monitoring state. The listener is not registered until startMonitor runs,
     * so no transitions are counted before then.
     */
    public OplusDisplayStateMonitor(PowerStatsService service, Context context, Looper looper) {
        mDisplayDozeUpdateWarnTime = 10 * 1000;
        mDisplayDozeUpdateAbnormal = false;
        mDisplayOnTimer = new StateTimerImpl("display_on");
        mDisplayOffTimer = new StateTimerImpl("display_off");
        mDisplayDozeSuspendTimer = new StateTimerImpl("display_dozesuspend");
        mDisplayDozeTimer = new StateTimerImpl("display_doze");
        mAodState = 0;
        mAodDisplayModeAllDay = 0;
        mAodDisplayModePowerSave = 0;
        mAodDisplayModeUserSetTime = 0;
        mAodCurvedDisplayOn = 0;
        mAodCurvedDisplayOn2 = 0;
        mAodDurationSetted = 0;
        mAodBeginHour = -1;
        mAodBeginMin = -1;
        mAodEndHour = -1;
        mAodEndMin = -1;
        mIsMonitoring = false;
        mScreenState = 0;
        mLatScreenState = 0;
        mLock = new Object();
        mRegisterListener = false;
        mDisplayDozeHistorySet = new ArrayList();

        mService = service;
        mContext = context;
        mHandler = new Handler(looper);
        // This may return null; registerDisplayListener and unRegisterDisplayListener check for
        // that before use.
        mDisplayService = mContext.getSystemService(DisplayManager.class);
        mIsMonitoring = false;
        // The AOD read is deferred by 1000 ms on the handler's looper, so it runs after the
        // constructor returns and on that thread.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                updateAodSetting();
            }
        }, 1000);
    }

    /**
     * Callers must hold mLock. A repeated state is ignored. The branches are tested in order and
     * the first match wins: for example, DOZE_SUSPEND to DOZE goes to handleScreenEnterDoze, while
     * ON to DOZE_SUSPEND fails the second test and lands in handleOutOfAodPowerSaveMode. A state
     * with no matching branch, such as UNKNOWN, changes no timer but still reaches updateSummary.
     */
    private void dealingScreenStateChangedLocked(int state) {

        if (mIsMonitoring == false) {
            return;
        }

        if (state != mScreenState) {
            mLatScreenState = mScreenState;
            mScreenState = state;

            Log.d(TAG, "screenState: " + getScreenStateString(mScreenState) + "  last screenState: " + getScreenStateString(mLatScreenState));

            if ((mScreenState == Display.STATE_DOZE) && ( (mLatScreenState == Display.STATE_DOZE_SUSPEND) || (mLatScreenState == Display.STATE_OFF) )) {
                //doze normal updating
                handleScreenEnterDoze();

            } else if ((mScreenState == Display.STATE_DOZE_SUSPEND) && ( (mLatScreenState == Display.STATE_DOZE) || (mLatScreenState == Display.STATE_OFF))) {
                //doze suspend updateing
                handleScreenEnterDozeSuspend();

            } else if (mScreenState == Display.STATE_OFF) {
                // trunning off
                handleScreenEnterOff();

            }else if (mScreenState == Display.STATE_DOZE_SUSPEND) {
                // for out of aod power save mode
                handleOutOfAodPowerSaveMode(mScreenState);

            }else if ( (mScreenState == Display.STATE_DOZE) && (mLatScreenState == Display.STATE_OFF) ) {
                // for out of aod power save mode
                handleOutOfAodPowerSaveMode(mScreenState);

            }else if ( (mScreenState == Display.STATE_DOZE) && (mLatScreenState == Display.STATE_ON) ) {
                //for normal wakup
                handleScreenOnForNormalWakup();

            }else if (mScreenState == Display.STATE_ON) {
                //for screen on
                handleScreenOn();

            }

            // Every accepted transition refreshes the metrics and writes them to shared
            // preferences, so the cache always reflects the last change.
            updateSummary(true);

        }
    }

    /**
     * Values outside the four handled states, and STATE_UNKNOWN itself, yield "STATE_UNKNOWN".
     */
    private String getScreenStateString(int state) {
        String screenStateInfo = "STATE_UNKNOWN";
        switch (state)
        {
            case Display.STATE_OFF:
                screenStateInfo = "STATE_OFF";
                break;

            case Display.STATE_ON:
                screenStateInfo = "STATE_ON";
                break;

            case Display.STATE_DOZE:
                screenStateInfo = "STATE_DOZE";
                break;

            case Display.STATE_DOZE_SUSPEND:
                screenStateInfo = "STATE_DOZE_SUSPEND";
                break;

            case Display.STATE_UNKNOWN:
                screenStateInfo = "STATE_UNKNOWN";
                break;

        }

        return screenStateInfo;
    }

    /**
     * Starts the new state's timer and stamps its entry time. Unlike the other handlers it updates
     * no counter, delta or ratio, and it stops no other timer.
     */
    private void handleOutOfAodPowerSaveMode(int newState) {
        if ( (newState == Display.STATE_DOZE_SUSPEND) ) {
            mDisplayDozeSuspendElapTime = SystemClock.elapsedRealtime();
            mDisplayDozeSuspendTimer.start();
        }

        if ( (newState == Display.STATE_DOZE) ) {
            mDisplayDozeElapTime = SystemClock.elapsedRealtime();
            mDisplayDozeTimer.start();
        }
    }

    /**
     * Records a doze entry and computes the ratio as doze plus suspend time over the time since
     * screen off. Example: off at 100000 ms, now 160000 ms, totals 30000 ms gives 0.5. If
     * mDisplayOffElapTime is 0, the denominator becomes the whole elapsedRealtime.
     */
    private void handleScreenEnterDoze() {
        mDisplayDozeCounts++;
        mDisplayDozeElapTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "DisplayDozeTime:" + mDisplayDozeElapTime);
        Log.d(TAG, "Last DisplayDozeSuspendTime:" + mDisplayDozeSuspendElapTime);

        // The suspend-to-doze delta is updated only when a suspend entry exists and precedes this
        // doze entry; otherwise the previous delta is kept.
        if ( (mDisplayDozeSuspendElapTime < mDisplayDozeElapTime) && (mDisplayDozeSuspendElapTime > 0)) {
            mDisplayDozeSuspendUpdateTimeDelta = mDisplayDozeElapTime - mDisplayDozeSuspendElapTime;
        }

        // The doze timer becomes the running one and the other three are stopped, so only one
        // state accumulates time.
        mDisplayDozeTimer.start();
        mDisplayDozeSuspendTimer.stop();

        mDisplayOnTimer.stop();
        mDisplayOffTimer.stop();

        // The totals are read just after the suspend timer stops, so its interval up to now is
        // included.
        mDisplayDozeAndSuspendTotalTime = mDisplayDozeTimer.getTotalTime() + mDisplayDozeSuspendTimer.getTotalTime();
        mDisplayDozeUpdateRatio = ONE_POINT_FLOAT * mDisplayDozeAndSuspendTotalTime / (SystemClock.elapsedRealtime() - mDisplayOffElapTime);
        Log.d(TAG, "Display doze suspend time delta: " + mDisplayDozeSuspendUpdateTimeDelta + " / " + mDisplayDozeAndSuspendTotalTime + " ratio:" + mDisplayDozeUpdateRatio);

    }

    /**
     * Records a suspend entry. The delta is the time spent in doze before suspending; for example,
     * doze at 50000 ms and suspend at 62000 ms gives 12000 ms, which is over 10000 ms and sets the
     * abnormal flag.
     */
    private void handleScreenEnterDozeSuspend() {
        mDisplayDozeSuspendCounts++;
        mDisplayDozeSuspendElapTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "DisplayDozeTime:" + mDisplayDozeElapTime);
        Log.d(TAG, "DisplayDozeSuspendTime:" + mDisplayDozeSuspendElapTime);

        if ((mDisplayDozeSuspendElapTime > mDisplayDozeElapTime) && (mDisplayDozeElapTime > 0)) {
            mDisplayDozeUpdateTimeDelta = mDisplayDozeSuspendElapTime - mDisplayDozeElapTime;
        }

        mDisplayDozeSuspendTimer.start();
        mDisplayDozeTimer.stop();

        mDisplayOnTimer.stop();
        mDisplayOffTimer.stop();

        //check
        if (mDisplayDozeUpdateTimeDelta > mDisplayDozeUpdateWarnTime) {
            Log.d(TAG, "Display doze update time too long");
            mDisplayDozeUpdateAbnormal = true;
        }

        mDisplayDozeAndSuspendTotalTime = mDisplayDozeTimer.getTotalTime() + mDisplayDozeSuspendTimer.getTotalTime();
        mDisplayDozeUpdateRatio = ONE_POINT_FLOAT * mDisplayDozeAndSuspendTotalTime / (SystemClock.elapsedRealtime() - mDisplayOffElapTime);
        Log.d(TAG, "Display doze suspend time delta: " + mDisplayDozeUpdateTimeDelta + " / " + mDisplayDozeAndSuspendTotalTime + " ratio:" + mDisplayDozeUpdateRatio);
    }

    /**
     * Coming from ON, this begins a new screen-off session: it stamps the off time and zeroes the
     * doze statistics and the doze timers. Coming from doze or suspend, it only stops those
     * timers. The off timer keeps accumulating across sessions in both cases.
     */
    private void handleScreenEnterOff() {
        mDisplayOffTimer.start();
        mDisplayOnTimer.stop();

        //reset
        if (mLatScreenState == Display.STATE_ON) {
            Log.d(TAG, "start stats due to screen off");
            mDisplayOffElapTime = SystemClock.elapsedRealtime();
            mDisplayDozeElapTime = 0;
            mDisplayDozeSuspendElapTime = 0;
            mDisplayOnElapTime = 0;
            mDisplayDozeAndSuspendTotalTime = 0;
            mDisplayDozeUpdateRatio = ZERO_POINT_ZERO_FLOAT;
            mDisplayDozeCounts = 0;
            mDisplayDozeSuspendCounts = 0;
            mDisplayDozeUpdateAbnormal = false;

            mDisplayDozeTimer.reset();
            mDisplayDozeSuspendTimer.reset();

        } else {
            Log.d(TAG, "screen state off for power save");
            mDisplayDozeTimer.stop();
            mDisplayDozeSuspendTimer.stop();

        }
    }

    /**
     * Closes a screen-off session. A ratio and a history entry are produced only when an off time
     * exists and the session lasted more than one minute. Example: off at 1000000 ms, on at
     * 1180000 ms, doze total 90000 ms gives ratio 0.5.
     */
    private void handleScreenOn() {
        mDisplayOnElapTime = SystemClock.elapsedRealtime();

        mDisplayOnTimer.start();
        mDisplayDozeSuspendTimer.stop();
        mDisplayDozeTimer.stop();
        mDisplayOffTimer.stop();

        mDisplayDozeAndSuspendTotalTime = mDisplayDozeSuspendTimer.getTotalTime() + mDisplayDozeTimer.getTotalTime();
        long delta = mDisplayOnElapTime - mDisplayOffElapTime;

        if (mDisplayOffElapTime > 0 && delta > ONE_MINU_MILLS) {
            mDisplayDozeUpdateRatio = ONE_POINT_FLOAT * mDisplayDozeAndSuspendTotalTime / (mDisplayOnElapTime - mDisplayOffElapTime);

            DisplayDozeHistory object = new DisplayDozeHistory(mDisplayDozeAndSuspendTotalTime, mDisplayDozeUpdateRatio);
            if (mDisplayDozeHistorySet != null) {
                if (mDisplayDozeHistorySet.size() >= HISTORY_SIZE) {
                    // Clearing instead of removing the oldest entry means the list restarts from
                    // one entry each time it fills.
                    mDisplayDozeHistorySet.clear();
                }
                mDisplayDozeHistorySet.add(object);
            }
        } else {
            mDisplayDozeUpdateRatio = ZERO_POINT_ZERO_FLOAT;
        }

        Log.d(TAG,  "Display doze summary : " + mDisplayDozeAndSuspendTotalTime + " / " + (mDisplayOnElapTime - mDisplayOffElapTime) + " ratio:" + mDisplayDozeUpdateRatio);
        // Zeroing the off time means a later ON without a preceding ON-to-OFF transition yields
        // ratio 0.
        mDisplayOffElapTime = 0;
    }

    /**
     * Doze reached directly from ON. Only the doze timer and its timestamp are set and the on
     * timer is stopped, with no counter, delta or ratio update.
     */
    private void handleScreenOnForNormalWakup() {
        mDisplayDozeElapTime = SystemClock.elapsedRealtime();
        mDisplayDozeTimer.start();
        mDisplayOnTimer.stop();
    }

    /**
     * Must read in the same order that writeToParcel writes: a leading timestamp (discarded), the
     * metrics, then the doze, suspend, off and on timers. An exception is logged and leaves the
     * fields read before it replaced.
     */
    private void readFromParcel(Parcel in) {
        try {
            in.readLong();
            mDisplayStateMetrics = DisplayStateMetrics.CREATOR.createFromParcel(in);
            mDisplayDozeTimer = StateTimerImpl.CREATOR.createFromParcel(in);
            mDisplayDozeSuspendTimer  = StateTimerImpl.CREATOR.createFromParcel(in);
            mDisplayOffTimer  = StateTimerImpl.CREATOR.createFromParcel(in);
            mDisplayOnTimer  = StateTimerImpl.CREATOR.createFromParcel(in);

        } catch (Exception e) {
            Log.e(TAG, "readFromParcel failed, " + e.getMessage());
        }
    }

    /**
     * Registers at most once. It seeds mScreenState from the default display and starts the
     * matching timer, so time is measured from registration. mLatScreenState is left as it was.
     */
    private void registerDisplayListener() {

        if (mDisplayService != null && !mRegisterListener) {

            mDisplayService.registerDisplayListener(mDisplayListener, mHandler);

            Display display = mDisplayService.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                mScreenState = display.getState();
                startTimerAsState();
            }
            mRegisterListener = true;
        }

    }

    /**
     * Clears the counters and timestamps except mDisplayOffElapTime, resets all four timers, and
     * deletes the cached parcel so a later readFromLocal finds nothing.
     */
    private void reset() {
        mDisplayDozeElapTime = 0;
        mDisplayDozeSuspendElapTime = 0;
        mDisplayOnElapTime = 0;
        mDisplayDozeAndSuspendTotalTime = 0;
        mDisplayDozeUpdateRatio = ZERO_POINT_ZERO_FLOAT;
        mDisplayDozeCounts = 0;
        mDisplayDozeSuspendCounts = 0;
        mDisplayDozeUpdateAbnormal = false;

        mDisplayDozeTimer.reset();
        mDisplayDozeSuspendTimer.reset();
        mDisplayOffTimer.reset();
        mDisplayOnTimer.reset();

        SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
    }

    /**
     * For STATE_UNKNOWN or any unlisted value, no timer is started.
     */
    private void startTimerAsState() {
        Log.d(TAG, "startTimerAsState mScreenState " + mScreenState);

        StateTimerImpl timer = null;

        switch (mScreenState) {
            case Display.STATE_ON:
                timer = mDisplayOnTimer;
                break;

            case Display.STATE_OFF:
                timer = mDisplayOffTimer;
                break;

            case Display.STATE_DOZE:
                timer = mDisplayDozeTimer;
                break;

            case Display.STATE_DOZE_SUSPEND:
                timer = mDisplayDozeSuspendTimer;
                break;

            case Display.STATE_UNKNOWN:
                break;

        }

        if (timer != null) {
            timer.start();
        }
    }

    /**
     * Creates the metrics object on first use. The getters call update() on each timer first, so
     * time in the running state is included. With sync true the result is also persisted; the
     * nested lock in syncToLocal is re-entrant.
     */
    private void updateSummary(boolean sync) {
        synchronized (mLock) {
            if (mDisplayStateMetrics == null) {
                mDisplayStateMetrics = new DisplayStateMetrics();
            }

            mDisplayStateMetrics.totalDisplayOnTime = getDisplayOnTotalTime();
            mDisplayStateMetrics.totalDisplayOffTime = getDisplayOffTotalTime();
            mDisplayStateMetrics.totalDisplayDozeSuspendTime = getDisplayDozeSuspendTotalTime();
            mDisplayStateMetrics.totalDisplayDozeTime = getDisplayDozeTotalTime();

            if (sync) {
                syncToLocal();
            }
        }
    }

    /**
     * The leading elapsedRealtime stamp is only skipped on read. Any exception is logged and the
     * parcel keeps whatever was written before it.
     */
    private void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeLong(SystemClock.elapsedRealtime());
            mDisplayStateMetrics.writeToParcel(dest, flags);
            mDisplayDozeTimer.writeToParcel(dest, flags);
            mDisplayDozeSuspendTimer.writeToParcel(dest, flags);
            mDisplayOffTimer.writeToParcel(dest, flags);
            mDisplayOnTimer.writeToParcel(dest, flags);

        } catch (Exception e) {
            Log.e(TAG, "writeToParcel failed, " + e.getMessage());
        }
    }

    @Override
    public void dump() {
        synchronized (mLock) {
            if (mDisplayStateMetrics != null) {
                Log.d(TAG, mDisplayStateMetrics.toString());
            }

            Log.d(TAG, "TimerList:");
            Log.d(TAG, "" + mDisplayDozeTimer.toString());
            Log.d(TAG, "" + mDisplayDozeSuspendTimer.toString());
            Log.d(TAG, "" + mDisplayOffTimer.toString());
            Log.d(TAG, "" + mDisplayOnTimer.toString());
        }
    }

    /**
     * Timers are printed only when metrics exist; otherwise only the tag and a blank line appear.
     */
    @Override
    public void dump(PrintWriter printWriter) {
        synchronized (mLock) {
            printWriter.println(TAG);
            if (mDisplayStateMetrics != null) {
                printWriter.println(mDisplayStateMetrics.toString());
                printWriter.println("TimerList:");
                printWriter.println("" + mDisplayDozeTimer.toString());
                printWriter.println("" + mDisplayDozeSuspendTimer.toString());
                printWriter.println("" + mDisplayOffTimer.toString());
                printWriter.println("" + mDisplayOnTimer.toString());
            }
            printWriter.println();
        }
    }

    public int getAodBeginHour() {
        return mAodBeginHour;
    }

    public int getAodBeginMin() {
        return mAodBeginMin;
    }

    /**
     * A positive value for the first curved-display key wins; otherwise the second key's value is
     * returned. Example: 0 and 1 gives 1.
     */
    public int getAodCurvedDisplayOn() {
        int result = 0;
        if(mAodCurvedDisplayOn > 0) {
            result = mAodCurvedDisplayOn;
        } else {
            result = mAodCurvedDisplayOn2;
        }
        return result;
    }

    public int getAodDisplayModeAllDay() {
        return mAodDisplayModeAllDay;
    }

    public int getAodDisplayModePowerSave() {
        return mAodDisplayModePowerSave;
    }

    public int getAodDisplayModeUserSetTime() {
        return mAodDisplayModeUserSetTime;
    }

    public int getAodDurationSetted() {
        return mAodDurationSetted;
    }

    public int getAodEndHour() {
        return mAodEndHour;
    }

    public int getAodEndMin() {
        return mAodEndMin;
    }

    public int getAodState() {
        return mAodState;
    }

    /**
     * Returns a new copy filled through update, so callers never hold the internal metrics object.
     */
    @Override
    public DisplayStateMetrics getData() {
        synchronized (mLock) {
            DisplayStateMetrics metrics = new DisplayStateMetrics();
            update(metrics);
            return metrics;
        }
    }

    public long getDisplayDozeAndSuspendTotalTime() {
        synchronized (mLock) {
            return mDisplayDozeAndSuspendTotalTime;
        }
    }

    /**
     * Calling update() first folds the current running interval into the total; the other three
     * total getters do the same.
     */
    public long getDisplayDozeSuspendTotalTime() {
        mDisplayDozeSuspendTimer.update();
        return mDisplayDozeSuspendTimer.getTotalTime();
    }

    public long getDisplayDozeTotalTime() {
        mDisplayDozeTimer.update();
        return mDisplayDozeTimer.getTotalTime();
    }

    public double getDisplayDozeUpdateRatio() {
        synchronized (mLock) {
            return mDisplayDozeUpdateRatio;
        }
    }

    public long getDisplayOffTotalTime() {
        mDisplayOffTimer.update();
        return mDisplayOffTimer.getTotalTime();
    }

    public long getDisplayOnTotalTime() {
        mDisplayOnTimer.update();
        return mDisplayOnTimer.getTotalTime();
    }

    /**
     * Logs every entry, then returns the newest one, or null when the list is empty.
     */
    public DisplayDozeHistory getLastDisplayDozeHistory() {
        synchronized (mLock) {
            if (mDisplayDozeHistorySet != null) {
                Iterator list = mDisplayDozeHistorySet.iterator();
                while(list.hasNext()){
                    DisplayDozeHistory item = (DisplayDozeHistory) list.next();
                    Log.d(TAG, "list:" + item.toString());
                }

                int count = mDisplayDozeHistorySet.size();
                if (count > 0) {
                    return (DisplayDozeHistory) mDisplayDozeHistorySet.get(count -1);
                }
            }
        }

        return null;
    }

    @Override
    public String getName() {
        return "OplusDisplayStateMonitor";
    }

    public int getScreenState() {
        synchronized (mLock) {
            return mScreenState;
        }
    }

    public boolean isDisplayDozeUpdateAbnormal() {
        synchronized (mLock) {
            return mDisplayDozeUpdateAbnormal;
        }
    }

    @Override
    public boolean isMonitoring() {
        return mIsMonitoring;
    }

    /**
     * Restores the metrics and timers from the Base64 parcel saved by syncToLocal, then logs them.
     * With no saved data the current state is kept.
     */
    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String data = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (data != null) {
                Parcel p = ParcelUtils.unmarshall(Base64.decode(data, Base64.DEFAULT));
                readFromParcel(p);
                p.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }

            dump();
        }
    }

    /**
     * Resets all statistics and timers, then registers the listener. If the listener is already
     * registered, registration is skipped, so no timer is restarted after this reset.
     */
    @Override
    public void startMonitor() {
        synchronized (mLock) {
            mIsMonitoring = true;

            mDisplayOffElapTime = 0;
            mDisplayDozeElapTime = 0;
            mDisplayDozeSuspendElapTime = 0;
            mDisplayOnElapTime = 0;
            mDisplayDozeAndSuspendTotalTime = 0;
            mDisplayDozeUpdateRatio = ZERO_POINT_ZERO_FLOAT;
            mDisplayDozeCounts = 0;
            mDisplayDozeSuspendCounts = 0;
            mDisplayDozeUpdateAbnormal = false;

            mDisplayDozeTimer.reset();
            mDisplayDozeSuspendTimer.reset();
            mDisplayOffTimer.reset();
            mDisplayOnTimer.reset();

            registerDisplayListener();
        }
    }

    /**
     * Stops accepting transitions, unregisters and wipes both the in-memory statistics and the
     * persisted cache.
     */
    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            mIsMonitoring = false;

            unRegisterDisplayListener();

            reset();
        }
    }

    /**
     * Marshals the parcel under mLock, recycles it, and stores the bytes as Base64 text under
     * KEY_CACHE_DATA.
     */
    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel p = Parcel.obtain();
            p.setDataPosition(0);
            writeToParcel(p, 0);
            byte[] data = p.marshall();
            p.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(data,Base64.DEFAULT));
        }
    }

    public void unRegisterDisplayListener() {
        if (mDisplayService != null && mRegisterListener) {
            mDisplayService.unregisterDisplayListener(mDisplayListener);
            mRegisterListener = false;
        }
    }

    /**
     * The argument is cast without a check, so a Metrics of another type throws
     * ClassCastException.
     */
    @Override
    public void update(Metrics out) {
        update((DisplayStateMetrics) out);
    }

    /**
     * Refreshes the totals without persisting them and copies them into the caller's object
     * through setTo. A null argument is only logged.
     */
    public void update(DisplayStateMetrics display) {
        if (display != null) {
            synchronized (mLock) {
                updateSummary(false);

                display.setTo(mDisplayStateMetrics);
            }

            Log.d(TAG,  "update metrics \n" + display.toString());
        } else {
            Log.d(TAG,  "metrics is null");
        }
    }

    /**
     * Reads the AOD switches and modes with a default of 0. The begin time is overwritten only
     * when the stored one is earlier than or equal to the setting; starting from -1, any
     * non-negative hour is copied. For example, a stored 22:00 is kept if the setting changes to
     * 21:30. End times are copied on each read.
     */
    public void updateAodSetting() {
        Log.d(TAG, "updateAodSetting");
        mAodState = Settings.Secure.getInt(mContext.getContentResolver(), AOD_SWITCH_ENABLE, 0);
        mAodCurvedDisplayOn = Settings.Global.getInt(mContext.getContentResolver(), AOD_ENABLE_CURVED_DISPLAY, 0);
        mAodCurvedDisplayOn2 = Settings.Global.getInt(mContext.getContentResolver(), AOD_ENABLE_CURVED_DISPLAY2, 0);
        mAodDurationSetted = Settings.Secure.getInt(mContext.getContentResolver(), AOD_DISPLAY_MODE_USER_SETTIME, 0);
        // The user-set-time mode and the duration flag hold the same setting value.
        mAodDisplayModeUserSetTime = mAodDurationSetted;
        mAodDisplayModeAllDay = Settings.Secure.getInt(mContext.getContentResolver(), AOD_DISPLAY_MODE_ALL_DAY, 0);
        mAodDisplayModePowerSave = Settings.Secure.getInt(mContext.getContentResolver(), AOD_DISPLAY_MODE_POWER_SAVE, 0);

        if ((mAodState == 1) && (mAodDurationSetted == 1) ) {
            //get setted time when aod on and set duration
            if (mAodBeginHour < Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_BEGIN_HOUR, 0 , UserHandle.USER_CURRENT) ||
                ((mAodBeginHour == Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_BEGIN_HOUR, 0 , UserHandle.USER_CURRENT) &&
                (mAodBeginMin <= Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_BEGIN_MIN, 0 , UserHandle.USER_CURRENT))))) {

                Log.d(TAG, "AOD is off when screen off");

                mAodBeginHour = Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_BEGIN_HOUR, 0 , UserHandle.USER_CURRENT);
                Log.d(TAG, "mAodBeginHour is:" + mAodBeginHour);
                mAodBeginMin = Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_BEGIN_MIN, 0 , UserHandle.USER_CURRENT);
                Log.d(TAG, "mAodBeginmin is:" + mAodBeginMin);
            }
            mAodEndHour = Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_END_HOUR, 0 , UserHandle.USER_CURRENT);
            mAodEndMin = Settings.Secure.getIntForUser(mContext.getContentResolver(), AOD_SETTIME_END_MIN, 0 , UserHandle.USER_CURRENT);

        }

        Log.d(TAG, "AodState is " + mAodState +
                "  AodCurvedDisplayOn is " + mAodCurvedDisplayOn +
                " AodDurationSetted is " + mAodDurationSetted +
                " AodBegin: " + mAodBeginHour + "h " + mAodBeginMin + " min," +
                 "mAodEnd: " + mAodEndHour + " h " + mAodEndMin + " min");

        SharedPrefHelper.putInt(mContext, AOD_SWITCH_ENABLE, mAodState);
        SharedPrefHelper.putInt(mContext, AOD_ENABLE_CURVED_DISPLAY, mAodCurvedDisplayOn);
        SharedPrefHelper.putInt(mContext, AOD_ENABLE_CURVED_DISPLAY2, mAodCurvedDisplayOn2);
        SharedPrefHelper.putInt(mContext, AOD_DISPLAY_MODE_USER_SETTIME, mAodDurationSetted);
        SharedPrefHelper.putInt(mContext, AOD_DISPLAY_MODE_ALL_DAY, mAodDisplayModeAllDay);
        SharedPrefHelper.putInt(mContext, AOD_DISPLAY_MODE_POWER_SAVE, mAodDisplayModePowerSave);

        // Uploads the curved-display value through getAodCurvedDisplayOn, so it follows the same
        // first-key-wins rule.
        StandbyKeyDataUploader.getInstance().put("AodState",mAodState);
        StandbyKeyDataUploader.getInstance().put("AodDisplayModeUserSetTime",mAodDisplayModeUserSetTime);
        StandbyKeyDataUploader.getInstance().put("AodDisplayModePowerSave",mAodDisplayModePowerSave);
        StandbyKeyDataUploader.getInstance().put("AodDisplayModeAllDay",mAodDisplayModeAllDay);
        StandbyKeyDataUploader.getInstance().put("AodCurvedDisplayOn",getAodCurvedDisplayOn());
        StandbyKeyDataUploader.getInstance().put("AodDurationSetted",mAodDurationSetted);
        StandbyKeyDataUploader.getInstance().put("AodBeginHour",mAodBeginHour);
        StandbyKeyDataUploader.getInstance().put("AodBeginMin",mAodBeginMin);
        StandbyKeyDataUploader.getInstance().put("AodEndHour",mAodEndHour);
        StandbyKeyDataUploader.getInstance().put("AodEndMin",mAodEndMin);

    }

    /**
     * Only change events are handled; callbacks arrive on mHandler and take mLock before updating
     * state.
     */
    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(TAG, "onDisplayChanged:" + displayId);
            // Both displays feed the same state machine, so alternating states between display 0
            // and display 1 each count as a transition.
            if (displayId == Display.DEFAULT_DISPLAY || displayId == SUB_SCREEN_DISPLAY) {
                Display display = mDisplayService.getDisplay(displayId);
                if (display != null) {
                    int state = display.getState();
                    synchronized (mLock) {
                        dealingScreenStateChangedLocked(state);
                    }
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }
    };
}
