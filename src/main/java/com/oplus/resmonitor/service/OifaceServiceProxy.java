/*
 * Points the shared collection flow at the oiface service on code 4 and adds a per-package status
 * query on code 701. Both go through the same lazily created singleton.
 */
package com.oplus.resmonitor.service;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

public class OifaceServiceProxy extends AbstractServiceProxy {
    private static volatile OifaceServiceProxy instance = null;

    @Override
    protected String getServiceName() {
        return "oiface";
    }

    @Override
    protected String getInterfaceDescriptor() {
        return "com.oplus.oiface.IOIfaceService";
    }

    @Override
    protected int getTransactionCode() {
        return 4;
    }

    public static OifaceServiceProxy getInstance() {
        if (instance == null) {
            synchronized (OifaceServiceProxy.class) {
                if (instance == null) {
                    instance = new OifaceServiceProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the token and the package name, then reads one string back. The result is null when
     * the service is absent or the transaction throws, and otherwise whatever string the reply
     * holds.
     */
    public String queryOifaceStatus(String packageName) {
        IBinder binder = connectService();
        if (binder == null) {
            Log.e("resmon", "resmon cannot connect oifaceService:" + getServiceName());
            return null;
        }

        // Stays null unless the read below completes.
        String status = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            data.writeString(packageName);
            binder.transact(701, data, reply, 0);
            status = reply.readString();
        } catch (Exception e) {
            Log.d("resmon", " oiface screen lock status has Exception : " + e);
        } finally {
            data.recycle();
            reply.recycle();
        }

        return status;
    }
}
