/*
 * Handles a single request code, -2, on the looper it is given. On that request it pulls data
 * lists from three service proxies and reports each non-empty map through PowerMonitorManager, but
 * no more than once per 24 hours. The time gate is held in memory for each instance. A system
 * property can switch each of the three uploads off.
 */
package com.oplus.resmonitor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.powermonitor.tools.PowerMonitorManager;
import com.oplus.resmonitor.service.HoraeServiceProxy;
import com.oplus.resmonitor.service.HypnusServiceProxy;
import com.oplus.resmonitor.service.OifaceServiceProxy;
import com.oplus.resmonitor.util.ResmonLog;

import java.util.List;
import java.util.Map;

public class DataUploadHandler extends Handler {
    private Context context;

    /**
     * Starts at 0, so the first -2 message after construction always passes the 24-hour gate.
     */
    private long lastUploadTime;
    /**
     * 60 * 1000 * 60 * 24 = 86,400,000 ms, which is one day.
     */
    private final long uploadIntervalMs = (long)60 * 1000 * 60 * 24;

    public DataUploadHandler(Context context, Looper looper){
        super( looper );
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void uploadBigData(String whitelist_prop, List uploadDataList, String eventName, String moduleName ) {
        // A missing property reads as the default 1 and keeps the upload on. Only an explicit 0
        // turns it off.
        if ( SystemProperties.getInt(whitelist_prop, 1) == 0 ) {
            Log.d("resmon", eventName + " big data has closed");
            return;
        }
        if ( context == null || uploadDataList == null )
            return;

        try {
            // The cast is unchecked. An element that is not a Map throws ClassCastException, which
            // the catch below handles, and the remaining maps in that list are not reported.
            for ( Map uploadDataMap : (List<Map>)uploadDataList ) {
                if ( uploadDataMap == null || uploadDataMap.isEmpty() )
                    continue;

                PowerMonitorManager.getInstance( context );
                PowerMonitorManager.reportWithExtras( context, "20120", eventName, moduleName, uploadDataMap );
            }
        } catch (Exception e) {
            Log.d("resmon", eventName + " get big data has exception");
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage( Message msg ) {
        switch ( msg.what ) {
            case -2:
                int sdk = Build.VERSION.SDK_INT;

                // If the wall clock is moved backwards, the difference goes negative, and uploads
                // are held back until the clock passes lastUploadTime plus one day.
                if ( System.currentTimeMillis() - lastUploadTime < uploadIntervalMs ) {
                    ResmonLog.logDebug("update has already done: " + System.currentTimeMillis() + ":" + lastUploadTime);
                    return;
                }

                // The stamp is set before any upload runs, so a day whose uploads fail or report
                // nothing still uses up the 24-hour slot.
                lastUploadTime = System.currentTimeMillis();

                // On SDK 29 and lower all three uploads run. On newer releases only the horae data
                // is sent.
                if ( sdk <= 29 ) {
                    uploadBigData("persist.sys.oiface.dc", OifaceServiceProxy.getInstance().collectData(), "Oiface", "oifaceData");
                    uploadBigData("persist.sys.hypnus.dc", HypnusServiceProxy.getInstance().collectData(), "hypnus", "hypnus_action");
                }
                uploadBigData("persist.sys.horae.dc", HoraeServiceProxy.getInstance().collectData(), "Oiface", "oscarData");
                break;
        }
    }
}
