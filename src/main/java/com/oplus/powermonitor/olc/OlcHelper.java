/*
 * Raises an OLC exception report that carries a bit mask of log categories to collect. The mask
 * starts as BATTERYSTATS, and addLogTypes ORs more bits into it, such as those from parseLogTypes.
 * The mask is never cleared, so every later raise on the same helper includes all categories added
 * so far.
 */
package com.oplus.powermonitor.olc;

import android.os.olc.ExceptionInfo;
import android.os.olc.OlcManager;
import android.text.TextUtils;
import android.util.Log;

public class OlcHelper {

    private static final String TAG = "OlcHelper";

    private long atomicLogs = AtomicLogType.BATTERYSTATS.getValue();

    /**
     * "MAIN,EVENTS,FOO" gives 0x4|0x8 = 0xC; names must match exactly and are not trimmed, so "
     * EVENTS" and unknown names add nothing, and null or empty input gives 0.
     */
    public static long parseLogTypes(String logTypes) {

        long types = 0;
        if (TextUtils.isEmpty(logTypes)) {
            return types;
        }

        String[] sentences= logTypes.split(",");
        for (String log: sentences) {
            for (AtomicLogType thisLog: AtomicLogType.values()) {
                if (thisLog.name().equals(log)) {
                    types |= thisLog.getValue();
                    Log.d(TAG, "parseLogTypes: " + thisLog.name());
                    break;
                }
            }
        }

        return types;
    }

    public void raiseDefault() {
        raiseOlcException(null);
    }

    public void addLogTypes(long types) {
        this.atomicLogs |= types;
    }

    public void raiseOlcException(String LogParam) {

        ExceptionInfo exceptionInfo = new ExceptionInfo();
        exceptionInfo.setTime(System.currentTimeMillis());
        exceptionInfo.setId(268546049);
        exceptionInfo.setExceptionType(0);
        exceptionInfo.setExceptionLevel(0);
        exceptionInfo.setAtomicLogs(atomicLogs);
        exceptionInfo.setLogParmas(LogParam);

        int ret = OlcManager.raiseException(exceptionInfo);
        // A non-zero result is only logged; the caller is not told.
        if (ret != 0) {
            Log.d(TAG,"raiseOlcException: " + ret);
        }
    }
}
