/*
 * Keeps the process alive while named tags hold it and, once the last tag is released and the
 * deadline has not passed, asks it to kill itself. acquire adds a tag once, cancels any pending
 * kill message and can post a what=0 message that releases the tag after 20 minutes. release drops
 * the tag, recomputes isActive from the deadline and, when the count reaches zero, calls
 * trySelfKill, which posts what=1 one minute later. The main-looper handler checks isReadyToKill
 * again before killing. All state is static and shared through the singleton, and lock guards the
 * counters.
 */
package com.oplus.powermonitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ServiceLifeManager {

    private static final String TAG = "ServiceLifeManager";

    private static final Object lock = new Object();

    /**
     * Tags currently held; activeCount changes only together with this list, so it equals the
     * list's size.
     */
    private static List activeTags;

    private static int activeCount = 0;

    /**
     * Created by the private constructor, so it stays null until getInstance has been called once.
     */
    private static Handler handler = null;
    private static volatile ServiceLifeManager instance = null;
    private static boolean isActive = true;
    /**
     * Compared with SystemClock.elapsedRealtime, so it is a point in milliseconds since boot; the
     * default 600,000 is ten minutes after boot.
     */
    private static long deadline = 10*60*1000;

    /**
     * Double-checked locking on the volatile instance; it reuses the same lock that guards the
     * counters.
     */
    public static ServiceLifeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceLifeManager();
                }
            }
        }
        return instance;
    }

    private ServiceLifeManager() {
        handler = new MessageHandler(Looper.getMainLooper());
        activeTags = new ArrayList();
    }

    private boolean isBeforeDeadline() {
        // With deadline 600,000, an uptime of 599,999 ms returns true and 600,001 returns false;
        // zero or a negative deadline always returns false, so no kill is scheduled.
        return deadline > 0 && SystemClock.elapsedRealtime() <= deadline;
    }

    private boolean isReadyToKill() {
        synchronized (lock) {
            return activeCount == 0 && isBeforeDeadline();
        }
    }

    private void scheduleKill() {
        // The kill runs only if the handler's check still passes after the minute; an acquire
        // within that minute removes this message.
        handler.sendEmptyMessageDelayed(1, 60 * 1000);
    }

    // A negative deadline keeps the manager active; zero or an expired deadline deactivates it.
    private void updateActiveState() {
        if (deadline == 0) {
            isActive = false;
        } else if (deadline > 0 && SystemClock.elapsedRealtime() > deadline) {
            isActive = false;
        } else {
            isActive = true;
        }
    }

    public void setDeadline(long deadline) {
        // Written outside lock, and isActive follows immediately, before any further release or
        // acquire.
        ServiceLifeManager.deadline = deadline;
        updateActiveState();
    }

    public void release(String tag) {
        synchronized (lock) {
            Log.d(TAG,"release: " + tag + " sActiveService:" + activeCount);
            // Unknown tags, or a release when the count is already zero, are only logged, so
            // repeated releases cannot drive the count negative.
            if (activeCount > 0 && activeTags.contains(tag)) {
                activeCount--;
                activeTags.remove(tag);
                Log.d(TAG,"sActiveService:" + activeCount + " sIsActive:" + isActive);
                updateActiveState();
                Log.d(TAG,"final sActiveService:" + activeCount + " sIsActive:" + isActive);
                // With a negative deadline isActive stays true and trySelfKill is reached, but
                // isReadyToKill then refuses and only logs.
                if (activeCount <= 0 && isActive) {
                    trySelfKill();
                }
            } else {
                Log.d(TAG,"release: no this tag");
            }
        }
    }

    public void acquire(String tag, boolean enable) {
        synchronized (lock) {
            Log.d(TAG,"acquire: " + tag);

            //remove pending kill msg on acquire
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
                Log.d(TAG,"remove kill-msg");
            }

            // Acquiring a tag that is already held does not raise the count, so one release frees
            // it.
            if (!activeTags.contains(tag)) {
                activeTags.add(tag);
                activeCount++;
            }

            if (enable) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = tag;
                Bundle bundle = new Bundle();
                bundle.putString("tag", tag);
                msg.setData(bundle);
                // Re-acquiring the same tag replaces its pending timeout, so the 20 minutes
                // restart instead of two releases being queued.
                if (handler.hasEqualMessages(0, tag)) {
                    handler.removeEqualMessages(0, tag);
                    Log.d(TAG,"reAcquire: "+ tag);
                }
                // 20 × 60 × 1000 = 1,200,000 ms; when it fires, the handler releases the tag read
                // from the bundle.
                handler.sendMessageDelayed(msg, 20*60*1000);
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void selfKill() {
        Log.d(TAG,"PowerMonitor selfKill!");
        Process.killProcess(Process.myPid());
    }

    public void trySelfKill() {
        synchronized (lock) {
            Log.d(TAG,"tryToSelfKill: ");
            if (isReadyToKill()) {
                scheduleKill();
            } else {
                Log.d(TAG,"not ready to kill PowerMonitor :" + activeCount);
            }
        }
    }

    /**
     * Dispatches three message codes: 0 releases a tag, 1 kills the process only if still ready,
     * and 2 kills it unconditionally.
     */
    public static class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            ServiceLifeManager instance = ServiceLifeManager.getInstance();
            if (what == 0) {
                instance.release(msg.getData().getString("tag"));
                return;
            }

            if (1 == what) {
                // Checked again because the count or the deadline may have changed during the
                // one-minute delay.
                if (ServiceLifeManager.getInstance().isReadyToKill()) {
                    instance.selfKill();
                    return;
                }
                return;
            }

            if (2 == what) {
                instance.selfKill();
            }
        }
    }
}
