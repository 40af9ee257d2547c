/*
 * Holds per-wakeup-type totals keyed by type name, each with a mutable count that callers add
 * into.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import java.util.HashMap;

@SuppressWarnings("serial")
public class WakeUpSummaryStats extends HashMap<String, WakeUpSummaryStats.Entry> {

    public static class Entry {
        public long mCount;

        public Entry(long count) {
            this.mCount = count;
        }
    }
}
