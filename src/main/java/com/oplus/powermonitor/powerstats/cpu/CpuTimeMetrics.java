/*
 * Metrics subtype whose generic sum, diff and setTo overrides cast their argument to
 * CpuTimeMetrics and forward it to the matching typed overloads.
 */
package com.oplus.powermonitor.powerstats.cpu;

import com.oplus.powermonitor.powerstats.core.Metrics;

public class CpuTimeMetrics extends Metrics {

    @Override
    public Metrics sum(Metrics other) {
        // The cast throws ClassCastException for any other Metrics subtype, while a null argument
        // passes through to the typed overload.
        return sum((CpuTimeMetrics) other);
    }

    public CpuTimeMetrics sum(CpuTimeMetrics other) {
        return null;
    }

    @Override
    public Metrics diff(Metrics other) {
        return diff((CpuTimeMetrics) other);
    }

    public CpuTimeMetrics diff(CpuTimeMetrics other) {
        return null;
    }

    @Override
    public Metrics setTo(Metrics other) {
        return setTo((CpuTimeMetrics) other);
    }

    public CpuTimeMetrics setTo(CpuTimeMetrics other) {
        return null;
    }
}
