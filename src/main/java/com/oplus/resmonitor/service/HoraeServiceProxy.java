/*
 * Points the shared collection flow at the horae service and adds a fire-and-forget command, with
 * one lazily created instance shared through getInstance.
 */
package com.oplus.resmonitor.service;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

public class HoraeServiceProxy extends AbstractServiceProxy {
    private static volatile HoraeServiceProxy instance = null;

    @Override
    protected String getServiceName() {
        return "horae";
    }

    @Override
    protected String getInterfaceDescriptor() {
        return "com.oplus.horae.IHoraeService";
    }

    @Override
    protected int getTransactionCode() {
        // After Q the service answers collection on code 10 with a JSON string, and before that on
        // code 2 with parcelled maps, matching the branch in collectData.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return 10;
        } else {
            return 2;
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from each creating one.
     */
    public static HoraeServiceProxy getInstance() {
        if (instance == null) {
            synchronized (HoraeServiceProxy.class) {
                if (instance == null) {
                    instance = new HoraeServiceProxy();
                }
            }
        }
        return instance;
    }

    public void sendHoraeCommand() {
        IBinder binder = connectService();
        if (binder == null) {
            Log.e("resmon", "resmon cannot connect HoraeService:" + getServiceName());
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            // Oneway sends only the interface token on code 11 and returns without waiting, which
            // is why no reply parcel is passed.
            binder.transact(11, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception e) {
            Log.d("resmon", "HoraeProxy has exception: " + e);
        } finally {
            data.recycle();
        }
    }
}
