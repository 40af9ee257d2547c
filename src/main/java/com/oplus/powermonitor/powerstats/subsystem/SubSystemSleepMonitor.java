/*
 * Records subsystem sleep snapshots keyed by battery level, turns consecutive snapshots into
 * PeriodSuspendPercent entries, and keeps the snapshot history in shared preferences as a
 * Base64-encoded Parcel. onBatteryLevelDrain stores each snapshot, moves current to last, records
 * a period percent once two snapshots exist, and then saves through syncToLocal. readFromLocal
 * decodes the saved parcel and rebuilds the percent map by sorting the snapshots by eventTime and
 * pairing neighbours. Changes to state go through mLock, and stopMonitor also deletes the saved
 * cache.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.content.Context;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.RpmManager;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubSystemSleepMonitor extends Monitor {
    public static final boolean DEBUG = false;
    public static final String TAG = "SubSystemSleepMonitor";

    public static final String KEY_CACHE_DATA = "SubSystemSleepMonitor_cache_data";
    private SubSystemMetrics mLastSubSystemMetrics; /* Count from the last time information*/
    private SubSystemMetrics mCurSubSystemMetrics; /* Count subsystem sleep information between them*/
    private boolean mMonitoring = false;
    private Object mLock = new Object();
    //record map when per %1 drain
    private Map<Integer, SubSystemMetrics> mBlcSubSystemMetricsHistory = new HashMap<>();
    /**
     * Keyed by the battery level at which a period ended; each value compares the snapshot that
     * ended the period with the one before it.
     */
    private Map<Integer, PeriodSuspendPercent> mBlcSubsystemSleepPercentHistory = new HashMap<>();
    private Context mContext;

    public SubSystemSleepMonitor(Context context){
        mContext = context;
        mCurSubSystemMetrics = new SubSystemMetrics();
        mLastSubSystemMetrics = new SubSystemMetrics();
        init();
    }

    /**
     * Takes a baseline snapshot so the first drain has something in mCurSubSystemMetrics; if the
     * sleep-state list cannot be read, mLastSubSystemMetrics keeps its default values.
     */
    private void init(){
        synchronized (mLock) {
            mCurSubSystemMetrics.eventTime = SystemClock.elapsedRealtime();
            // get subsystem sleep statistical information
            RpmManager.updatePowerStateSubsystemSleepStateList(mCurSubSystemMetrics);
            // if the node doesn't exist, don't start collecting
            if (mCurSubSystemMetrics.powerStateSubsystemSleepStateList == null) {
                return;
            }
            mLastSubSystemMetrics.setTo(mCurSubSystemMetrics);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: timestamp, current, last,
     * count, then key and metrics pairs. A key already in memory keeps its in-memory snapshot,
     * because stored entries are only put when the key is absent. Any exception is printed, which
     * can leave the state only partly restored.
     */
    private void readFromParcel(Parcel in) {
        try {
            // skip the write timestamp
            in.readLong();
            mCurSubSystemMetrics = SubSystemMetrics.CREATOR.createFromParcel(in);
            mLastSubSystemMetrics = SubSystemMetrics.CREATOR.createFromParcel(in);
            int size = in.readInt();
            int key;
            SubSystemMetrics subSystemMetrics;
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    key = in.readInt();
                    subSystemMetrics = SubSystemMetrics.CREATOR.createFromParcel(in);
                    if (!mBlcSubSystemMetricsHistory.containsKey(key)) {
                        mBlcSubSystemMetricsHistory.put(key, subSystemMetrics);
                    }
                }
            }
            size = mBlcSubSystemMetricsHistory.size();
            // With fewer than two snapshots no period can be formed, so the existing percent map
            // is left as it is.
            if (size >= 2) {
                mBlcSubsystemSleepPercentHistory.clear();
                List<Map.Entry<Integer, SubSystemMetrics>> listData =
                        new ArrayList<>(mBlcSubSystemMetricsHistory.entrySet());
                // Sorts by snapshot time rather than by key, since HashMap iteration order is not
                // defined.
                listData.sort(new Comparator<Map.Entry<Integer, SubSystemMetrics>>() {
                    @Override
                    public int compare(Map.Entry<Integer, SubSystemMetrics> o1,
                            Map.Entry<Integer, SubSystemMetrics> o2) {
                        if ((o1.getValue().eventTime - o2.getValue().eventTime) > 0) {
                            return 1;
                        } else if ((o1.getValue().eventTime - o2.getValue().eventTime) < 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                PeriodSuspendPercent periodSuspendPercent;
                // Pairs each snapshot with the next one in time. For snapshots at levels 80, 79
                // and 78 taken in that order, the pair 80→79 is stored under key 79 and the pair
                // 79→78 under key 78.
                for (int i = 0; i < size - 1; i++) {
                    periodSuspendPercent = new PeriodSuspendPercent(listData.get(i).getValue(),
                            listData.get(i + 1).getValue());
                    mBlcSubsystemSleepPercentHistory.put(listData.get(i + 1).getKey(), periodSuspendPercent);
                }
            }
            dump();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The leading elapsedRealtime value is skipped by readFromParcel. Exceptions are only printed,
     * so syncToLocal can still marshal and store a partly written parcel.
     */
    private void writeToParcel(Parcel out, int flags) {
        try {
            long mRuleTime = SystemClock.elapsedRealtime();
            out.writeLong(mRuleTime);
            mCurSubSystemMetrics.writeToParcel(out, flags);
            mLastSubSystemMetrics.writeToParcel(out, flags);
            int size = mBlcSubSystemMetricsHistory.size();
            out.writeInt(size);
            if (size > 0) {
                for (Map.Entry<Integer, SubSystemMetrics> entry : mBlcSubSystemMetricsHistory.entrySet()) {
                    out.writeInt(entry.getKey());
                    entry.getValue().writeToParcel(out, flags);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void dump() {
        Log.d(TAG, "DUMP");
        Log.d(TAG, "BlcSubsystemSleepPercentHisory");
        for (Map.Entry<Integer, PeriodSuspendPercent> entry : mBlcSubsystemSleepPercentHistory.entrySet()) {
            Log.d(TAG, (entry.getKey() + "/" + entry.getValue().toString()));
        }
        Log.d(TAG, "BlcSubSystemMetricsHisory");
        for (Map.Entry<Integer, SubSystemMetrics> entry : mBlcSubSystemMetricsHistory.entrySet()) {
            Log.d(TAG, (entry.getKey() + "\n" + entry.getValue().toString()));
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        synchronized (mLock) {
            pw.println(TAG);
            for (Map.Entry<Integer, PeriodSuspendPercent> entry : mBlcSubsystemSleepPercentHistory.entrySet()) {
                pw.println(entry.getKey() + "/" + entry.getValue().toString());
            }
            pw.println();
        }
    }

    /**
     * Returns the field itself rather than a copy, so callers see later changes made under the
     * lock.
     */
    public Map<Integer, PeriodSuspendPercent> getBlcSubsystemSleepPercentHistory() {
        synchronized (mLock) {
            return mBlcSubsystemSleepPercentHistory;
        }
    }

    /**
     * Each entry becomes "level/percent" plus a newline, and an empty map gives an empty string;
     * update uses this text for suspendHistory.
     */
    public String getBlcSubsystemSleepPercentHistoryString() {
        synchronized (mLock) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<Integer, PeriodSuspendPercent> entry : mBlcSubsystemSleepPercentHistory.entrySet()) {
                stringBuilder.append(entry.getKey() + "/" + entry.getValue().toString());
                stringBuilder.append("\n");
            }
            return stringBuilder.toString();
        }
    }

    @Override
    public SubSystemMetrics getData() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Builds a new list of the map's entries sorted by ascending battery level, because the map
     * itself has no order.
     */
    public ArrayList getPeriodSuspendPercentList() {
        synchronized (mLock) {
            ArrayList list = new ArrayList<>(mBlcSubsystemSleepPercentHistory.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<Integer, PeriodSuspendPercent>>() {
                @Override
                public int compare(Map.Entry<Integer, PeriodSuspendPercent> o1,
                        Map.Entry<Integer, PeriodSuspendPercent> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            return list;
        }
    }

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mMonitoring;
        }
    }

    /**
     * A null snapshot is logged and ignored. The map stores a separate SubSystemMetrics filled by
     * setTo, not the caller's object. For example, drains at level 80 and then 79 after
     * startMonitor: the first stores one snapshot and no percent, and the second compares the
     * level-80 snapshot with the new one and stores the percent under 79.
     */
    public void onBatteryLevelDrain(int baseLevel, SubSystemMetrics subSystemMetrics) {
        synchronized (mLock) {
            if (subSystemMetrics == null) {
                Log.d(TAG, "subSystemMetrics is null");
                return;
            }
            Log.d(TAG, "onBatteryLevelDrain level:" + baseLevel + "\n" + subSystemMetrics.toString());
            SubSystemMetrics temp = new SubSystemMetrics();
            temp.setTo(subSystemMetrics);
            mBlcSubSystemMetricsHistory.put(baseLevel, temp);
            mLastSubSystemMetrics.setTo(mCurSubSystemMetrics);
            mCurSubSystemMetrics.setTo(subSystemMetrics);
            Log.d(TAG, "size:" + mBlcSubSystemMetricsHistory.size());
            // Only the map size is checked, but the percent is built from the last and current
            // fields. A repeated level replaces its map entry, so the size does not grow.
            if (mBlcSubSystemMetricsHistory.size() >= 2) {
                PeriodSuspendPercent percent = new PeriodSuspendPercent(mLastSubSystemMetrics, mCurSubSystemMetrics);
                mBlcSubsystemSleepPercentHistory.put(baseLevel, percent);
            }
            // Saves after every drain, including the first one, which has no percent yet.
            syncToLocal();
        }
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String encodeString = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (encodeString != null) {
                // Base64.DEFAULT matches the flag that syncToLocal uses when encoding.
                byte[] decode = Base64.decode(encodeString, Base64.DEFAULT);
                Parcel parcel = ParcelUtils.unmarshall(decode);
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
        }
    }

    @Override
    public void startMonitor() {
        synchronized (mLock) {
            if (mMonitoring == false) {
                mMonitoring = true;
                mBlcSubSystemMetricsHistory.clear();
            } else {
                return;
            }
        }
    }

    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            if (mMonitoring == true) {
                mMonitoring = false;
            } else {
                return;
            }
            mBlcSubSystemMetricsHistory.clear();
            mBlcSubsystemSleepPercentHistory.clear();
            SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
        }
    }

    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }

    @Override
    public void update(Metrics parentMetrics) {
        update((SubSystemMetrics)parentMetrics);
    }

    /**
     * Fills the caller's object with a fresh sleep-state list and the text form of the percent
     * history; this monitor's own snapshots are left unchanged.
     */
    public void update(SubSystemMetrics subSystemMetrics) {
        if (subSystemMetrics == null) {
            return;
        } else {
            RpmManager.updatePowerStateSubsystemSleepStateList(subSystemMetrics);
            subSystemMetrics.suspendHistory = getBlcSubsystemSleepPercentHistoryString();
        }
    }
}
