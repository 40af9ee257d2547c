/*
 * Turns broadcasts into messages for the service's handler thread. Configuration pushes become
 * message 2 for romUpdateHandler. Period-upload, date and timezone broadcasts become -2 for
 * dataUploadHandler. Screen-on and user-present become message 3 for systemStatsHandler. A handler
 * is null when its feature bit is off, so most paths check for null before sending.
 */
package com.oplus.resmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.oplus.resmonitor.util.ResmonLog;

import java.util.ArrayList;

class ResMonitorReceiver extends BroadcastReceiver {
    final ResMonitorService service;

    ResMonitorReceiver(ResMonitorService paramResMonitorService) {
        this.service = paramResMonitorService;
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        String action = paramIntent.getAction();

        // The pushed filter-name list is copied into a Bundle under the same key, so
        // RomUpdateHandler can read it on its own thread.
        if ("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS".equals( action )) {
            ArrayList<String> configList = paramIntent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");

            // A null or empty list sends nothing.
            if ( configList == null )
                return;
            if ( configList.isEmpty() )
                return;

            ResmonLog.logDebug( "ACTION_ROM_UPDATE_CONFIG" );

            if ( service.romUpdateHandler != null ) {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList( "ROM_UPDATE_CONFIG_LIST", configList );
                msg.what = 2;
                msg.setData( bundle );
                service.romUpdateHandler.sendMessage( msg );
            }
        } else if ( "oplus.intent.action.OPLUS_DCS_PERIOD_UPLOAD".equals(action) ) {
            ResmonLog.logDebug( "ACTION_OPLUS_DCS_PERIOD_UPLOAD" );

            if ( service.dataUploadHandler == null )
                return;

            // Several triggers in one day reduce to a single upload, because DataUploadHandler's
            // 24-hour gate drops the extra -2 messages.
            service.dataUploadHandler.sendEmptyMessage( -2 );
        } else if ( "android.intent.action.DATE_CHANGED".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action) ) {
            ResmonLog.logDebug( "ACTION_MONITOR_TIMER" );

            if ( service.dataUploadHandler == null )
                return;
            service.dataUploadHandler.sendEmptyMessage( -2 );
        } else {
            // CONNECTIVITY_CHANGE is registered but matches neither action here, so it is ignored.
            // There is no null check on systemStatsHandler: these two actions are only registered
            // when statsEnabled is set, and that flag also creates the handler.
            if ( action.equals("android.intent.action.SCREEN_ON") || action.equals("android.intent.action.USER_PRESENT") ) {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = action;
                service.systemStatsHandler.sendMessage(msg);
            }
        }
    }
}
