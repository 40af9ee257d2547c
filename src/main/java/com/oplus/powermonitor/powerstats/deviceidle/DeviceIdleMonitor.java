/*
 * Measures how long two Settings.System flags stay in given states by watching them with a
 * ContentObserver and driving one StateTimerImpl per flag. startMonitor registers the observer and
 * reads both settings at once. Each later change reruns updateSettings, which starts or stops the
 * matching timer, stores both raw flag values and persists the timers as a Base64 Parcel in shared
 * preferences. update copies running totals into a DeepSleepMetrics, readFromLocal restores the
 * timers from that cache, and stopMonitor unregisters, resets the timers and deletes the cache.
 */
package com.oplus.powermonitor.powerstats.deviceidle;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.core.StateTimerImpl;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;

public class DeviceIdleMonitor extends Monitor {
    public String TAG = DeviceIdleMonitor.class.getSimpleName();
    private Context mContext;
    /**
     * Guards the status fields, timers and mIsMonitoring; observer callbacks, snapshots and
     * persistence all synchronize on it, and the nested entry from startMonitor into
     * updateSettings works because Java monitors are reentrant.
     */
    private Object mLock;
    private boolean mRegisterObserver = false;
    private SettingObserver mSettingObserver;
    public static final String KEY_DeepSleepNetworkTypeUri = "oplus_deepsleep_network_type";
    private final Uri mDeepSleepNetworkUri = Settings.System.getUriFor(KEY_DeepSleepNetworkTypeUri);

    public static final String KEY_DeepSleepStatusUri = "oplus_deep_sleep_status";
    private final Uri mDeepSleepUri = Settings.System.getUriFor(KEY_DeepSleepStatusUri);
    public static final String KEY_CACHE_DATA = "DeviceIdleMonitor_cache_data";

    private int mDeepSleepNetworkStatus = 0;
    private int mDeepSleepStatus = 0;
    private StateTimerImpl mDeepSleepNetworkDisconnectTimer;
    private StateTimerImpl mDeepSleepStatusOnTimer;
    private boolean mIsMonitoring = false;

    public DeviceIdleMonitor(Context context) {
        super();
        mContext = context;
        mLock = new Object();
        mDeepSleepNetworkDisconnectTimer = new StateTimerImpl("DeepSleepNetworkDisconnectTimer");
        mDeepSleepStatusOnTimer = new StateTimerImpl("DeepSleepStatusOnTimer");
    }

    @Override
    public String getName(){
        return DeviceIdleMonitor.class.getSimpleName();
    }

    /**
     * Expects the layout from writeToParcel: an elapsed-realtime long, then the network-disconnect
     * timer, then the status-on timer; a failure is printed and swallowed, which can leave only
     * the first timer replaced.
     */
    private void readFromParcel(Parcel in) {
        try {
            // skip the elapsed time stored at write
            in.readLong();
            mDeepSleepNetworkDisconnectTimer = (StateTimerImpl) StateTimerImpl.CREATOR.createFromParcel(in);
            mDeepSleepStatusOnTimer = (StateTimerImpl) StateTimerImpl.CREATOR.createFromParcel(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the current elapsedRealtime followed by both timers, in the order readFromParcel
     * consumes them.
     */
    private void writeToParcel(Parcel out, int flags) {
        try {
            long t = SystemClock.elapsedRealtime();
            out.writeLong(t);
            mDeepSleepNetworkDisconnectTimer.writeToParcel(out, flags);
            mDeepSleepStatusOnTimer.writeToParcel(out,flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one shared observer for both URIs with descendant notification on, then reads both
     * settings at once so the timers reflect the current state without waiting for a change; the
     * flag prevents double registration.
     */
    private void registerContentObserver() {
        if (mRegisterObserver == false) {
            mSettingObserver = new SettingObserver();
            mContext.getContentResolver().registerContentObserver(mDeepSleepNetworkUri, true, mSettingObserver);
            mContext.getContentResolver().registerContentObserver(mDeepSleepUri, true, mSettingObserver);
            mRegisterObserver = true;
            Log.d(TAG, "registerContentObserver");
            updateSettings(mDeepSleepUri);
            updateSettings(mDeepSleepNetworkUri);
        }
    }

    private void unregisterContentObserver() {
        if (mRegisterObserver) {
            // One unregister call removes the shared observer from both URIs.
            mContext.getContentResolver().unregisterContentObserver(mSettingObserver);
            mRegisterObserver = false;
            Log.d(TAG, "unregisterContentObserver");
        }
    }

    /**
     * For the network-type key any nonzero value runs the disconnect timer and zero stops it; for
     * the status key 1 starts and 0 stops the status-on timer, and any other value leaves it as it
     * was. Both stored flag values and the timer cache are written on every call, even when the
     * URI matches neither key.
     */
    private void updateSettings(Uri uri) {
        synchronized (mLock) {
            if(mDeepSleepNetworkUri.equals(uri)) {
                mDeepSleepNetworkStatus = Settings.System.getInt(mContext.getContentResolver(), "oplus_deepsleep_network_type", 0);
                Log.d(TAG, "DeepSleepNetworkStatus=" + mDeepSleepNetworkStatus);
                if (mDeepSleepNetworkStatus == 0) {
                    mDeepSleepNetworkDisconnectTimer.stop();
                } else if (mDeepSleepNetworkStatus != 0) {
                    mDeepSleepNetworkDisconnectTimer.start();
                }
                Log.d(TAG, "DeepSleepNetworkDisconnectTimer:"+ mDeepSleepNetworkDisconnectTimer.update() + " ms");
            } else if (mDeepSleepUri.equals(uri)){
                mDeepSleepStatus = Settings.System.getInt(mContext.getContentResolver(), "oplus_deep_sleep_status", 0);
                Log.d(TAG, "deepSleepStatus=" + mDeepSleepStatus);
                if (mDeepSleepStatus == 1) {
                    mDeepSleepStatusOnTimer.start();
                } else if (mDeepSleepStatus == 0) {
                    mDeepSleepStatusOnTimer.stop();
                }
                Log.d(TAG, "DeepSleepStatusOnTimer:"+mDeepSleepStatusOnTimer.update() + " ms");
            }
            SharedPrefHelper.putInt(mContext, KEY_DeepSleepNetworkTypeUri, mDeepSleepNetworkStatus);
            SharedPrefHelper.putInt(mContext, KEY_DeepSleepStatusUri, mDeepSleepStatus);
            syncToLocal();
        }
    }

    private class SettingObserver extends ContentObserver {

        public SettingObserver() {
            // With a null Handler, onChange is not posted to a looper but runs on the delivering
            // thread, so updateSettings serializes through mLock.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Without a URI the change cannot be tied to either key, so the forwarded null is
            // ignored below.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if(uri == null){
                return;
            }
            updateSettings(uri);
        }
    }

    @Override
    public void startMonitor() {
        synchronized (mLock) {
            if(!mIsMonitoring) {
                registerContentObserver();
                mIsMonitoring = true;
            }
        }
    }

    @Override
    public void stopMonitor() {
        synchronized (mLock) {
            // Also zeros the stored network status and removes the persisted timer cache, so a
            // later readFromLocal finds nothing to restore.
            if(mIsMonitoring) {
                unregisterContentObserver();
                mIsMonitoring = false;
                mDeepSleepNetworkStatus = 0;
                mDeepSleepNetworkDisconnectTimer.reset();
                mDeepSleepStatusOnTimer.reset();
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
            }
        }
    }

    @Override
    public boolean isMonitoring() {
        synchronized (mLock) {
            return mIsMonitoring;
        }
    }

    @Override
    public DeepSleepMetrics getData() {
        return null;
    }

    @Override
    public void update(Metrics outData) {
        update((DeepSleepMetrics) outData);
    }

    /**
     * Only the two deep-sleep totals are written, taken from each timer's update() value under the
     * lock; the four idle fields of outData keep whatever they held.
     */
    public void update(DeepSleepMetrics outData) {
        //## 算最新数据
        synchronized (mLock) {
            outData.totalDeepSleepNetworkDisconnectedTime = mDeepSleepNetworkDisconnectTimer.update();
            outData.totalDeepSleepStatusOnTime = mDeepSleepStatusOnTimer.update();
        }
    }

    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized (mLock) {
            // A missing cache only logs; otherwise the Base64 text is decoded and unmarshalled
            // into a Parcel that readFromParcel consumes before it is recycled.
            String localCacheData = SharedPrefHelper.getString(mContext, KEY_CACHE_DATA, null);
            if (localCacheData != null) {
                Parcel parcel = ParcelUtils.unmarshall(Base64.decode(localCacheData, Base64.DEFAULT));
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
        }
    }

    @Override
    public void syncToLocal() {
        synchronized (mLock) {
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            writeToParcel(parcel, 0);
            // The bytes are copied out before recycle, then stored as Base64 text under
            // KEY_CACHE_DATA, replacing the previous cache.
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            String eventParam = Base64.encodeToString(bytes, Base64.DEFAULT);
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, eventParam);
        }
    }

    @Override
    public void dump(){
    }

    @Override
    public void dump(PrintWriter pw){
        // Prints the status-on timer before the network-disconnect timer, each through its
        // toString, then a blank line.
        synchronized(mLock){
            pw.println(TAG);
            pw.println(mDeepSleepStatusOnTimer.toString());
            pw.println(mDeepSleepNetworkDisconnectTimer.toString());
            pw.println();
        }
    }
}
