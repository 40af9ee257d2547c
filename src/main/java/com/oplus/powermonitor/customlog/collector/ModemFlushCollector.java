/*
 * Drives an external modem logger by sending command broadcasts to its receiver; startCollection
 * chains stop, log size, mode and start, each being one sendCommand call.
 */
package com.oplus.powermonitor.customlog.collector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

public class ModemFlushCollector implements LogCollector {

    private final String TAG = "ModemFlushCollector";
    private Context context = null;

    public ModemFlushCollector(Context context){
        this.context = context;
    }

    /**
     * Builds an explicit intent for the logger's receiver component, carrying a command name and a
     * target number, and broadcasts it to the current user; with a null context nothing is sent
     * and no error is raised.
     */
    private void sendCommand(String cmd, int mode){
        Intent intentstart = new Intent();
        intentstart.setAction("com.debug.loggerui.ADB_CMD");
        intentstart.putExtra("cmd_name", cmd);
        intentstart.putExtra("cmd_target", mode);
        intentstart.setComponent(new ComponentName("com.debug.loggerui","com.debug.loggerui.framework.LogReceiver"));
        if (context != null){
            context.sendBroadcastAsUser(intentstart,UserHandle.CURRENT);
        }

    }

    public void startCollection() {
        // Stop goes out first so the size and mode commands arrive while logging is stopped,
        // before start is sent.
        stop();
        setLogSize();
        setMode(1);
        start();
    }

    public void setMode(int mode){
        Log.d(TAG, "setMode");
        sendCommand("switch_modem_log_mode_3",1);
    }

    public void flushLog(){
        Log.d(TAG, "logFlush");
        sendCommand("log_flush",2);
    }

    public void setLogSize(){
        //set log size to 500
        sendCommand("set_log_size_500",2);
    }

    public void start(){
        Log.d(TAG, "start ModemFlushCollector");
        sendCommand("start",2);
    }


    public void stop(){
        Log.d(TAG, "stop ModemFlushCollector");
        sendCommand("stop",2);
    }
}
