// Stand-in for the device's "oiface" binder service (interface com.oplus.oiface.IOIfaceService);
// the device provides the real one, the game and scene tuning service. A run registers it with
// ServiceManager.addService("oiface", service) and gives it the status each key answers with. It
// answers the status query (701: a key in, a status string out) with what it was given, or null,
// and keeps every key it was asked for.
package com.oplus.oiface;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OifaceService extends Binder {
    public static final String DESCRIPTOR = "com.oplus.oiface.IOIfaceService";
    private static final int TRANSACTION_QUERY_STATUS = 701;

    private final Map<String, String> mStatus = new ConcurrentHashMap<>();

    /** Every key the service was asked for, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    /** Sets the status the query for key answers with. */
    public void putStatus(String key, String status) {
        mStatus.put(key, status);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != TRANSACTION_QUERY_STATUS) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String key = data.readString();
        queries.add(key);
        reply.writeString(key == null ? null : mStatus.get(key));
        return true;
    }
}
