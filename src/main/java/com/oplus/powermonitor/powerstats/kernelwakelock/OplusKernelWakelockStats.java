package com.oplus.powermonitor.powerstats.kernelwakelock;

import java.util.HashMap;

/**
 * 内核锁数量
 * @hide
 */
public class OplusKernelWakelockStats extends HashMap<String, OplusKernelWakelockStats.Entry> {
    public int kernelWakelockVersion;
    /**
     * Times are in milliseconds, as the metrics output prints them. The fields are mutable:
     * merging duplicate names adds into the stored Entry in place, and the calculator may zero its
     * local copies before building a new Entry.
     */
    public static class Entry {
        public long mCount;
        public long mTotalTime;
        public int mVersion;

        /**
         * Construct a new Entry.
         *
         * @param count : the number of times this wakelock was acquired
         * @param totalTime : the total time in this wakelock was held
         * @param version : the version
         */
        public Entry(long count, long totalTime, int version) {
            mCount = count;
            mTotalTime = totalTime;
            mVersion = version;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append("count:");
            sb.append(mCount);
            sb.append(", totalTime:");
            sb.append(mTotalTime);
            sb.append(", version:");
            sb.append(mVersion);

            sb.append("}");
            return sb.toString();
        }
    }
}
