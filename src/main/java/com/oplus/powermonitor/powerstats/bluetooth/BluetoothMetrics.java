/*
 * Bluetooth-specific Metrics type whose raw Metrics overrides each cast their argument to
 * BluetoothMetrics and pass it to the typed overload of the same operation, so passing any other
 * Metrics subclass throws ClassCastException.
 */
package com.oplus.powermonitor.powerstats.bluetooth;

import com.oplus.powermonitor.powerstats.core.Metrics;

public class BluetoothMetrics extends Metrics {
    @Override
    public Metrics setTo(Metrics metrics) {
        return setTo((BluetoothMetrics) metrics);
    }

    public BluetoothMetrics setTo(BluetoothMetrics metrics) {
        return null;
    }

    @Override
    public Metrics sum(Metrics metrics) {
        return sum((BluetoothMetrics) metrics);
    }

    public BluetoothMetrics sum(BluetoothMetrics metrics) {
        return null;
    }

    @Override
    public Metrics diff(Metrics metrics) {
        return diff((BluetoothMetrics) metrics);
    }

    public BluetoothMetrics diff(BluetoothMetrics metrics) {
        return null;
    }
}
