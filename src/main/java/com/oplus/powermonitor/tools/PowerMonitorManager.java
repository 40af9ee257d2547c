/*
 * Lazily creates one process-wide instance whose construction initialises ReportSender, and offers
 * static report methods that forward directly to ReportSender without going through that instance.
 */
package com.oplus.powermonitor.tools;

import android.content.Context;

import lib.shared.stats.ReportSender;

import java.util.Map;

public class PowerMonitorManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully constructed instance.
     */
    private static volatile PowerMonitorManager instance;

    private PowerMonitorManager(Context context){
        ReportSender.init(context);
    }

    /**
     * Only the first caller's context reaches ReportSender.init; contexts from later calls are
     * ignored.
     */
    public static PowerMonitorManager getInstance(Context context){
        if (instance == null){
            synchronized (PowerMonitorManager.class){
                if (instance == null){
                    instance = new PowerMonitorManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean reportWithExtras(Context context,String tag,String eventId,String extraName,Map extras){
        return ReportSender.reportWithExtras(context,tag,eventId,extraName,extras);
    }

    public static boolean report(Context context,String tag,String eventId,Map extras){
        return ReportSender.report(context,tag,eventId,extras);
    }
}
