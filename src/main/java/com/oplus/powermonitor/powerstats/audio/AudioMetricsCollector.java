/*
 * Fills AudioMetrics snapshots from a Monitor, and starts that monitor on first use so its checks
 * are running whenever data is requested.
 */
package com.oplus.powermonitor.powerstats.audio;

import android.content.Context;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;

public class AudioMetricsCollector extends MetricsCollector {

    public static final String TAG = "AudioMetricsCollector";
    private Context mContext;
    private Monitor mMonitor;

    public AudioMetricsCollector(Context context, Monitor m) {
        mContext = context;
        mMonitor = m;
    }

    @Override
    public boolean getDataSnapshot(Metrics snapshot) {
        return getDataSnapshot((AudioMetrics) snapshot);
    }

    /**
     * Returns false only for a null snapshot. Otherwise it starts the monitor if it is not yet
     * running and lets the monitor copy its current data into the snapshot.
     */
    public boolean getDataSnapshot(AudioMetrics snapshot) {
        if (snapshot == null) {
            return false;
        }

        if (!mMonitor.isMonitoring()) {
            mMonitor.startMonitor();
        }
        mMonitor.update(snapshot);
        return true;
    }


    @Override
    public AudioMetrics createDataSnapshot() {
        return null;
    }
}
