package com.oplus.powermonitor.powerstats.traffic;

import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;

public class TrafficUtils {
    public static final long BYTES_PER_KB = 1024L;
    public static final long BYTES_PER_MB = 1048576L;
    public static final long BYTES_PER_GB = 1073741824L;
    private static StringBuilder sFormatBuilder = new StringBuilder(32);
    private static Formatter sFormatter = new Formatter(sFormatBuilder);
    private final Comparator mTrafficComparator = new Comparator<AppTrafficInfor>() {
        public int compare(AppTrafficInfor a, AppTrafficInfor b) {
                // Return a positive value if a has less traffic than b.
                // Return a negative value if a has more traffic than b.
                // Return 0 if they have the same traffic.

            final long order = (a.totalRxBytes + a.totalTxBytes)
                    - (b.totalRxBytes + b.totalTxBytes);
            if(order == 0)
                return 0;
            else if(order < 0)
                return 1;
            else
                return -1;
        }
    };

    /**
     * Uses one shared static builder and formatter, reset on entry, so concurrent callers must be
     * serialized. 1023 gives "1023B" and 1536 gives "1.50KB". Negative values fall into the first
     * branch.
     */
    public static String formatBytesLocked(long bytes) {
        sFormatBuilder.setLength(0);

        if(bytes < BYTES_PER_KB)
            return bytes + "B";
        else if(bytes < BYTES_PER_MB) {
            sFormatter.format("%.2fKB", bytes / (double)BYTES_PER_KB);
            return sFormatBuilder.toString();
        } else if(bytes < BYTES_PER_GB) {
            sFormatter.format("%.2fMB", bytes / (double)BYTES_PER_MB);
            return sFormatBuilder.toString();
        } else {
            sFormatter.format("%.2fGB", bytes / (double)BYTES_PER_GB);
            return sFormatBuilder.toString();
        }
    }

    /**
     * Sorts in place with the largest rx+tx total first. Equal totals keep their relative order
     * because Collections.sort is stable.
     */
    public static void sort(List<AppTrafficInfor> list) {
        Collections.sort(list, new Comparator<AppTrafficInfor>() {
            public int compare(AppTrafficInfor a, AppTrafficInfor b) {
                // Return a positive value if a has less traffic than b.
                // Return a negative value if a has more traffic than b.
                // Return 0 if they have the same traffic.

                final long order = (a.totalRxBytes + a.totalTxBytes)
                        - (b.totalRxBytes + b.totalTxBytes);
                if(order == 0)
                    return 0;
                else if(order < 0)
                    return 1;
                else
                    return -1;
            }
        });
    }
}
