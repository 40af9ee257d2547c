/*
 * Keeps one shared instance that counts started activities from lifecycle callbacks and tells
 * SessionManager when the app moves between foreground and background. register must be called
 * with the Application before any counting happens, and repeated calls do nothing. The foreground
 * flag limits the foreground signal to one per visible period. Each time the count drops back to
 * zero, the background signal is sent and the flag is cleared.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities started but not yet stopped; for example, starting A then B gives 2, and stopping
     * A leaves 1.
     */
    private int activityCount = 0;

    private boolean registered;

    private boolean foreground;

    private ForegroundTracker() {
        // no instance
    }

    public static ForegroundTracker getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isLastActivity() {
        return this.activityCount == 0;
    }

    private boolean isFirstActivity() {
        return this.activityCount == 1;
    }

    /**
     * Synchronized so that concurrent calls cannot add the callbacks twice, which would double
     * every count change.
     */
    public synchronized void register(Application app) {
        if (registered) {
            return;
        }
        app.registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires on the first resume while exactly one activity is started, e.g. A starting alone gives
        // count 1; later resumes are ignored until the app goes to background.
        if (isFirstActivity() && !this.foreground) {
            this.foreground = true;
            SessionManager.getInstance().onForeground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.activityCount--;
        // At zero the last started activity has stopped, so clearing foreground lets the next
        // first resume signal again.
        if (isLastActivity()) {
            this.foreground = false;
            SessionManager.getInstance().onBackground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    private static class InstanceHolder {
        private static final ForegroundTracker instance = new ForegroundTracker();
    }

}
