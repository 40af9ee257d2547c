/*
 * A started, unbound service that creates one background looper. It attaches a handler to that
 * looper for each feature enabled in a bit-mask property, and registers one receiver that feeds
 * those handlers. onStartCommand handles two triggers. The first intent that carries the
 * boot-complete extra sends romUpdateHandler its full check. The daily alarm intent requests a
 * data upload and sets the next alarm, so each alarm schedules its successor. All handlers share
 * the same thread, so their work runs one message at a time.
 */
package com.oplus.resmonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.resmonitor.util.ResmonLog;

public class ResMonitorService extends Service {
    private Context appContext;
    /**
     * Holds a reference back to this service so it can reach the handler fields when broadcasts
     * arrive.
     */
    BroadcastReceiver actionReceiver = new ResMonitorReceiver(this);
    DataUploadHandler dataUploadHandler;
    RomUpdateHandler romUpdateHandler;
    SystemStatsHandler systemStatsHandler;
    private HandlerThread handlerThread;

    // Feature bits read from persist.sys.nscore_ctl
    private static int controlFlags = SystemProperties.getInt("persist.sys.nscore_ctl", 3);
    /**
     * The static fields are read once, when the class loads, so a later property change takes
     * effect only in a new process. The default 3 sets bits 1 and 2: ROM update and data upload
     * on, stats and screen events off.
     */
    private static boolean romUpdateEnabled = ((controlFlags & 1) != 0);
    private static boolean dataUploadEnabled = ((controlFlags & 2) != 0);
    private static boolean statsEnabled = ((controlFlags & 4) != 0);
    /**
     * This flag has effect only when statsEnabled is also set, because the screen actions are
     * added inside that branch.
     */
    private static boolean screenEventsEnabled = ((controlFlags & 16) != 0);

    /**
     * Once set true it is never reset, so the -1 full check is sent only on the first intent that
     * carries the extra as true.
     */
    private static volatile boolean bootCompleted = false;


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void registerActionReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");

        if (dataUploadEnabled) {
            filter.addAction("oplus.intent.action.OPLUS_DCS_PERIOD_UPLOAD");
            filter.addAction("android.intent.action.DATE_CHANGED");
            filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        }

        if (statsEnabled) {
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            if (screenEventsEnabled) {
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.USER_PRESENT");
            }
        }

        // Only senders holding this permission can deliver these broadcasts to the receiver.
        registerReceiver(actionReceiver, filter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext =  getApplicationContext();

        // A single thread serves every handler, so a slow config write delays uploads and screen
        // events that are queued behind it.
        handlerThread = new HandlerThread( "ResmonHandler");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        // Handlers for disabled features stay null. The receiver and onStartCommand test for null
        // before sending.
        if (dataUploadEnabled) {
            dataUploadHandler = new DataUploadHandler ( appContext, looper );
        }

        if (romUpdateEnabled) {
            romUpdateHandler = new RomUpdateHandler ( appContext, looper );
        }

        if (statsEnabled) {
            systemStatsHandler = new SystemStatsHandler ( appContext, looper );
        }

        // Registration comes after the handlers are built, so a broadcast that arrives at once
        // finds them in place.
        registerActionReceivers();
        ResmonLog.logDebug( "Start onCreate!" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver( actionReceiver );
        // quitSafely lets messages that are already due finish, and drops any that are posted for
        // later.
        handlerThread.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if ( intent != null ) {
            action = intent.getAction();
            if ( ! bootCompleted ) {
                // When the extra is absent it reads as false, and the next intent is checked
                // again.
                bootCompleted = intent.getBooleanExtra( "OPLUS_BOOT_COMPLETED", false );

                if ( bootCompleted ) {
                    if ( romUpdateHandler != null )
                        romUpdateHandler.sendEmptyMessage(-1);
                }
            }

            if ( "oplus.intent.action.RES_UPLOAD_DATA_DAILY".equals( action ) ) {
                if ( dataUploadHandler != null )
                    dataUploadHandler.sendEmptyMessage( -2 );

                // The next 23:00 alarm is set even when data upload is disabled, so the daily
                // chain keeps running.
                RomUpdateHandler.scheduleDailyUpload( appContext );
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
