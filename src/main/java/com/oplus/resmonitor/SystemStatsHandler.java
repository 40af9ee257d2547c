/*
 * Handles message 3 for screen events. On screen on, it queries oiface status with a fixed key and
 * keeps any reply that differs from the key. On user present, it sends the kept reply back as a
 * query. lastWallpaper is static, so it is shared by every instance and kept until a later
 * screen-on replaces it.
 */
package com.oplus.resmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.oplus.resmonitor.service.OifaceServiceProxy;
import com.oplus.resmonitor.util.ResmonLog;

public class SystemStatsHandler extends Handler {
    private Context context;

    private static String lastWallpaper;

    public SystemStatsHandler(Context context, Looper looper){
        super( looper );
        this.context = context;
        ResmonLog.logDebug("init SystemStatsHandler");
    }

    private void handleScreenEvent( String action ) {
        String wallpaperId;

        if ( Intent.ACTION_SCREEN_ON.equals( action ) ) {
            wallpaperId = OifaceServiceProxy.getInstance().queryOifaceStatus("keyguard.wallpaper");
            ResmonLog.logDebug( "Intent.ACTION_SCREEN_ON:" + wallpaperId );

            // A reply equal to the query key, or a null reply, keeps the previous value.
            if ( wallpaperId != null && ! wallpaperId.equals("keyguard.wallpaper") ) {
                lastWallpaper = wallpaperId;
            }
        } else if ( Intent.ACTION_USER_PRESENT.equals(action) ) {
            ResmonLog.logDebug( "Intent.ACTION_USER_PRESENT:" + lastWallpaper );

            if ( lastWallpaper != null) {
                OifaceServiceProxy.getInstance().queryOifaceStatus(lastWallpaper);
            }
        }
    }

    @Override
    public void handleMessage( Message msg ) {
        switch ( msg.what ) {
            case 3:
                // String concatenation turns a null obj into "null", which matches neither action
                // and is ignored.
                handleScreenEvent( ""+ msg.obj );
                break;
        }
    }
}
