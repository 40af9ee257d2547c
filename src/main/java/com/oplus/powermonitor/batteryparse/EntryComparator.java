/*
 * Orders AppDuration values by mDuration, largest first, with null entries placed before all
 * non-null ones; compare casts both arguments, so other types throw ClassCastException.
 */
package com.oplus.powermonitor.batteryparse;

import java.util.Comparator;

class EntryComparator implements Comparator {
    final BatteryStatsParser2 parser;

    EntryComparator(BatteryStatsParser2 batteryStatsParser2) {
        parser = batteryStatsParser2;
    }

    public int compareEntries(BatteryStatsParser2.AppDuration d1, BatteryStatsParser2.AppDuration d2) {
        if (d2 == null && d1 == null) {
            return 0;
        }
        if (d2 == null) {
            return 1;
        }
        if (d1 == null) {
            return -1;
        }
        // Swapped arguments give descending order: durations 5 and 2 yield -1, so 5 comes first.
        return Float.compare(d2.mDuration, d1.mDuration);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareEntries((BatteryStatsParser2.AppDuration) obj, (BatteryStatsParser2.AppDuration) obj2);
    }
}
