/*
 * Base collector that gives each instance one output file under the app data directory and leaves
 * collection and parsing as no-ops for subclasses to fill in; clear deletes that file.
 */
package com.oplus.powermonitor.powerstats.utils.logparser;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.Map;

public class LogCollector implements ILogCollector{
    protected File mLogFile;

    protected Context mContext;

    public LogCollector(Context ctx) {
        mContext = ctx;
        String filename = ctx.getDataDir().getAbsolutePath() +
                "/dumpsys_output_at_" + SystemClock.elapsedRealtime();
        mLogFile = new File(filename);
    }

    @Override
    public boolean startCollecting() {
        return false;
    }

    @Override
    public boolean stopCollecting() {
        return false;
    }

    @Override
    public boolean clear() {
        // Returns true after the delete call even if that call fails; returns false only when the
        // file was never written.
        if (!mLogFile.exists()) {
            return false;
        }

        mLogFile.delete();
        return true;
    }

    @Override
    public Map getMetrics(boolean delete) {
        return null;
    }

}
