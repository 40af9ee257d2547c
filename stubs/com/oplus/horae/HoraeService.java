// Stand-in for the device's "horae" binder service (interface com.oplus.horae.IHoraeService); the
// device provides the real one, which collects the performance data of the day and reloads its
// thermal config. A run registers it with ServiceManager.addService("horae", service) and gives it
// the data (the JSON text the real service answers with). It answers the data transaction (10)
// with that text and counts the config reloads it is asked for (11, one-way).
package com.oplus.horae;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicInteger;

public class HoraeService extends Binder {
    public static final String DESCRIPTOR = "com.oplus.horae.IHoraeService";
    private static final int TRANSACTION_GET_DATA = 10;
    private static final int TRANSACTION_RELOAD_CONFIG = 11;

    private volatile String mData;
    private final AtomicInteger mReloads = new AtomicInteger();

    /** Sets the JSON text the data transaction answers with; null answers no data. */
    public void setData(String data) {
        mData = data;
    }

    /** How often the config reload was asked for. */
    public int getReloadCount() {
        return mReloads.get();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case TRANSACTION_GET_DATA:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(mData);
                return true;
            case TRANSACTION_RELOAD_CONFIG:
                data.enforceInterface(DESCRIPTOR);
                mReloads.incrementAndGet();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
