/*
 * Measures flashlight on-time by registering a camera torch callback and running one state timer
 * while any camera reports its torch as on. The timer, the per-camera map and the monitoring flag
 * are guarded by mLock, and callbacks arrive on the Handler passed in. startMonitor registers the
 * callback, while stopMonitor unregisters it, resets the state and deletes the saved copy. Every
 * torch change saves the timer to shared preferences as a Base64 parcel, which readFromLocal
 * restores. update copies the timer's current value into a LightMetrics.
 */
package com.oplus.powermonitor.powerstats.light;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.core.StateTimerImpl;
import com.oplus.powermonitor.powerstats.utils.SharedPrefHelper;
import com.oplus.powermonitor.tools.ParcelUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName LightMonitor
 * Tracks how long the flashlight (torch) is on
 */
public class LightMonitor extends Monitor {

    public static final String TAG = "LightMonitor";

    /**
     * Shared-preference key for the saved Base64 parcel holding the timer.
     */
    public static final String KEY_CACHE_DATA = TAG + "_cache_data";
    private Context mContext;
    /**
     * Monitoring flag, read and written only while holding mLock.
     */
    private boolean mMortoring = false;
    private final Object mLock = new Object();
    private StateTimerImpl mFlashTimer;

    private class FlashTimer extends StateTimerImpl {
        public FlashTimer(String name){
            super(name);
        }
    }

    private CameraManager mCameraManager;
    private Handler mHandler;
    /**
     * Maps each camera id to the enabled state it last reported; stopMonitor clears it.
     */
    private Map mTorchModeMap = new HashMap<String, Boolean>();
    private CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.d(TAG, "onTorchModeChanged cameraId:" + cameraId + " enabled:" + enabled);
            synchronized(mLock) {
                // Keeping one entry per camera means one torch turning off does not stop the timer
                // while another is still on. Example: camera 0 on, camera 1 on, then camera 0 off
                // leaves any_enabled true, so the timer keeps running.
                mTorchModeMap.put(cameraId, enabled);
                boolean any_enabled = false;
                for (Map.Entry<String, Boolean> entry : ((Set<Map.Entry<String, Boolean>>)mTorchModeMap.entrySet())) {
                    if (entry.getValue() == true) {
                        any_enabled = true;
                    }
                }

                if(any_enabled == true) {
                    mFlashTimer.start();
                } else {
                    mFlashTimer.stop();
                }
                Log.d(TAG, "FlashTimer:" + mFlashTimer.update());
                // Kept after every change, so readFromLocal can restore it after a process kill.
                syncToLocal();
            }
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            // Unavailability is not recorded in mTorchModeMap, so that camera keeps its last
            // reported state there.
            super.onTorchModeUnavailable(cameraId);
        }
    };

    /**
     * The CameraManager is fetched once and cached. If the lookup throws or returns null, no
     * callback is registered and the timer never starts.
     */
    private void startObserver() {
        if (mCameraManager == null) {
            try {
                mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
            } catch (Exception e) {
                Log.w(TAG, "tryInitCamera Couldn't initialize e = " + e);
            }
        }

        if (mCameraManager != null) {
            // Torch callbacks are delivered on mHandler.
            mCameraManager.registerTorchCallback(mTorchCallback, mHandler);
            Log.d(TAG, "registerTorchCallback");
        }
    }

    /**
     * Keeps the cached CameraManager so the next startObserver can register again without another
     * lookup.
     */
    private void stopObserver() {
        if (mCameraManager != null) {
            mCameraManager.unregisterTorchCallback(mTorchCallback);
            Log.d(TAG, "unregisterTorchCallback");
        }
    }

    /**
     * Does not register anything; monitoring begins only when startMonitor is called.
     */
    public LightMonitor(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mFlashTimer = new FlashTimer("FlashTimer");
    }

    @Override
    public void dump() {

    }

    @Override
    public void dump(PrintWriter pw) {
        // Holds the lock so the timer is not changed by a torch callback while it is being
        // printed.
        synchronized(mLock) {
            pw.println(TAG);
            pw.println(mFlashTimer.toString());
            pw.println();
        }
    }

    @Override
    public LightMetrics getData() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }


    @Override
    public boolean isMonitoring() {
        synchronized(mLock) {
            return mMortoring;
        }
    }


    /**
     * Decodes the saved string with default Base64 flags, matching syncToLocal, and replaces
     * mFlashTimer with the restored one. A missing key only logs.
     */
    @Override
    public void readFromLocal() {
        Log.d(TAG, "readFromLocal");
        synchronized(mLock) {
            String dataString = SharedPrefHelper.
                    getString(mContext, KEY_CACHE_DATA, null);
            if (dataString != null) {
                Parcel parcel = ParcelUtils.unmarshall(Base64.decode(dataString, 0));
                readFromParcel(parcel);
                parcel.recycle();
            } else {
                Log.d(TAG, "readFromLocal no data");
            }
        }

    }


    @Override
    public void startMonitor() {
        synchronized(mLock) {
            // Guarded by the flag, so repeated calls register the torch callback only once.
            if (mMortoring == false) {
                mMortoring = true;
                startObserver();
            }
        }
    }

    @Override
    public void stopMonitor() {
        synchronized(mLock) {
            if (mMortoring == true) {
                mMortoring = false;
                // Stops and zeroes the timer, clears the camera map and deletes the saved copy, so
                // a later readFromLocal finds nothing to restore.
                mFlashTimer.stop();
                mFlashTimer.reset();
                mTorchModeMap.clear();
                stopObserver();
                SharedPrefHelper.remove(mContext, KEY_CACHE_DATA);
            }
        }
    }

    @Override
    public void syncToLocal() {
        synchronized(mLock) {
            Parcel parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            writeToParcel(parcel, 0);
            // marshall copies the data into a byte array, so the parcel can be recycled before the
            // bytes are stored.
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            SharedPrefHelper.putString(mContext, KEY_CACHE_DATA, Base64.encodeToString(bytes, 0));
        }
    }

    
    @Override
    public void update(Metrics metrics) {
        update((LightMetrics)metrics);
    }

    public void update(LightMetrics lightMetrics) {
        synchronized(mLock) {

            // A null argument is ignored, and the timer is still read under the lock so it matches
            // the callback's changes.
            if (lightMetrics != null) {
                lightMetrics.flashLightOnTime = mFlashTimer.update();
            }
        }
    }

    private void readFromParcel(Parcel parcel) {
        try {
            // The leading long is the save-time clock value written by writeToParcel; it is read
            // only to move past it to the timer data.
            parcel.readLong();
            // If parsing throws, the assignment is skipped and the previous timer stays in place.
            mFlashTimer = StateTimerImpl.CREATOR.createFromParcel(parcel);
        } catch (Exception e) {
            Log.e(TAG, "readFromParcel failed, " + e.getMessage());
        }
    }

    private void writeToParcel(Parcel dest, int flags) {
        try {
            // Writes the elapsedRealtime at save time, then the timer; readFromParcel expects this
            // same order.
            dest.writeLong(SystemClock.elapsedRealtime());
            mFlashTimer.writeToParcel(dest,flags);
        } catch (Exception e) {
            Log.e(TAG, "writeToParcel failed, " + e.getMessage());
        }
    }
}
