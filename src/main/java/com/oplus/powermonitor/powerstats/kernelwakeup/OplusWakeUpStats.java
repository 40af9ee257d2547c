/*
 * Raw HashMap from wakeup source name to Entry, which holds that source's wakeup count and its
 * wakeup type string; callers cast keys and values themselves.
 */
package com.oplus.powermonitor.powerstats.kernelwakeup;

import java.util.HashMap;

public class OplusWakeUpStats extends HashMap {
    public static class Entry {
        public long mCount;
        public String mWakeUpType;

        public Entry(long count) {
            this.mCount = count;
        }

        public Entry(long count, String mWakeUpType) {
            this.mCount = count;
            this.mWakeUpType = mWakeUpType;
        }

        @Override
        public String toString() {
            return "{count:" + mCount +
                    ", wakeType:" + mWakeUpType +
                    "}";
        }
    }
}
