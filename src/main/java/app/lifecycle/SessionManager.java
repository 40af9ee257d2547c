/*
 * Times one foreground session at a time in a singleton. onForeground stamps the start in elapsed
 * realtime, and onBackground logs how long the session ran and resets the stamp. Both methods are
 * synchronized on the one instance.
 */
package app.lifecycle;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * A session runs from the app coming to the foreground to its going to the background, as
 * ForegroundTracker reports them.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";

    /**
     * -1 means no session is open; elapsedRealtime counts from boot, so wall-clock changes do not
     * skew the duration.
     */
    private long mSessionStart = -1;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void onForeground(Context context) {
        mSessionStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "session started: " + context.getPackageName());
    }

    public synchronized void onBackground(Context context) {
        // A background call with no open session logs nothing, and neither does a second one in a
        // row.
        if (mSessionStart >= 0) {
            Log.d(TAG, "session ended after " + (SystemClock.elapsedRealtime() - mSessionStart)
                    + " ms: " + context.getPackageName());
        }
        mSessionStart = -1;
    }

    private static class InstanceHolder {
        private static final SessionManager instance = new SessionManager();
    }
}
