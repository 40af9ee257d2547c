package com.oplus.powermonitor.powerstats.core;

public abstract class Metrics {
    /**
     * BluetoothMetrics casts the argument to its own type, so both operands must be the same
     * subclass.
     */
    public abstract Metrics setTo(Metrics data);
    public abstract Metrics sum(Metrics data);
    public abstract Metrics diff(Metrics data);
}
