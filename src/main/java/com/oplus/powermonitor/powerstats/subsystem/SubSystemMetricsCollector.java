/*
 * Fills a caller-supplied SubSystemMetrics with the current subsystem sleep counters.
 * getDataSnapshot starts the Monitor on first use if it is not yet running and stamps the snapshot
 * time. It then lets the Monitor populate the snapshot or, without a Monitor, reads through
 * RpmManager.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.os.SystemClock;

import com.oplus.powermonitor.powerstats.core.Metrics;
import com.oplus.powermonitor.powerstats.core.MetricsCollector;
import com.oplus.powermonitor.powerstats.core.Monitor;
import com.oplus.powermonitor.powerstats.utils.RpmManager;

public class SubSystemMetricsCollector extends MetricsCollector {
    public static final String TAG = "SubSystemMetricsCollector";
    private Monitor mMonitor;

    public SubSystemMetricsCollector(Monitor monitor) {
        this.mMonitor = monitor;
    }

    @Override // com.oplus.powermonitor.powerstats.core.MetricsCollector
    public boolean getDataSnapshot(Metrics out) {
        return getDataSnapshot((SubSystemMetrics) out);
    }

    public boolean getDataSnapshot(SubSystemMetrics out) {
        if (out == null) {
            return false;
        }
        Monitor monitor = this.mMonitor;
        // With a null Monitor the start is skipped and the RpmManager branch below does the
        // reading.
        if (monitor != null && !monitor.isMonitoring()) {
            this.mMonitor.startMonitor();
        }
        // The time is stamped before the counters are read.
        out.eventTime = SystemClock.elapsedRealtime();
        Monitor currentMonitor = this.mMonitor;
        if (currentMonitor != null) {
            currentMonitor.update(out);
        } else {
            RpmManager.updatePowerStateSubsystemSleepStateList(out);
        }
        // Success only means the list reference is non-null, not that any entries were read.
        if (out.powerStateSubsystemSleepStateList != null) {
            return true;
        }
        return false;
    }

    @Override // com.oplus.powermonitor.powerstats.core.MetricsCollector
    public SubSystemMetrics createDataSnapshot() {
        return null;
    }
}
