/*
 * Tracks battery behaviour while monitoring is on, using battery broadcasts received by an inner
 * receiver. Status, reverse-wireless and OTG extras start and stop five state timers, and each
 * drop in battery level is logged in a map keyed by wall-clock time. After a change, the timers
 * and that map are written as a Base64 parcel into shared preferences on the handler thread, and
 * readFromLocal reads them back. update copies the timers' totals, a fresh battery snapshot and
 * the drop history into a BatteryInfoMetrics. All mutable state is guarded by mLock, which the
 * receiver, the handler tasks and external callers share.
 */
package com.oplus.powermonitor.powerstats.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.PowerStatsService;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.core.StateTimerImpl;
import com.oplus.powermonitor.powerstats.utils.DateTimeUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class BatteryStatusMonitor extends Monitor {

    public static final String TAG = "BatteryStatusMonitor";

    public static final String KEY_CACHE_DATA = TAG + "_cache_data";


    private Context mContext;
    private PowerStatsService mService;

    private BatteryLevelInfo mCurrentBatteryLevelInfo;
    private BatteryLevelInfo mPreBatteryLevelInfo;

    private long mCurBatteryLevel;
    private long mPreBatteryLevel;

    private StateTimerImpl mBatteryChargingTimer;
    private StateTimerImpl mBatteryFullTimer;
    private StateTimerImpl mBatteryDisChargingTimer;
    private StateTimerImpl mWirelessReverseChargingTimer;
    private StateTimerImpl mOtgDeviceOnlineTimer;

    private Handler mHandler;

    /**
     * Holds one entry per recorded level drop, keyed by System.currentTimeMillis() at record time,
     * plus the baseline entry that startMonitor adds; all access goes through mLock.
     */
    private Map mScreenOffBatteryLevelStepInfos = new ArrayMap<Long, BatteryLevelInfo>();

    private BatteryStatusRecever mBatteryStatusRecever;

    /**
     * -1 means no status seen yet, so the next ACTION_BATTERY_CHANGED always counts as a change
     * and starts one of the status timers.
     */
    private int mBatteryStatus = -1;
    private int mLastBatteryStatus = -1;

    public int mWirelessDeviated;
    public int mLastWirelessDeviated;
    public int mWirelessReserve;
    public int mLastWirelessReserve;
    public int mOtgOnline = 0;
    public int mLastOtgOnline = 0;

    private Object mLock = new Object();

    private boolean mIsMonitoring;

    public BatteryStatusMonitor(PowerStatsService service, Context context, Handler handler) {
        mContext = context;
        mService = service;
        mHandler = handler;

        mCurrentBatteryLevelInfo = new BatteryLevelInfo();
        mPreBatteryLevelInfo = new BatteryLevelInfo();

        mBatteryChargingTimer = new StateTimerImpl("BatteryChargingTimer");
        mBatteryFullTimer = new StateTimerImpl("BatteryFullTimer");
        mBatteryDisChargingTimer = new StateTimerImpl("BatteryDisChargingTimer");
        mWirelessReverseChargingTimer = new StateTimerImpl("WirelessReverseChargingTimer");
        mOtgDeviceOnlineTimer = new StateTimerImpl("OtgDeviceOnlineTimer");

        // The constructor builds the receiver last; its constructor calls the outer init(), which
        // seeds the level counters from the current battery level.
        BatteryHidlUtils.isAvailable();

        mBatteryStatusRecever = new BatteryStatusRecever();

    }

    private void addScreenOffBatteryLevelStepInfos(BatteryLevelInfo batteryLevelInfo) {
        synchronized (mLock) {
            // Java locks are re-entrant, so callers that already hold mLock (startMonitor, the
            // level handler) can call this without deadlock.
            mScreenOffBatteryLevelStepInfos.put(System.currentTimeMillis(), batteryLevelInfo);
        }
    }

    /**
     * Runs for each ACTION_BATTERY_LEVEL_CHANGED and records a step only when the level goes down.
     * Example: cur=80 and an event with level 79 gives pre=80, cur=79, so a drop is recorded; a
     * later event with level 80 gives pre=79, cur=80 and records nothing.
     */
    private void dealingBatteryLevelChangedEvent(Intent intent) {
        synchronized (mLock) {
            mPreBatteryLevelInfo.setTo(mCurrentBatteryLevelInfo);
            // A new instance is made instead of updating in place, because the previous one may
            // already be stored in the step map and must keep its values.
            mCurrentBatteryLevelInfo = new BatteryLevelInfo();
            mCurrentBatteryLevelInfo.update(intent);

            Log.d(TAG, "pre batteryLevelInfo:" + mPreBatteryLevelInfo.toString());
            Log.d(TAG, "cur batteryLevelInfo:" + mCurrentBatteryLevelInfo.toString());

            int level = mCurrentBatteryLevelInfo.level;
            // A negative level from init() is treated as unknown: the first event seeds both
            // counters, so it can never count as a drop.
            if (mCurBatteryLevel < 0) {
                mPreBatteryLevel = mCurBatteryLevel = level;
            }

            boolean levelChanged = mCurBatteryLevel != level;
            if (levelChanged) {
                mPreBatteryLevel = mCurBatteryLevel;
                mCurBatteryLevel = level;
            }

            if (levelChanged && mPreBatteryLevel > mCurBatteryLevel) { // battery level dropped
                addScreenOffBatteryLevelStepInfos(mCurrentBatteryLevelInfo);

                // Passes the new level info to the handler with message code 6; the Bundle carries
                // the same object that was stored in the map.
                Message message = mHandler.obtainMessage(6);
                Bundle bundle = new Bundle();
                bundle.putParcelable("BatteryLevelInfo", mCurrentBatteryLevelInfo);
                message.setData(bundle);
                mHandler.sendMessage(message);

                dump();

                // The write to disk is posted rather than run here, so it happens on the handler
                // thread after this lock is released; syncToLocal takes mLock itself.
                mHandler.postDelayed(new SyncToDiskTask(), 0);
            }

        }

    }

    private void init() {
        synchronized (mLock) {
            mCurBatteryLevel = BatteryInfoCollector.getBatteryLevel(mContext);
            mPreBatteryLevel = mCurBatteryLevel;
        }
    }

    /**
     * Must read fields in exactly the order that writeToParcel wrote them: a long, the five timers
     * in the same order, a count, then timestamp and info pairs.
     */
    private void readFromParcel(Parcel parcel) {
        try {
            long lastMonoTime = parcel.readLong();

            mBatteryChargingTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);
            mBatteryFullTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);
            mBatteryDisChargingTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);
            mWirelessReverseChargingTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);
            mOtgDeviceOnlineTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);

            int size = parcel.readInt();

            if (size > 0) {
                BatteryLevelInfo batteryLevelInfo = new BatteryLevelInfo();
                for (int i = 0; i < size; i++) {
                    long timeStamp = parcel.readLong();
                    batteryLevelInfo = BatteryLevelInfo.CREATOR.createFromParcel(parcel);
                    // Existing entries win on equal timestamps, so restoring into a map that
                    // already holds data keeps the newer in-memory values.
                    if (!mScreenOffBatteryLevelStepInfos.containsKey(timeStamp)) {
                        mScreenOffBatteryLevelStepInfos.put(timeStamp, batteryLevelInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeToParcel(Parcel parcel, int flags) {
        try {
            // The first long is elapsedRealtime at save time; readFromParcel reads it back first
            // to keep the stream aligned.
            parcel.writeLong(SystemClock.elapsedRealtime());
            mBatteryChargingTimer.writeToParcel(parcel, flags);
            mBatteryFullTimer.writeToParcel(parcel, flags);
            mBatteryDisChargingTimer.writeToParcel(parcel, flags);
            mWirelessReverseChargingTimer.writeToParcel(parcel, flags);
            mOtgDeviceOnlineTimer.writeToParcel(parcel, flags);

            if (mScreenOffBatteryLevelStepInfos != null) {
                Set<Map.Entry<Long, BatteryLevelInfo>> entries = mScreenOffBatteryLevelStepInfos.entrySet();
                parcel.writeInt(entries.size());
                for (Map.Entry<Long, BatteryLevelInfo> entry : entries) {
                    parcel.writeLong(entry.getKey());
                    BatteryLevelInfo batteryLevelInfo = entry.getValue();
                    batteryLevelInfo.writeToParcel(parcel, flags);
                }
            } else {
                parcel.writeInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearScreenOffBatteryLevelStepInfos() {
        synchronized (mLock) {
            mScreenOffBatteryLevelStepInfos.clear();

            // Resetting both statuses to -1 means the next status broadcast restarts a timer even
            // if the status did not change.
            mBatteryStatus = -1;
            mLastBatteryStatus = -1;
        }
    }

    @Override
    public void dump() {
        synchronized (mLock) {
            Set<Map.Entry<Long, BatteryLevelInfo>> entries = mScreenOffBatteryLevelStepInfos.entrySet();
            for (Map.Entry<Long, BatteryLevelInfo> entry : entries) {
                BatteryLevelInfo batteryLevelInfo = entry.getValue();
                Log.d(TAG, DateTimeUtils.formatLocalDateTime(entry.getKey()) + " " + batteryLevelInfo.toString());
            }
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        synchronized (mLock) {
            pw.println(TAG);
            Set<Map.Entry<Long, BatteryLevelInfo>> entries = mScreenOffBatteryLevelStepInfos.entrySet();
            for (Map.Entry<Long, BatteryLevelInfo> entry : entries) {
                BatteryLevelInfo batteryLevelInfo = entry.getValue();
                // The raw millisecond key is printed directly before the info string, with no
                // separator.
                pw.println(entry.getKey() + batteryLevelInfo.toString());
            }
            pw.println();
        }
    }

    @Override
    public BatteryInfoMetrics getData() {
        return null;
    }

    public long getBatteryChargingTotalTime()  {
        return mBatteryChargingTimer.update();
    }

    public long getBatteryDisChargingTotalTime()  {
        return mBatteryDisChargingTimer.update();
    }

    public double getLastBatteryLevelCurrent() {
        synchronized (mLock) {
            // Works from the two most recent level snapshots; the policy flag decides which data
            // source BatteryInfoCollector uses.
            return BatteryInfoCollector.getBatteryLevelCurrent(mPreBatteryLevelInfo, mCurrentBatteryLevelInfo, PolicyManager.getInstance().isUseOplusBatteryData());
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    public boolean hasDrain() {
        synchronized (mLock) {
            // startMonitor adds one baseline entry, so a size above one means at least one drop
            // was recorded or restored from the cache.
            if (mScreenOffBatteryLevelStepInfos.size() > 1) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mIsMonitoring;
        }
    }

    public boolean isWirelessStatChange() {
        synchronized (mLock) {
            // The receiver writes a last field only when the value differs from the current one,
            // so after the first reserve change the pair stays unequal and this keeps returning
            // true.
            return (mWirelessReserve != mLastWirelessReserve) || (mWirelessDeviated != mLastWirelessDeviated);
        }
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String cacheData = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (cacheData != null) {
                // Reverses syncToLocal: Base64 text, then bytes, then a parcel, then fields; the
                // parcel is recycled after reading.
                byte[] bytes = Base64.decode(cacheData, Base64.DEFAULT);
                Parcel parcel = ParcelUtils.unmarshall(bytes);
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG,"readFromLocal no data");
            }
        }
    }

    public void saveBatteryInfo(String type, long delayMills) {
        synchronized (mLock) {
            // The task reads the battery intent when it runs, not when it is scheduled, so the
            // snapshot reflects the state after delayMills.
            mHandler.postDelayed(new SaveBatteryInfoToLocalTask(type), delayMills);
        }
    }

    @Override
    public void startMonitor() {
        synchronized (mLock) {
            if (!mIsMonitoring) {
                // Clearing first and then adding the current info makes that snapshot the baseline
                // entry for this monitoring period.
                clearScreenOffBatteryLevelStepInfos();
                mCurrentBatteryLevelInfo.update(BatteryInfoCollector.getBatteryIntent(mContext));
                // Previous and current start out equal, so getLastBatteryLevelCurrent has two
                // valid snapshots before any level event arrives.
                mPreBatteryLevelInfo.setTo(mCurrentBatteryLevelInfo);
                addScreenOffBatteryLevelStepInfos(mCurrentBatteryLevelInfo);
                Log.d(TAG, "init battery level info " + mCurrentBatteryLevelInfo.toString());
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                // current status at once; with the status reset to -1, the matching timer starts
                // right away.
                mBatteryStatusRecever.register(mContext);
                mIsMonitoring = true;
            }
        }
    }


    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            if (mIsMonitoring) {
                // Only the three status timers are reset here; the reverse-charging and OTG timers
                // keep their totals.
                mBatteryChargingTimer.reset();
                mBatteryDisChargingTimer.reset();
                mBatteryFullTimer.reset();
                mBatteryStatusRecever.unregister(mContext);
                clearScreenOffBatteryLevelStepInfos();
                mIsMonitoring = false;
                // The cache is removed so that a later readFromLocal does not bring back the
                // stopped period's data.
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
            }
        }
    }

    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            // The parcel layout written here must stay in step with readFromParcel; adding a field
            // means changing both methods in the same position.
            writeToParcel(parcel, 0);

            byte[] bytes = parcel.marshall();
            parcel.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }

    public void update(BatteryInfoMetrics batteryInfo) {
        // Takes a fresh battery snapshot for the metrics instead of reusing the monitor's stored
        // level infos.
        Intent intent = BatteryInfoCollector.getBatteryIntent(mContext);

        batteryInfo.batteryLevelInfo = new BatteryLevelInfo();
        batteryInfo.batteryLevelInfo.update(intent);

        // The timer totals are read outside mLock, while the history below is copied under it into
        // a new list, so callers never share the internal map.
        batteryInfo.totalBatteryChargingTime = mBatteryChargingTimer.update();
        batteryInfo.totalBatteryDisChargingTime = mBatteryDisChargingTimer.update();
        batteryInfo.totalOtgDeviceOnlineTime = mOtgDeviceOnlineTimer.update();
        batteryInfo.totalBatteryFullTime = mBatteryFullTimer.update();
        batteryInfo.totalWirelessReverseChargingTime = mWirelessReverseChargingTimer.update();

        synchronized (mLock) {
            batteryInfo.batteryLevelDrainHistory = new ArrayList<BatteryLevelInfo>();
            Set<Map.Entry<Long, BatteryLevelInfo>> entries = mScreenOffBatteryLevelStepInfos.entrySet();
            for (Map.Entry<Long, BatteryLevelInfo> entry : entries) {
                batteryInfo.batteryLevelDrainHistory.add(entry.getValue());
            }
        }
    }

    @Override
    public void update(Metrics metrics) {
        // The cast throws ClassCastException if the caller passes any other Metrics subtype.
        update((BatteryInfoMetrics)metrics);
    }

    private class SaveBatteryInfoToLocalTask implements Runnable {

        private String mTag;

        public SaveBatteryInfoToLocalTask(String tag) {
            mTag = tag;
        }

        @Override
        public void run() {
            Intent intent = BatteryInfoCollector.getBatteryIntent(mContext);
            BatteryLevelInfo batteryInfo = new BatteryLevelInfo();
            batteryInfo.update(intent);
            Log.d(TAG, "SaveBatteryInfoToLocalTask:" + batteryInfo.toString());
            // The snapshot is stored under the caller's tag as its own preference key, separate
            // from KEY_CACHE_DATA.
            SharedPrefHelper.putString(mContext, mTag, Base64.encodeToString(ParcelUtils.marshall(batteryInfo), Base64.DEFAULT));

            // Only this one tag also triggers saveConsumeBcOnShortSrf after the snapshot is
            // written.
            if ("LongSrnOffDelayStartPointBatteryInfo".equals(mTag)) {
                BatteryInfoCollector.saveConsumeBcOnShortSrf(mContext);
            }
        }

    }

    private class BatteryStatusRecever extends BroadcastReceiver {

        public static final String EXTRA_WIRELESS_REVERSE_CHG_TYPE = "wireless_reverse_chg_type";
        public static final String EXTRA_WIRELESS_DEVIATED_CHG_TYPE = "wireless_deviated_chg_type";
        public static final String EXTRA_OTG_ONLINE = "otgonline";

        /**
         * Values of the reverse-charge extra; only 1 starts the reverse-charging timer, and 2, 3
         * or any other value stops it.
         */
        public static final int REVERSE_WIRELESS_DEVICE_CHARGING = 1;
        public static final int REVERSE_WIRELESS_ENABLED_NO_DEVICE_CHARGING = 2;
        public static final int REVERSE_WIRELESS_CHARGING_OFF = 3;

        public static final int OTG_DEVICE_CONNECTED = 2;

        /**
         * Guards against double registration; unregisterReceiver throws IllegalArgumentException
         * for a receiver that is not registered.
         */
        private boolean mRegister = false;
        private boolean mPowerConnected = false;

        public BatteryStatusRecever() {
            init();
        }

        private void dealingBatteryStatusChangedEvent(Intent intent) {
            synchronized (mLock) {
                // A missing status extra reads as -1, which goes to the discharging branch below.
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean needSync = false;
                int reserve = intent.getIntExtra(EXTRA_WIRELESS_REVERSE_CHG_TYPE, 0);
                int online = intent.getIntExtra(EXTRA_OTG_ONLINE, 0);

                Log.d(TAG, "BatteryStatus :" + batteryStatus + "  last:" + mBatteryStatus);
                Log.d(TAG, "WirelessReserve :" + reserve + "  last:" + mWirelessReserve);
                Log.d(TAG, "OtgOnline :" + online + "  last:" + mOtgOnline);

                if (mBatteryStatus != batteryStatus) {
                    needSync = true;

                    mLastBatteryStatus = mBatteryStatus;
                    mBatteryStatus = batteryStatus;

                    // Exactly one of the three status timers runs at a time. Example:
                    // BATTERY_STATUS_NOT_CHARGING (4) or UNKNOWN (1) is neither CHARGING (2) nor
                    // FULL (5), so it runs the discharging timer.
                    if (mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                        mBatteryFullTimer.stop();
                        mBatteryDisChargingTimer.stop();
                        mBatteryChargingTimer.start();
                    } else if (mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
                        mBatteryChargingTimer.stop();
                        mBatteryDisChargingTimer.stop();
                        mBatteryFullTimer.start();
                    } else {
                        mBatteryFullTimer.stop();
                        mBatteryChargingTimer.stop();
                        mBatteryDisChargingTimer.start();
                    }
                }

                if (mWirelessReserve != reserve) { //无线反向充电
                    needSync = true;
                    mLastWirelessReserve = mWirelessReserve;
                    mWirelessReserve = reserve;
                    if (mWirelessReserve == REVERSE_WIRELESS_DEVICE_CHARGING) { //反向充电设备连接时开始计时
                        mWirelessReverseChargingTimer.start();
                    } else {
                        mWirelessReverseChargingTimer.stop();
                    }
                }

                // Each change of the OTG extra counts, but only the value 2 (OTG_DEVICE_CONNECTED)
                // keeps the OTG timer running.
                if (mOtgOnline != online) {
                    needSync = true;
                    mLastOtgOnline = mOtgOnline;
                    mOtgOnline = online;
                    if (mOtgOnline == 2) {
                        mOtgDeviceOnlineTimer.start();
                    } else {
                        mOtgDeviceOnlineTimer.stop();
                    }
                }

                // One sync is posted however many of the three values changed; an event that
                // changes none of them writes nothing.
                if (needSync) {
                    mHandler.postDelayed(new SyncToDiskTask(), 0);
                }
            }
        }

        public boolean isRegister() {
            return mRegister;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            // Power connect and disconnect only flip mPowerConnected; the timers follow the status
            // extra of ACTION_BATTERY_CHANGED instead.
            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                mPowerConnected = false;
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                mPowerConnected = true;
            } else if (Intent.ACTION_BATTERY_LEVEL_CHANGED.equals(action)) {
                dealingBatteryLevelChangedEvent(intent);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                dealingBatteryStatusChangedEvent(intent);
            }
        }

        public void register(Context context) {
            if (!mRegister) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                intentFilter.addAction(Intent.ACTION_BATTERY_LEVEL_CHANGED);
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                // With no handler given, onReceive runs on the main thread, and each handler
                // method takes mLock before it touches shared state.
                context.registerReceiver(this, intentFilter);
                mRegister = true;
            }
        }

        public void unregister(Context context) {
            if (mRegister) {
                context.unregisterReceiver(this);
                mRegister = false;
            }
        }
    }

    /**
     * Wraps syncToLocal so it can be posted to mHandler, which keeps the parcel encoding and the
     * shared-preference write off the broadcast path.
     */
    private class SyncToDiskTask implements Runnable {

        @Override
        public void run() {
            syncToLocal();
        }
    }
}
