/*
 * Wraps the platform SystemHealthManager, which is fetched once from the constructor's Context,
 * and hands out per-UID HealthStats snapshots.
 */
package com.oplus.powermonitor.powerstats.health;

import android.content.Context;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.util.Log;

public class SystemHealthManagerHelper {

    public static final String TAG = "SystemHealthManagerHelper";

    private final SystemHealthManager mHealthy;
    private Context mContext;

    public SystemHealthManagerHelper(Context context) {
        mContext = context;
        mHealthy = context.getSystemService(SystemHealthManager.class);
    }

    /**
     * Returns null both when the service was unavailable at construction and when the platform
     * refuses the snapshot with a SecurityException, so callers must handle null and cannot tell
     * the two cases apart.
     */
    public HealthStats takeUidSnapshot(Context context, int uid) {
        try {
            if (mHealthy != null) {
                return mHealthy.takeUidSnapshot(uid);
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "takeUidSnapshot failed," + ex.getMessage());
        }
        return null;
    }
}
