/*
 * Tracks per-uid network traffic and the battery drain seen while connected or disconnected, for
 * power statistics. startMonitor registers a connectivity receiver, reads the battery capacity and
 * network type, and takes a first snapshot. After that, each change of the active network type
 * posts a debounced update to a handler on the framework background thread. That update records
 * traffic for every uid seen running, rebuilds the totals and top uids, computes average currents
 * and persists the state as Base64 in shared preferences. All mutable state is guarded by mLock,
 * which both the public calls and the handler take, while a separate self-reposting message
 * watches whether the Wi-Fi hotspot is on.
 */
package com.oplus.powermonitor.powerstats.traffic;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.battery.BatteryInfoCollector;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.standby.StandbyKeyDataUploader;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.BatteryHidlUtils;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lifecycle is startMonitor, then update, readFromLocal and syncToLocal while running, then
 * stopMonitor, which wipes both the in-memory state and the persisted cache.
 */
public class OplusTrafficMonitor extends Monitor {
    public final static String TAG = "TrafficMonitor3";
    public final static boolean DEBUG = false;

    public final static boolean DEBUG_RECORD = false; // for tmp debug

    /**
     * Shared-preferences key holding the Base64 of the parcel written by writeToParcel; it is
     * removed by stopMonitor.
     */
    public final static String KEY_CACHE_DATA = TAG + "_cache_data";
    public final static int MAX_RECORD_SIZE = (DEBUG_RECORD) ? 3 : 10;
    /**
     * Debounce delay in ms: each network change cancels any pending MSG_UPDATE_TRAFFIC and reposts
     * it this far ahead, so a burst of broadcasts gives one update.
     */
    private final static long UPDATE_DELAY = 100;
    /**
     * Turns a capacity drop per millisecond into a drop per hour in the two average-current
     * computations.
     */
    private final static long ONE_HOUR_MILLS = 60 * 60 * 1000L;
    //MSG
    private static final int MSG_START_MONITOR = 0;
    private static final int MSG_STOP_MONITOR = 1;
    private static final int MSG_UPDATE_TRAFFIC = 2;
    private static final int MSG_DUMP_HISTORY = 3;
    private static final int MSG_NOTIFY_HIGHT_POWER = 4;
    private static final int MSG_CHECK_WIFI_AP_STATUS = 5;
    /**
     * Delay in ms before MSG_NOTIFY_HIGHT_POWER is delivered to the callbacks.
     */
    private static final long COMMON_NOTIFY_DELAY_TIME = 50;

    private NetWorkChangedReceiver mNetWorkChangedReceiver;
    private Context mContext;
    private boolean mMonitoring;

    /**
     * Guards every counter, the per-uid map and the network type fields; synchronized is
     * reentrant, so the nested locking on the update path cannot deadlock on itself.
     */
    private Object mLock;
    private Callbacks mCallbacks;
    private WorkerHandler mHandler;
    private Intent mBatteryChangedIntent;

    /**
     * Disconnected average current at or above which the high-power callback is scheduled when a
     * connection comes back; only positive values can replace it.
     */
    private double mHightPowerCurrentThreshold = 40; //40ma
    private double mEntireNetWorkConnedAveCurrent;
    private double mEntireNetWorkDisConnedAveCurrent;
    private long mEntireNetWorkConnedTotalTime;
    private long mEntireNetWorkDisConnedTotalTime;
    private long mMaxLongDisConnTime = 0L;
    private long mMaxLongConnTime = 0L;
    private long mLastUpdateTrafficTime = 0L;
    /**
     * Latest battery remaining-capacity reading, taken from the source chosen in
     * updateBatteryStatus.
     */
    private int mBatteryRm;

    private PackageManager mPackageManager;

    /**
     * Maps a boxed uid to its TrafficStatHistory; entries are added by findOrCreateHistory and are
     * emptied by clearAll or replaced by readFromParcel.
     */
    private ArrayMap mStats = new ArrayMap();
    /**
     * Negative network types are treated as no connection by the current computations and by the
     * high-power check.
     */
    private int mCurrentNetWorkType = -1;
    private int mLastNetWorkType = -1;
    private long mTotalBytes;
    private long mTotalPackets;

    private long mTotalWifiTrafficTotalBytes; // total wifi
    private long mTotalMobileTrafficBytes; // total mobile

    private int mTopMobileTrafficUid;
    private long mTopMobileTrafficUidBytes;
    private int mTopWifiTrafficUid;
    private long mTopWifiTrafficUidBytes;

    private String mCurrentNetTypeName;

    private List mRunningAppProcessInfos = null;
    /**
     * Every uid seen running since construction; uids are added but never removed, not even by
     * clearAll, so an exited process is still recorded on later updates.
     */
    private ArrayList mActiveProcessesUids = new ArrayList();

    private boolean mWifiApEnabled = false;
    private int mCheckWifiApEnabledTimes = 0;
    /**
     * Number of hotspot-enabled observations needed before mWifiApEnabled is set and the periodic
     * check stops.
     */
    private int mMaxCheckWifiApEnabledTimes = 2;

    /**
     * True only inside update(AppTrafficMetrics); it stops that pull from marking a network-type
     * change and from scheduling the high-power callback.
     */
    private boolean mUpdateTrafficForPowerStats = false;
    private boolean mIsWifiConnected = false;
    private boolean mIsMobileConnected = false;

    private String mCurrentNetWorkTypeName = "";

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mMonitoring;
        }
    }

    public OplusTrafficMonitor(Context context) {
        mContext = context;
        // Handler messages run on the framework background thread's looper, not on the thread that
        // calls into this monitor.
        mHandler = new WorkerHandler(BackgroundThread.get().getLooper());
        mLock = new Object();
        mNetWorkChangedReceiver = new NetWorkChangedReceiver();
        mPackageManager = mContext.getPackageManager();
    }

    @Override
    public void startMonitor() {
        Log.d(TAG, "startMonitor");
        synchronized (mLock) {
            if(!mNetWorkChangedReceiver.isRegister()) mNetWorkChangedReceiver.register();
            mMonitoring = true;
            // Battery capacity and network type must be read before the first snapshot, since
            // updateTrafficStats records with mCurrentNetWorkType and mBatteryRm.
            updateBatteryStatus();
            // initNetWorkType sets the last and current type equal, so this first snapshot is not
            // counted as a network change.
            initNetWorkType();
            updateTrafficStats();
            // Starts the hotspot check chain, which reposts itself every minute as handled in
            // WorkerHandler.
            mHandler.obtainMessage(MSG_CHECK_WIFI_AP_STATUS).sendToTarget();
        }
    }

    @Override
    public void stopMonitor() {
        Log.d(TAG, "stopMonitor");
        synchronized (mLock) {
            // clearAll also cancels the hotspot check and resets its persisted flag.
            clearAll();
            if(mNetWorkChangedReceiver.isRegister())mNetWorkChangedReceiver.unregister();
            mMonitoring = false;
            // With the cache removed, a later readFromLocal finds nothing and the monitor starts
            // from zero.
            SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
        }
    }

    @Override
    public void dump() {
        dumpAll();
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String previousStatsString = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (previousStatsString != null) {
                // Reverses syncToLocal: Base64 text to bytes, bytes to a Parcel that
                // readFromParcel walks in write order, then the Parcel is recycled; a null
                // preference means nothing was synced since the last stop.
                byte[] stats = Base64.decode(previousStatsString, Base64.DEFAULT);
                Parcel in = ParcelUtils.unmarshall(stats);
                readFromParcel(in);
                in.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
        }
    }

    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel out = Parcel.obtain();
            // Writes from offset zero so the marshalled bytes hold only this snapshot.
            out.setDataPosition(0);
            writeToParcel(out, 0);
            byte[] stats = out.marshall();
            out.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(stats, Base64.DEFAULT));
        }
    }

    @Override
    public void update(Metrics metrics) {
        // The cast throws ClassCastException for any other Metrics subclass.
        update((AppTrafficMetrics)metrics);
    }

    public void update(AppTrafficMetrics metrics) {
        synchronized (mLock) {
            Log.d(TAG, "update AppTrafficMetrics");
            // Set before updating so recordTrafficDataForUid passes no network change and
            // updateTrafficStatsInternal skips the high-power check; it is cleared once the
            // metrics are filled.
            mUpdateTrafficForPowerStats = true;
            updateTrafficStats();
            // getAppTrafficStats builds a new list on each call; the null check keeps the field
            // non-null for whoever reads the metrics.
            metrics.appTrafficInfors = getAppTrafficStats();
            if (metrics.appTrafficInfors == null) metrics.appTrafficInfors = new ArrayList();
            metrics.entireNetWorkConnedTotalTime = mEntireNetWorkConnedTotalTime;
            metrics.entireNetWorkDisConnedTotalTime = mEntireNetWorkDisConnedTotalTime;
            metrics.entireNetWorkConnedAveCurrent = mEntireNetWorkConnedAveCurrent;
            metrics.entireNetWorkDisConnedAveCurrent = mEntireNetWorkDisConnedAveCurrent;
            metrics.maxLongConnTime = mMaxLongConnTime;
            metrics.maxLongDisConnTime = mMaxLongDisConnTime;

            metrics.totalBytes = mTotalBytes;
            metrics.totalPackets = mTotalPackets;
            metrics.totalWifiTrafficBytes = mTotalWifiTrafficTotalBytes;
            metrics.totalMobileTrafficBytes = mTotalMobileTrafficBytes;
            metrics.topWifiTrafficUid = mTopWifiTrafficUid;
            metrics.topWifiTrafficUidBytes = mTopWifiTrafficUidBytes;
            metrics.topMobileTrafficUid = mTopMobileTrafficUid;
            metrics.topMobileTrafficUidBytes = mTopMobileTrafficUidBytes;
            mUpdateTrafficForPowerStats = false;
        }
    }

    @Override
    public AppTrafficMetrics getData() {
        // Data reaches callers only through update(Metrics), so this always returns null.
        return null;
    }

    @Override
    public String getName() {
        return "OplusTrafficMonitor";
    }

    /**
     * Returns 0 instead of the stored uid when the top uid has no mobile bytes, so the -1 left by
     * clearAll is never returned here.
     */
    public long getTopMobileTrafficUid() {
        synchronized (mLock) {
            if (mTopMobileTrafficUidBytes > 0) {
                return mTopMobileTrafficUid;
            } else {
                return 0L;
            }
        }
    }

    /**
     * Same rule as the mobile getter: 0 whenever no Wi-Fi bytes were counted for the top uid.
     */
    public long getTopWifiTrafficUid() {
        synchronized (mLock) {
            if (mTopWifiTrafficUidBytes > 0) {
                return mTopWifiTrafficUid;
            } else {
                return 0L;
            }
        }
    }

    /**
     * Computed from the two per-type totals rather than from mTotalBytes, which sums each
     * history's own totalBytes.
     */
    public long getTotalBytes() {
        synchronized (mLock) {
            return mTotalMobileTrafficBytes + mTotalWifiTrafficTotalBytes;
        }
    }

    public long getTotalMobileTrafficBytes() {
        synchronized (mLock) {
            return mTotalMobileTrafficBytes;
        }
    }

    public long getTotalWifiTrafficBytes() {
        synchronized (mLock) {
            return mTotalWifiTrafficTotalBytes;
        }
    }

    /**
     * Unlike getTopWifiTrafficUid, returns the stored uid even when no bytes were counted, which
     * is -1 right after clearAll.
     */
    public long getTopMaxWifiTrafficBytesUid() {
        synchronized (mLock) {
            return mTopWifiTrafficUid;
        }
    }

    public long getTopMobileTrafficUidBytes() {
        synchronized (mLock) {
            return mTopMobileTrafficUidBytes;
        }
    }

    public long getTopMaxMobileTrafficBytesUid() {
        synchronized (mLock) {
            return mTopMobileTrafficUid;
        }
    }

    public long getTopWifiTrafficUidBytes() {
        synchronized (mLock) {
            return mTopWifiTrafficUidBytes;
        }
    }
    /**
     * Not guarded by mLock; the receiver and the handler read mCallbacks without locking and check
     * it for null before use.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Rebuilds all totals and both top uids from scratch over mStats, so it can run after every
     * record without double counting.
     */
    public void updateTrafficSummary() {
        synchronized (mLock) {
            // reset summary
            mTotalWifiTrafficTotalBytes = 0L;
            mTotalMobileTrafficBytes = 0L;
            mTotalPackets = 0;
            mTotalBytes = 0L;
            mTopMobileTrafficUid = 0;
            mTopMobileTrafficUidBytes = 0L;
            mTopWifiTrafficUid = 0;
            mTopWifiTrafficUidBytes = 0L;

            if (mStats != null) {
                for (Object uid : mStats.keySet()) {
                    TrafficStatHistory history = (TrafficStatHistory) mStats.get(uid);
                    if (history != null) {
                        mTotalWifiTrafficTotalBytes += history.totalWifiBytes;
                        mTotalMobileTrafficBytes += history.totalMobileBytes;
                        mTotalBytes += history.totalBytes;
                        mTotalPackets += history.totalPackets;
                        // With >=, the uid visited later in map order wins a tie; if every count
                        // is zero the last uid would win, which the checks after the loop turn
                        // back into 0.
                        if (history.totalMobileBytes >= mTopMobileTrafficUidBytes) {
                            mTopMobileTrafficUidBytes = history.totalMobileBytes;
                            mTopMobileTrafficUid = (int) uid;
                        }
                        if (history.totalWifiBytes >= mTopWifiTrafficUidBytes) {
                            mTopWifiTrafficUidBytes = history.totalWifiBytes;
                            mTopWifiTrafficUid = (int) uid;
                        }
                    }
                }
            }
            if (mTopMobileTrafficUidBytes <= 0) {
                mTopMobileTrafficUid = 0;
            }
            if (mTopWifiTrafficUidBytes <= 0) {
                mTopWifiTrafficUid = 0;
            }
        }
    }

    /**
     * Reads the battery first so the snapshot uses a fresh capacity; the lock is taken inside
     * updateTrafficStatsInternal.
     */
    public void updateTrafficStats() {
        updateBatteryStatus();
        updateTrafficStatsInternal(mCurrentNetWorkType, mBatteryRm);
    }

    /**
     * Adds the uid of each running app process to mActiveProcessesUids, skipping ones already
     * present, so repeated calls keep one entry per uid.
     */
    private void updateActiveProcessesUids(){
        mRunningAppProcessInfos = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        Iterator iterator = ((List)mRunningAppProcessInfos).iterator();
        while(iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
            int uid = info.uid;
            // contains boxes uid to an Integer, whose equals compares values, so the duplicate
            // check works on the number.
            if (mActiveProcessesUids.contains(uid)) {
                continue;
            }
            mActiveProcessesUids.add(info.uid);
        }
    }

    /**
     * A policy switch picks the capacity source: BatteryHidlUtils.getBatteryRm when set, otherwise
     * BatteryInfoCollector.getChargeCounterMah.
     */
    private void updateBatteryStatus() {
        boolean useOplusBatteryData = PolicyManager.getInstance().isUseOplusBatteryData();
        mBatteryRm = (useOplusBatteryData) ? BatteryHidlUtils.getBatteryRm(): BatteryInfoCollector.getChargeCounterMah(mContext);
    }

    /**
     * Records one sample per known uid with the same network type and capacity, then rebuilds the
     * summary from the updated histories.
     */
    private void recordTrafficData(int netType, int batteryRm) {
        updateActiveProcessesUids();
        if(mActiveProcessesUids != null) {
            Iterator iterator = ((ArrayList)mActiveProcessesUids).iterator();
            while(iterator.hasNext()) {
                recordTrafficDataForUid((int)((Integer)iterator.next()), netType, batteryRm);
            }
        }
        updateTrafficSummary();
    }

    private void recordTrafficDataForUid(int uid, int netType, int batteryRm) {
        TrafficStatHistory history = findOrCreateHistory(uid);
        // The flag compares the current and last type fields, which only updateNetState rewrites
        // on a change and only initNetWorkType sets equal; a power-stats pull always passes false.
        boolean isNetWorkTypeChanged = (mCurrentNetWorkType == mLastNetWorkType) ? false : true;
        if (mUpdateTrafficForPowerStats) isNetWorkTypeChanged = false;
        history.updateTrafficData(isNetWorkTypeChanged, netType, batteryRm);
    }

    /**
     * Stamps the time, records all uids, recomputes the connected and disconnected averages,
     * publishes them and persists the state, all under one hold of mLock.
     */
    private void updateTrafficStatsInternal(int netType, int batteryRm) {
        synchronized (mLock) {
            Log.d(TAG, "updateTrafficStats  netType="+netType + " monitoring="+mMonitoring);
            mLastUpdateTrafficTime = SystemClock.elapsedRealtime();
            recordTrafficData(netType, batteryRm);

            //statis power consume
            computeEntireNetWorkConnedAveCurrent();
            computeEntireNetWorkDisconnedAveCurrent();
            // Fires only on a reconnection seen by a normal update: the last type was negative,
            // the new one is not, and the disconnected average has reached the threshold, e.g. 45
            // against the default 40.
            if (!mUpdateTrafficForPowerStats && (mLastNetWorkType < 0) && (netType >= 0) && mEntireNetWorkDisConnedAveCurrent >= mHightPowerCurrentThreshold) {
                schedueNotifyHightPowerScene();
            }
            // These keys are rewritten on every update with the latest values.
            StandbyKeyDataUploader.getInstance().put("MaxLongDisConnTime", mMaxLongDisConnTime);
            StandbyKeyDataUploader.getInstance().put("MaxLongConnTime", mMaxLongConnTime);
            StandbyKeyDataUploader.getInstance().put("EntireNetWorkConnedAveCurrent", mEntireNetWorkConnedAveCurrent);
            StandbyKeyDataUploader.getInstance().put("EntireNetWorkConnedTotalTime", mEntireNetWorkConnedTotalTime);
            StandbyKeyDataUploader.getInstance().put("EntireNetWorkDisConnedAveCurrent", mEntireNetWorkDisConnedAveCurrent);
            StandbyKeyDataUploader.getInstance().put("EntireNetWorkDisConnedTotalTime", mEntireNetWorkDisConnedTotalTime);
            // Persisting here keeps the cached preference in step with each update, so
            // readFromLocal restores the most recent snapshot.
            syncToLocal();
        }
    }

    /**
     * Keeps a clone of the battery intent and refreshes mBatteryRm; a null intent still refreshes
     * the reading but keeps the earlier copy.
     */
    public void notifyBatteryChanged(Intent intent) {
        synchronized (mLock) {
            if (intent != null) mBatteryChangedIntent = (Intent) intent.clone();
            updateBatteryStatus();
        }
    }

    /**
     * Returns the stored history for uid, or creates, stores and returns a new one, so every call
     * leaves an entry for uid in mStats.
     */
    private TrafficStatHistory findOrCreateHistory(int uid) {
        TrafficStatHistory history = (TrafficStatHistory) mStats.get(uid);
        TrafficStatHistory history2 = null;
        if (history == null) {
            history2 = new TrafficStatHistory(uid);
        }
        if (history2 != null) {
            mStats.put(uid, history2);
            return history2;
        }
        return history;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to either method must
     * be matched in the other.
     */
    private void readFromParcel(Parcel source) {
        try{
            // The stored timestamp is read only to move past it.
            source.readLong(); // last update timestamp
            mTotalBytes = source.readLong();
            mTotalPackets = source.readLong();
            mTotalWifiTrafficTotalBytes = source.readLong();
            mTotalMobileTrafficBytes = source.readLong();
            mTopWifiTrafficUid = source.readInt();
            mTopWifiTrafficUidBytes = source.readLong();
            mTopMobileTrafficUid = source.readInt();
            mTopMobileTrafficUidBytes = source.readLong();
            int stattsSize = source.readInt();
            // A count of zero keeps the existing map; otherwise the map is replaced and each
            // history is keyed by the uid it read for itself.
            if (stattsSize > 0) {
                mStats = new ArrayMap();
                for (int i = 0; i < stattsSize; i++) {
                    TrafficStatHistory history = new TrafficStatHistory(0);
                    history.readFromParcel(source);
                    mStats.put(history.uid, history);
                }
            }
        }catch(Exception e){
            Log.d(TAG, "readFromParcel failed," + e.getMessage());
        }
    }

    private void writeToParcel(Parcel dest, int flags) {
        try {
            // elapsedRealtime counts from boot; readFromParcel discards this stamp.
            dest.writeLong(SystemClock.elapsedRealtime());
            dest.writeLong(mTotalBytes);
            dest.writeLong(mTotalPackets);
            dest.writeLong(mTotalWifiTrafficTotalBytes);
            dest.writeLong(mTotalMobileTrafficBytes);
            dest.writeInt(mTopWifiTrafficUid);
            dest.writeLong(mTopWifiTrafficUidBytes);
            dest.writeInt(mTopMobileTrafficUid);
            dest.writeLong(mTopMobileTrafficUidBytes);
            // The count goes first so readFromParcel knows how many histories follow.
            int statsSize = mStats.size();
            dest.writeInt(statsSize);
            if (statsSize > 0) {
                for (Object value : mStats.values()) {
                    ((TrafficStatHistory) value).writeToParcel(dest, flags);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "writeToParcel failed," + e.getMessage());
        }
    }

    private int getCurrentNetWorkType() {
        return mCurrentNetWorkType;
    }

    /**
     * Logs the top uids, each uid with positive bytes, then the summed record count of those
     * histories.
     */
    public void dumpAll() {
        Log.d(TAG, "===========dump trafficstats history==========");
        synchronized (mLock) {
            Log.d(TAG, "Mobile top:" + mTopMobileTrafficUid + " " + mTopMobileTrafficUidBytes);
            Log.d(TAG, "Wifi   top:" + mTopWifiTrafficUid + " " + mTopWifiTrafficUidBytes);

            int totalSize = 0;
            for (Object uid : mStats.keySet()) {
                int uidInt = (int)uid;
                TrafficStatHistory history = (TrafficStatHistory) mStats.get(uid);
                // Skips uids without traffic so only active ones are listed and counted.
                if (history == null || history.totalBytes <= 0) continue;
                Log.d(TAG, "---------------------------------------------------------->>");
                Log.d(TAG, "UID:" + uidInt);
                Log.d(TAG, "[" + history.totalRxBytes + "," + history.totalTxBytes + "," + history.totalRxPackets + "," + history.totalTxPackets + "][wifi:" + history.totalWifiBytes + ", mobile:" + history.totalMobileBytes + "]");
                history.dumpHistory();
                Log.d(TAG, "---------------------------------------------------------->>");
                totalSize += history.getHistoryRecordSize();
            }
            Log.d(TAG, "Total records size:" + totalSize);
        }
    }

    /**
     * Same report as dumpAll but printed to the given writer; dumpHistory is still called for each
     * listed uid.
     */
    @Override
    public void dump(PrintWriter writer) {
        synchronized (mLock) {
            writer.println(TAG);
            writer.println("Mobile top:" + mTopMobileTrafficUid + " " + mTopMobileTrafficUidBytes);
            writer.println("Wifi   top:" + mTopWifiTrafficUid + " " + mTopWifiTrafficUidBytes);
            int totalSize = 0;
            for (Object uid : mStats.keySet()) {
                int uidInt = (int)uid;
                TrafficStatHistory statHistory = (TrafficStatHistory) mStats.get(uid);
                if (statHistory == null || statHistory.totalBytes <= 0) continue;
                writer.println("---------------------------------------------------------->>");
                writer.println("UID:" + uidInt);
                writer.println("[" + statHistory.totalRxBytes + "," + statHistory.totalTxBytes + "," + statHistory.totalRxPackets + "," + statHistory.totalTxPackets + "][wifi:" + statHistory.totalWifiBytes + ", mobile:" + statHistory.totalMobileBytes + "]");
                statHistory.dumpHistory();
                writer.println("---------------------------------------------------------->>");
                totalSize += statHistory.getHistoryRecordSize();
            }
            writer.println("Total records size:" + totalSize);
            writer.println();
        }
    }

    /**
     * Listens for connectivity broadcasts and turns a change of active network type into a
     * debounced traffic update and a callback.
     */
    private class NetWorkChangedReceiver extends BroadcastReceiver {
        private NetworkInfo.State mWifiState = null;
        private NetworkInfo.State mMobileState = null;
        private ConnectivityManager mConnectivityManager = null;
        private boolean mInChina = true;
        private boolean mIsregister = false;

        public NetWorkChangedReceiver() {
        }

        /**
         * Refreshes the Wi-Fi and mobile flags, then compares the active type with
         * mCurrentNetWorkType; the type fields shift only on a change, so a repeated broadcast for
         * the same network schedules nothing.
         */
        private void updateNetState() {
            mIsWifiConnected = NetworkUtils.isWifiConnected(mContext);
            mIsMobileConnected = NetworkUtils.isMobileConnected(mContext);
            Log.d(TAG, "isWifiConnected=" + mIsWifiConnected);
            Log.d(TAG, "isMobileConnected=" + mIsMobileConnected);
            NetworkUtils.getTotalTrafficRxTxBytes();
            NetworkUtils.getTotalMobileTrafficRxTxBytes();
            String typeName = NetworkUtils.getActiveNetworkInfoTypeName(mContext);
            int type = NetworkUtils.getActiveNetworkInfoType(mContext);
            if (mCurrentNetWorkType != type) {
                // Written under mLock because the handler reads these fields while recording.
                synchronized (mLock) {
                    mCurrentNetWorkTypeName = typeName;
                    mLastNetWorkType = mCurrentNetWorkType;
                    mCurrentNetWorkType = type;
                }
                // Scheduled rather than run inline so the update happens on the handler thread
                // after UPDATE_DELAY.
                notifyUpdateTrafficstats();

                if (mCallbacks != null) {
                    mCallbacks.onActiveNetworkTypeChanged(mCurrentNetWorkType);
                }
            }

            Log.d(TAG, "CurrentNetwork:" + mCurrentNetWorkType + " LastNetWorkType:" + mLastNetWorkType);
            // Published on every broadcast, even when the type did not change.
            StandbyKeyDataUploader.getInstance().put("ActiveNetwork", mCurrentNetWorkTypeName);
        }

        public boolean isRegister() {
            return mIsregister;
        }

    	/**
    	 * Does nothing unless monitoring; otherwise replaces any pending update with one due
    	 * UPDATE_DELAY ms later, e.g. three broadcasts 30 ms apart give a single update 100 ms
    	 * after the last.
    	 */
    	public void notifyUpdateTrafficstats(){
            if (isMonitoring()) {
                if (mHandler.hasMessages(MSG_UPDATE_TRAFFIC)) {
                    mHandler.removeMessages(MSG_UPDATE_TRAFFIC);
                }
                Log.d(TAG, "notifyUpdateTrafficstats delay " + UPDATE_DELAY + "ms");
                Message msg = mHandler.obtainMessage(MSG_UPDATE_TRAFFIC);
                mHandler.sendMessageDelayed(msg, UPDATE_DELAY);
            }
		}

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            // Only CONNECTIVITY_ACTION is registered, so this check ignores any other action that
            // arrives.
            if (intent.getAction()
                    .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateNetState();
            }
        }

        /**
         * mIsregister lets startMonitor and stopMonitor call register and unregister freely;
         * Context.unregisterReceiver throws for a receiver that is not registered.
         */
        public void register() {
            if (!mIsregister) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(this, intentFilter);
                mIsregister = true;
            }
        }

        public void unregister() {
            if (mIsregister) {
                mContext.unregisterReceiver(this);
                mIsregister = false;
            }
        }
    }

    /**
     * Runs all delayed work on the looper passed to the constructor.
     */
    public class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Start and stop are done directly by startMonitor and stopMonitor, so these codes
                // do nothing here.
                case MSG_START_MONITOR:
                case MSG_STOP_MONITOR:
                    break;
                case MSG_UPDATE_TRAFFIC: {
                    synchronized (mLock) {
                        // Rechecked under the lock because a delayed update can arrive after
                        // stopMonitor.
                        if (mMonitoring) updateTrafficStats();
                    }
                    break;
                }
                case MSG_DUMP_HISTORY:
                    // dump all
                    dumpAll();
                    break;
                case MSG_NOTIFY_HIGHT_POWER:
                    if (mCallbacks != null) {
                        // Passes mLastNetWorkType, which was negative when the notification was
                        // scheduled.
                        mCallbacks.onHightPowerSceneDetced(mLastNetWorkType);
                    }
                    break;

                case MSG_CHECK_WIFI_AP_STATUS:
                    // Counts an enabled hotspot and reposts in 60 s while the count is below 2.
                    // Trace: start, enabled so count 1, repost; 60 s later enabled so count 2,
                    // flag set and chain stopped. If the hotspot stays off, the count never grows
                    // and the check repeats every minute until clearAll cancels it.
                    checkWifiApEnabled();
                    if (mCheckWifiApEnabledTimes < mMaxCheckWifiApEnabledTimes) {
                        OplusTrafficMonitor.this.mHandler.sendEmptyMessageDelayed(MSG_CHECK_WIFI_AP_STATUS, 60_000);
                    } else {
                        OplusTrafficMonitor.this.mHandler.removeMessages(MSG_CHECK_WIFI_AP_STATUS);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets both type fields to the active type so the first snapshot after start is not seen as a
     * change; unlike updateNetState it neither notifies callbacks nor schedules an update.
     */
    private void initNetWorkType() {
        mIsWifiConnected = NetworkUtils.isWifiConnected(mContext);
        mIsMobileConnected = NetworkUtils.isMobileConnected(mContext);
        Log.d(TAG, "isWifiConnected=" + mIsWifiConnected);
        Log.d(TAG, "isMobileConnected=" + mIsMobileConnected);
        String typeName = NetworkUtils.getActiveNetworkInfoTypeName(mContext);
        int type = NetworkUtils.getActiveNetworkInfoType(mContext);
        mCurrentNetWorkType = type;
        mLastNetWorkType = type;
        Log.d(TAG, "initNetWorkType type:" + type );
    }

    /**
     * Implemented by the owner to hear about network type changes and high-power scenes; this
     * class never calls onDowloadSceneDetced.
     */
    public interface Callbacks {
        public void onActiveNetworkTypeChanged(int CurrentNetworkType);
        public void onDowloadSceneDetced(int NetworkType);
        public void onHightPowerSceneDetced(int NetworkType);
    }

    /**
     * Empties each history before dropping the map, zeroes totals and current statistics, and
     * stops the hotspot check; top uids become -1 here, unlike the 0 set by updateTrafficSummary.
     */
    public void clearAll() {
        Log.d(TAG, "clear all");
        synchronized (mLock) {
            if (mStats != null) {
                for (Object uid : mStats.keySet()) {
                    TrafficStatHistory history = (TrafficStatHistory) mStats.get(uid);
                    if (history != null) {
                        history.clear();
                    }
                }
                mStats.clear();
            }
            mTotalBytes = 0;
            mTotalPackets = 0;
            mTotalMobileTrafficBytes = 0;
            mTotalWifiTrafficTotalBytes = 0;
            mTopMobileTrafficUid = -1;
            mTopMobileTrafficUidBytes = 0;
            mTopWifiTrafficUid = -1;
            mTopWifiTrafficUidBytes = 0;
            //powerconsumed
            mMaxLongConnTime = 0L;
            mMaxLongDisConnTime = 0L;
            mEntireNetWorkConnedAveCurrent = 0;
            mEntireNetWorkConnedTotalTime = 0;
            mEntireNetWorkDisConnedAveCurrent = 0;
            mEntireNetWorkDisConnedTotalTime = 0;
            mHandler.removeMessages(MSG_CHECK_WIFI_AP_STATUS);
            mWifiApEnabled = false;
            mCheckWifiApEnabledTimes = 0;
            // Persists false so the stored hotspot flag matches the reset state.
            SharedPrefHelper.putBoolean(mContext, "WifiApEnabled", false);
        }
    }

    public void setHightPowerCurrentThreshold(double threshold) {
        if (threshold <= 0)
            return;
        mHightPowerCurrentThreshold = threshold;
    }

    /**
     * Replaces any pending notification so several triggers within COMMON_NOTIFY_DELAY_TIME give
     * one callback.
     */
    private void schedueNotifyHightPowerScene() {
        if (mHandler.hasMessages(MSG_NOTIFY_HIGHT_POWER)) {
            mHandler.removeMessages(MSG_NOTIFY_HIGHT_POWER);
        }
        Message msg = mHandler.obtainMessage(MSG_NOTIFY_HIGHT_POWER);
        mHandler.sendMessageDelayed(msg, COMMON_NOTIFY_DELAY_TIME);
    }

    /**
     * Averages the capacity drop over records with a non-negative network type, read only from the
     * first history in mStats; e.g. drops of 4 and 6 over 900000 ms each give sumUse 10, totalTime
     * 1800000 and 10 * 3600000 / 1800000 = 20.
     */
    public void computeEntireNetWorkConnedAveCurrent() {
        synchronized (mLock) {
            double averageCurrent = 0;
            long totalTime = 0;
            int sumUse = 0;

            if (mStats != null && mStats.size() > 0) {
                ArrayList<TrafficStatRecord> history = ((TrafficStatHistory) (mStats.valueAt(0))).getTrafficStatRecords();
                for (TrafficStatRecord record : history) {
                    if (record.netType < 0) continue;
                    sumUse += (record.startBatteryRm - record.endBatteryRm);
                    long tmp = record.endElapTime - record.startElapTime;
                    totalTime += tmp;
                    // mMaxLongConnTime only grows until clearAll, so it holds the longest
                    // connected record seen since the last clear.
                    if (tmp > mMaxLongConnTime) mMaxLongConnTime = tmp;
                }
            }
            // The product and quotient use long arithmetic, so the average is truncated before
            // widening to double: 7 over 2700000 ms gives 9, not 9.33; with no matching records it
            // is 0.
            averageCurrent = (totalTime > 0) ? sumUse * ONE_HOUR_MILLS / totalTime : 0;
            mEntireNetWorkConnedAveCurrent = averageCurrent;
            mEntireNetWorkConnedTotalTime = totalTime;
            Log.d(TAG, "getEntireNetWorkConnedAveCurrent: " + mEntireNetWorkConnedAveCurrent + " / " + mEntireNetWorkConnedTotalTime + " / " + mMaxLongConnTime);
        }
    }

    /**
     * Mirror of the connected computation for records whose network type is negative; its result
     * feeds the high-power check in updateTrafficStatsInternal.
     */
    public void computeEntireNetWorkDisconnedAveCurrent() {
        synchronized (mLock) {
            double averageCurrent = 0;
            long totalTime = 0;
            int sumUse = 0;

            if (mStats != null && mStats.size() > 0) {
                ArrayList<TrafficStatRecord> history = ((TrafficStatHistory) (mStats.valueAt(0))).getTrafficStatRecords();
                for (TrafficStatRecord record : history) {
                    if (record.netType >= 0) continue;
                    sumUse += (record.startBatteryRm - record.endBatteryRm);
                    long tmp = record.endElapTime - record.startElapTime;
                    totalTime += tmp;
                    if (tmp > mMaxLongDisConnTime) mMaxLongDisConnTime = tmp;
                }
            }
            averageCurrent = (totalTime > 0) ? sumUse * ONE_HOUR_MILLS / totalTime : 0;
            mEntireNetWorkDisConnedAveCurrent = averageCurrent;
            mEntireNetWorkDisConnedTotalTime = totalTime;
            Log.d(TAG, "getEntireNetWorkDisconnedAveCurrent: " + mEntireNetWorkDisConnedAveCurrent + " / " + mEntireNetWorkDisConnedTotalTime + " / " + mMaxLongDisConnTime);
        }
    }

    /**
     * Builds one AppTrafficInfor per history with non-negative totalBytes, so zero-traffic uids
     * are included here although the dumps skip them.
     */
    public ArrayList getAppTrafficStats() {
        synchronized (mLock) {
            ArrayList appTrafficInforStats = new ArrayList();
            int totalSize = 0;
            for (Object uid : mStats.keySet()) {
                int uidInt = (int)uid;
                TrafficStatHistory history = (TrafficStatHistory) mStats.get(uid);
                if (history == null || history.totalBytes < 0) continue;
                totalSize += history.getHistoryRecordSize();
                AppTrafficInfor infor = new AppTrafficInfor();
                infor.totalRxBytes = history.totalRxBytes;
                infor.totalTxBytes = history.totalTxBytes;
                infor.totalRxPackets = history.totalRxPackets;
                infor.totalTxPackets = history.totalTxPackets;
                infor.totalMobileBytes = history.totalMobileBytes;
                infor.totalWifiBytes = history.totalWifiBytes;
                infor.uid = uidInt;
                if (mPackageManager != null) {
                    // The system uid gets a fixed label; other uids get their package list from
                    // PackageManager, which is null for a uid with no packages.
                    if (uidInt == Process.SYSTEM_UID) {
                        infor.packageNames = new String[]{"SYSTEM_APP"};
                    } else {
                        infor.packageNames = mPackageManager.getPackagesForUid(uidInt);
                    }
                }
                appTrafficInforStats.add(infor);
            }
            // The list is new on each call and ordered by TrafficUtils.sort.
            TrafficUtils.sort(appTrafficInforStats);
            Log.d(TAG, "Total records size:" + totalSize + " app counts:" + appTrafficInforStats.size());
            return appTrafficInforStats;
        }
    }

    /**
     * Counts enabled observations without resetting on a disabled one, so the two enabled checks
     * need not be consecutive; returns the raw hotspot state.
     */
    private int checkWifiApEnabled() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int wifiApState = wifiManager.getWifiApState();
        if (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED) {
            mCheckWifiApEnabledTimes += 1;
        } else {
            mWifiApEnabled = false;
        }
        // Once the count reaches the limit, the flag is set true and persisted under
        // WifiApEnabled.
        if (mCheckWifiApEnabledTimes >= mMaxCheckWifiApEnabledTimes) {
            mWifiApEnabled = true;
            SharedPrefHelper.putBoolean(mContext, "WifiApEnabled", mWifiApEnabled);
        }
        Log.d(TAG, "checkWifiApEnabled ap state:" + wifiApState + " " + mCheckWifiApEnabledTimes + "/" + mWifiApEnabled);
        return wifiApState;
    }
}
