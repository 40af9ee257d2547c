/*
 * UpTimer that logs its cumulative total under its name when stop finds it at or above a
 * threshold, 500 ms by default; the two-argument constructor also starts it, and update(msg)
 * always logs.
 */
package com.oplus.powermonitor.powerstats.core;

import android.util.Log;

public class WarningTimer extends UpTimer {
    private long defWarningTime = 500;
    public WarningTimer(String tag) {
        super(tag);
    }

    public WarningTimer(String tag, long warningTime) {
        super(tag);
        defWarningTime = warningTime;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        long total = getTotalTime();
        if (total>= defWarningTime) {
            String tag = getName();
            Log.d(tag,"took "+total+"ms");
        }
    }

    public long update(String msg) {
        long total = super.update();
        String tag = getName();
        Log.d(tag,msg+":"+getTotalTime()+"ms");
        return total;
    }
}
