/*
 * Raises event -999 with a display-state breakdown when the screen-on share of all tracked display
 * time exceeds a fixed tolerance of 0.1. Unlike the other diagnostics, it does not set an average
 * current on its result.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import android.content.Context;
import android.util.Log;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;
import com.oplus.powermonitor.powerstats.core.Diagnostics;
import com.oplus.powermonitor.powerstats.core.DiasResult;
import com.oplus.powermonitor.powerstats.display.DisplayStateMetrics;

import java.util.ArrayList;
import java.util.List;

public class DisplayDiagnostics extends Diagnostics{
    public static final String TAG = "DisplayDiagnostics";
    private Context mContext ;
    /**
     * A fraction, not a percent: 0.1 means 10 percent of the summed display time.
     */
    private double mDisplayStateOnTimeToleranceRatio = 0.1;

    public DisplayDiagnostics(Context context,String name, int priority) {
        super(context,name, priority);
        mContext = context ;
    }

    @Override
    public DiasResult diagnosis(PowerDataSnapshot powerSnapshot) {
        if (powerSnapshot == null) {
            return null;
        }
        DiasResult diagnosisResult = new DiasResult();
        diagnosisResult.startTime = powerSnapshot.eventWallTime - Math
                .abs(powerSnapshot.eventTime - powerSnapshot.baseTime);
        diagnosisResult.stopTime = powerSnapshot.eventWallTime;
        List<Integer> eventIds = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        DisplayStateMetrics mDisplayEvent = powerSnapshot.displayStateMetrics;
        if(mDisplayEvent != null){
            long totalTime = mDisplayEvent.totalDisplayOnTime + mDisplayEvent.totalDisplayOffTime +
                mDisplayEvent.totalDisplayDozeTime + mDisplayEvent.totalDisplayDozeSuspendTime;
            // The denominator is the sum of the four display-state times, not the snapshot
            // interval. Example: 600,000 ms on out of 3,600,000 ms gives about 0.167, which
            // exceeds 0.1. If all four times are 0, the ratio is NaN and the comparison is false.
            double onTimeRatio = 1f * mDisplayEvent.totalDisplayOnTime / totalTime;
            Log.d(TAG, "displayOnTimeRatio:" + onTimeRatio);
            if(onTimeRatio > mDisplayStateOnTimeToleranceRatio){
                eventIds.add(-999);
                long timeInInterval = (powerSnapshot.eventTime - powerSnapshot.baseTime);
                // The breakdown is formatted against the snapshot's elapsed interval.
                sb.append(mDisplayEvent.toString(timeInInterval));
            }
        }
        diagnosisResult.extraInfo = sb.toString();
        buildEventIds(diagnosisResult, eventIds);
        return diagnosisResult;
    }

    @Override
    public String getName() {
        return super.getName();
    }
}
