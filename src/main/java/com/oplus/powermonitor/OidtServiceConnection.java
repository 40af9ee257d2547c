/*
 * Stores the connected binder, cast to OidtController, in the static PMApplication.oidtController,
 * and sets that field to null on disconnect, so readers must check for null.
 */
package com.oplus.powermonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.oplus.powermonitor.oidt.OidtController;

class OidtServiceConnection implements ServiceConnection
{
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        PMApplication.oidtController = (OidtController)binder;
    }

    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        PMApplication.oidtController = null;
    }

}
