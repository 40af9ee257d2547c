/*
 * Base for proxies that pull monitoring records from a named system service over raw Binder
 * transactions. collectData first looks the service up through connectService, which also stores
 * the binder in the shared field that both collect paths read, so that lookup must come first. On
 * releases after Q the reply is one JSON string that parseJsonData and addSourceEntries flatten
 * into one map per nested object. Earlier releases send a count followed by parcelled maps.
 * Subclasses supply only the service name, interface token and transaction code.
 */
package com.oplus.resmonitor.service;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.resmonitor.util.ResmonLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServiceProxy {
    /**
     * Written by connectService and read by both collect methods; it is null until a lookup has
     * run.
     */
    protected IBinder binder;

    protected abstract String getServiceName();

    protected abstract String getInterfaceDescriptor();

    protected abstract int getTransactionCode();

    protected IBinder connectService() {
        binder = ServiceManager.checkService(getServiceName());
        return binder;
    }

    /**
     * Turns one source object into one map per key: for {"a":{"x":1,"y":""}} under source "cpu" it
     * adds {dc-source=cpu, dc-source-key2=a, x=1}. Empty strings are dropped, and keys whose value
     * is not an object add no map.
     */
    protected void addSourceEntries(List listData, String sourceName, JSONObject sourceData) {
        for (Iterator<String> itor0 = sourceData.keys(); itor0.hasNext(); ) {
            String name0 = itor0.next();
            Map<String, String> mapData = new HashMap<>();
            mapData.put("dc-source", sourceName);
            mapData.put("dc-source-key2", name0);
            JSONObject objData2 = sourceData.optJSONObject(name0);
            if (objData2 == null) {
                continue;
            }
            for (Iterator<String> itor1 = objData2.keys(); itor1.hasNext(); ) {
                String name1 = itor1.next();
                // Concatenation turns any value, numbers and JSON nulls included, into its string
                // form, so only an empty string is filtered out below.
                String value = objData2.opt(name1) + "";
                if (!TextUtils.isEmpty(value)) {
                    mapData.put(name1, value);
                }
            }
            listData.add(mapData);
        }
    }

    // Returns true when the service delivered no data at all.
    protected boolean parseJsonData(List listData, String data) throws JSONException {
        // An empty reply or the literal text null means the service had nothing, and
        // collectDataByString turns that into a null result.
        if (TextUtils.isEmpty(data) || data.equals("null")) {
            return true;
        }
        // Malformed JSON throws here before anything is added, so collectDataByString catches it
        // and returns an empty list.
        JSONObject jsonData = new JSONObject(data);
        for (Iterator<String> ita = jsonData.keys(); ita.hasNext(); ) {
            String name = ita.next();
            // Top-level values that are not objects are skipped, and each object's key becomes the
            // dc-source of its rows.
            JSONObject objData = jsonData.optJSONObject(name);
            if (TextUtils.isEmpty(data) || objData == null) {
                continue;
            }
            addSourceEntries(listData, name, objData);
        }

        Log.d("resmon", getServiceName() + " dataCollect listSize =" + listData.size());
        return false;
    }

    public List collectData() {
        IBinder binder = connectService();
        // A missing service gives null, which callers can tell apart from the empty list of a
        // service that answered.
        if (binder == null) {
            Log.e("resmon", "resmon cannot connect DataService:" + getServiceName());
            return null;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // newer services reply with a JSON string instead of parcelled maps
            return collectDataByString();
        } else {
            return collectDataByParcel();
        }
    }

    /**
     * Expects the reply to hold the exception header, an int count and then that many maps. Null
     * maps are skipped, and any failure is logged and returns the rows read so far.
     */
    public List collectDataByParcel() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        List listData = new ArrayList();

        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            binder.transact(getTransactionCode(), data, reply, 0);
            reply.readException();
            int cnt = reply.readInt();
            Log.d("resmon", getServiceName() + " dataCollect listSize =" + cnt);
            if (cnt > 0) {
                for (int i = 0; i < cnt; i++) {
                    Map mapData = reply.readHashMap(Map.class.getClassLoader());
                    if (mapData != null) listData.add(mapData);
                }
            }
        } catch (Exception e) {
            Log.d("resmon", getServiceName() + " dataCollect has serious Exception : " + e);
        } finally {
            // Both pooled parcels are handed back on every exit path.
            reply.recycle();
            data.recycle();
        }
        return listData;
    }

    public List collectDataByString() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        List listData = new ArrayList();

        try {
            data.writeInterfaceToken(getInterfaceDescriptor());
            binder.transact(getTransactionCode(), data, reply, 0);
            reply.readException();
            String collectedData = reply.readString();
            // A true result means no data, and the finally block still recycles both parcels
            // before null is returned.
            if (parseJsonData(listData, collectedData)) {
                return null;
            }
        } catch (Exception e) {
            Log.d("resmon", getServiceName() + " data has serious Exception");
            ResmonLog.logDebug("Exception : " + e);
        } finally {
            reply.recycle();
            data.recycle();
        }
        return listData;
    }
}
