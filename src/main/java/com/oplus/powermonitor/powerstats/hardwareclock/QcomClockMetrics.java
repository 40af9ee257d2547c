/*
 * Carries one clock's name, prepare and enable counts and frequency as a Metrics subtype. Each
 * generic setTo, diff and sum casts its argument to this class and forwards it to the typed
 * overload, so another Metrics subclass causes ClassCastException.
 */
package com.oplus.powermonitor.powerstats.hardwareclock;

import com.oplus.powermonitor.powerstats.core.Metrics;

public class QcomClockMetrics extends Metrics {
    public String  name;
    public long    prepareCount;
    public long    enableCount;
    public long    freq;

    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((QcomClockMetrics) metrics);
    }

    public QcomClockMetrics setTo(QcomClockMetrics metrics) {
        return null;
    }

    @Override
    public Metrics diff(Metrics metrics) {
        return diff((QcomClockMetrics) metrics);
    }

    public QcomClockMetrics diff(QcomClockMetrics metrics) {
        return null;
    }

    @Override
    public Metrics sum(Metrics metrics) {
        return sum((QcomClockMetrics) metrics);
    }

    public QcomClockMetrics sum(QcomClockMetrics metrics) {
        return null;
    }
}
