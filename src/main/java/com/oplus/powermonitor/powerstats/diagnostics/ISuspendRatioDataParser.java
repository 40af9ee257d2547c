/*
 * Callbacks that receive a time range, then timestamped PeriodSuspendPercent entries, then a done
 * call, each returning an int.
 */
package com.oplus.powermonitor.powerstats.diagnostics;

import com.oplus.powermonitor.powerstats.subsystem.PeriodSuspendPercent;

public interface ISuspendRatioDataParser {
    int onParsingStarted(long startTime, long endTime);
    int onParsingData(long now, PeriodSuspendPercent percent);
    int onParsingDone();
}
