/*
 * Samples device logging state on a handler's looper at a fixed interval, keeps the samples in a
 * history list, and stores that history and the sample count in shared preferences as a
 * Base64-encoded Parcel. startMonitor posts the first check. Each check records one InstantStatus,
 * saves, and reposts itself until the sample limit is reached. stopMonitor cancels the task and
 * clears both the memory and the stored copy. The shared fields are guarded by mLock, and
 * readFromLocal can restore a saved count, so a restored count at the limit stops any further
 * samples.
 */
package com.oplus.powermonitor.powerstats.instantstatus;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.oplus.powermonitor.powerstats.PolicyManager;
import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.NetworkUtils;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;
import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class InstantStatusMonitor extends Monitor<InstantStatusMetrics> {

    public static final String TAG = "InstantStatusMonitor";

    public static final String KEY_CACHE_DATA = TAG + "_cache_data";


    public static final int CHECK_MAX_COUNT = 4;

    private Context mContext;
    private boolean mMonitoring = false;
    private List mInstantStatusCheckHistory = new ArrayList<InstantStatus>();
    /**
     * Delay between checks in milliseconds, 120000 by default. startMonitor lowers it to 6000 in
     * debug mode and nothing sets it back, so with four samples a normal run ends about 8 minutes
     * after start.
     */
    private long mCheckInterval = 2 * 60 * 1000L;
    private final Object mLock = new Object();
    /**
     * Samples per monitoring session; the check task stops reposting once mHasCheckTimes reaches
     * this.
     */
    private int mCheckMaxTimes = CHECK_MAX_COUNT;
    /**
     * Samples taken so far; stopMonitor resets it to zero and readFromLocal overwrites it.
     */
    private int mHasCheckTimes = 0;
    /**
     * Set when the first check is posted, so repeated startMonitor calls cannot queue a second
     * task chain.
     */
    private boolean mChecking = false;
    private WorkHandler mHandler;
    /**
     * A single Runnable instance, so removeCallbacks in stopMonitor can find and cancel the
     * pending post.
     */
    private InstanceStatusCheckTask mStatusCheckTask = new InstanceStatusCheckTask();
    private static final String DEF_WEAR_DEVICE_LIST = "OPPO Watch;OnePlus Watch";

    public InstantStatusMonitor(Context context, Looper l) {
        mContext = context;
        mHandler = new WorkHandler(l);
    }

    /**
     * With the limit at 4, runs one to four each add a sample, save and repost, and the fifth run
     * returns without reposting, ending the chain. If monitoring has stopped, a run also ends
     * without reposting.
     */
    private class InstanceStatusCheckTask implements Runnable {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mHasCheckTimes >= mCheckMaxTimes) {
                    return;
                }
                synchronized (mLock) {
                    if (mMonitoring) {
                        InstantStatus instantStatus = InstantStatusMonitor.this.updateInstantStatusMonitor();
                        mInstantStatusCheckHistory.add(instantStatus);
                        mHasCheckTimes++;
                        Log.d(TAG, "hasCheckTimes:" + mHasCheckTimes + " status:" + instantStatus.toString());
                        syncToLocal();
                        mHandler.postDelayed(InstantStatusMonitor.this.mStatusCheckTask, mCheckInterval);
                    }
                }
            }
        }
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Matches by substring against the semicolon-separated default names, so "OPPO Watch 2" counts
     * as known; a null or empty name returns false.
     */
    private boolean isKnownWearDevice(Context context, String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }

        // The stored list is read but not used; the default list always applies
        SharedPrefHelper.getString(context, "WearDeviceNameList", "");
        String wearDeviceNameList = "";
        if (TextUtils.isEmpty(wearDeviceNameList)) {
            wearDeviceNameList = DEF_WEAR_DEVICE_LIST;
        }

        String[] wearDeviceNameArr = wearDeviceNameList.split(";");
        if (wearDeviceNameArr != null) {
            for (String name : wearDeviceNameArr) {
                if (deviceName.contains(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only for the hands-free, uncategorised audio/video and wearable-headset device classes.
     */
    private boolean doesAudioClassMatchSink(BluetoothClass btClass) {
        int deviceClass = btClass.getDeviceClass();

        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
            return true;
        }

        return false;
    }

    /**
     * True only for the six wearable device classes listed; any other class, including audio
     * devices, returns false.
     */
    private boolean doesWearableClassMatchSink(BluetoothClass btClass) {
        int deviceClass = btClass.getDeviceClass();
        if (deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH
                || deviceClass == BluetoothClass.Device.WEARABLE_PAGER
                || deviceClass == BluetoothClass.Device.WEARABLE_JACKET
                || deviceClass == BluetoothClass.Device.WEARABLE_HELMET
                || deviceClass == BluetoothClass.Device.WEARABLE_GLASSES
                || deviceClass == BluetoothClass.Device.WEARABLE_UNCATEGORIZED) {
            return true;
        }
        return false;
    }

    /**
     * Builds a mask from live system state: modem logging sets the modem bit, the Bluetooth log
     * property sets both the BT and ICS bits, and the panic property sets the logkit bit. For
     * example, btlog "1" with the rest off gives mask 12, which renders as "bt/ics/". The details
     * string is always "{}".
     */
    @NonNull
    private InstantStatus updateInstantStatusMonitor() {

        StringBuilder builder = new StringBuilder();
        builder.append("{");

        long state = 0;
        if (NetworkUtils.isModemLogOn()) {
            state |= InstantStatusClass.SPECIAL_LOG_TYPE_ON_MODEM;
        }

        if (SystemPropertiesHelper.getStringProperty("persist.sys.btlog.enable", "0").equals("1")) {
            state |= InstantStatusClass.SPECIAL_LOG_TYPE_ON_BT;
        }

        if (SystemPropertiesHelper.getStringProperty("persist.sys.btlog.enable", "0").equals("1")) {
            state |= InstantStatusClass.SPECIAL_LOG_TYPE_ON_ICS;
        }

        if (SystemPropertiesHelper.getBooleanProperty("persist.sys.assert.panic", false)) {
            state |= InstantStatusClass.OPLUS_LOGKIT_ON;
        }

        builder.append("}");

        InstantStatus instantStatus = new InstantStatus(System.currentTimeMillis(), state, builder.toString());

        return instantStatus;
    }

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mMonitoring;
        }
    }

    /**
     * Only the first call after construction or stop schedules a check. The debug interval is set
     * before posting, so it also applies to the first delay.
     */
    @Override
    public void startMonitor() {
        synchronized (mLock) {
            Log.d(TAG, "startMonitor " + mChecking);
            if (!mMonitoring) {
                mMonitoring = true;
                if (!mChecking) {
                    if (PolicyManager.getInstance().isDebugMode()) {
                        mCheckInterval = 6 * 1000L;
                    }
                    mHandler.postDelayed(mStatusCheckTask, mCheckInterval);
                    mChecking = true;
                }
            }
        }
    }

    /**
     * Clears the history and the persisted copy, so a later readFromLocal finds nothing and the
     * next startMonitor begins a fresh run of samples from zero.
     */
    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            if (mMonitoring) {
                Log.d(TAG, "stopMonitor");
                mMonitoring = false;
                mChecking = false;
                mHasCheckTimes = 0;
                mInstantStatusCheckHistory.clear();
                mHandler.removeCallbacks(mStatusCheckTask);
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
            }
        }
    }

    @Override
    public InstantStatusMetrics getData() {
        return null;
    }

    /**
     * Appends the full current history to the caller's list on every call, then saves; a null
     * argument or a null list throws.
     */
    @Override
    public void update(InstantStatusMetrics sum) {
        synchronized (mLock) {
            sum.instantStatusList.addAll(mInstantStatusCheckHistory);
            syncToLocal();
        }
    }

    /**
     * Clears only the history, leaving the sample count and the stored copy unchanged.
     */
    private void reset() {
        synchronized (mLock) {
            mInstantStatusCheckHistory.clear();
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Prints the counters and then each sample while holding the lock, so the task cannot add to
     * the list during the loop.
     */
    @Override
    public void dump(PrintWriter writer) {
        synchronized (mLock) {
            writer.println(TAG);
            writer.println("mHasCheckTimes:" + mHasCheckTimes);
            writer.println("mCheckMaxTimes:" + mCheckMaxTimes);
            writer.println("mChecking:" + mChecking);
            writer.println("mCheckInterval:" + mCheckInterval);
            for (InstantStatus instantStatus : (List<InstantStatus>) mInstantStatusCheckHistory) {
                writer.println(instantStatus);
            }
            writer.println();
        }
    }

    @Override
    public void dump() {

    }

    /**
     * The layout is an elapsed-realtime timestamp, the sample count, then the typed history, and
     * readFromParcel must read in the same order. Any exception is logged, not rethrown.
     */
    private void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeLong(SystemClock.elapsedRealtime());
            dest.writeInt(mHasCheckTimes);
            dest.writeTypedList(mInstantStatusCheckHistory);
        } catch (Exception ex) {
            Log.e(TAG, "writeToParcel failed, " + ex.getMessage());
        }
    }

    /**
     * The count is assigned before the list is read, so a failure inside readTypedList keeps the
     * new count with an empty or partial history.
     */
    private void readFromParcel(Parcel in) {
        try {
            // skip the saved timestamp
            in.readLong();
            mHasCheckTimes = in.readInt();
            mInstantStatusCheckHistory = new ArrayList<InstantStatus>();
            in.readTypedList(mInstantStatusCheckHistory, InstantStatus.CREATOR);
        } catch (Exception ex) {
            Log.e(TAG, "readFromParcel failed, " + ex.getMessage());
        }
    }

    /**
     * Serialises the count and history and stores them as Base64 text under KEY_CACHE_DATA,
     * replacing any earlier copy. It runs after every sample and every update.
     */
    @Override
    public void syncToLocal() {
        Log.d(TAG, "syncToLocal");
        synchronized (mLock) {
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            writeToParcel(parcel, 0);
            // marshall copies the parcel's bytes, so the parcel can be recycled right after this
            // line.
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            String dataBase64String = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (dataBase64String != null) {
                byte[] dataBytes = android.util.Base64.decode(dataBase64String, Base64.DEFAULT);
                Parcel parcel = ParcelUtils.unmarshall(dataBytes);
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
        }
    }
}
