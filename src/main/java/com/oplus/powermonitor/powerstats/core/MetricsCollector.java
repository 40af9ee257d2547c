/*
 * Creates a typed Metrics snapshot and fills a given one, returning a boolean.
 */
package com.oplus.powermonitor.powerstats.core;

public abstract class MetricsCollector<T extends Metrics> {
    public abstract T createDataSnapshot();
    public abstract boolean getDataSnapshot(T snapshot);
}
