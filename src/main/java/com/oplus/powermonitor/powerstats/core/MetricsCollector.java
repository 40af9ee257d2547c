package com.oplus.powermonitor.powerstats.core;

public abstract class MetricsCollector {
    public abstract Metrics createDataSnapshot();
    /**
     * Fills the passed snapshot in place instead of returning a new one.
     */
    public abstract boolean getDataSnapshot(Metrics snapshot);
}
