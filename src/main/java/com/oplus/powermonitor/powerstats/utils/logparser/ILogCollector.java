/*
 * Contract for collectors that capture a log and then return metrics parsed from it.
 */
package com.oplus.powermonitor.powerstats.utils.logparser;

import java.util.Map;

public interface ILogCollector {
    boolean startCollecting();

    boolean stopCollecting();

    boolean clear();

    Map getMetrics(boolean delete);
}
