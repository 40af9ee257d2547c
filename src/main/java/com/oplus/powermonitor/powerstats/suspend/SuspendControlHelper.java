/*
 * Reads suspend and wake statistics from the system suspend service through raw Binder
 * transactions, without generated AIDL stubs. A lazily created singleton checks once whether
 * /sys/class/wakeup exists and sets the shared isAndroid_S flag, which picks the service name and
 * transaction code for each query. Each query method gets the binder from ServiceManager, writes
 * the interface descriptor that binder reports, transacts, and checks for a remote exception. It
 * then unmarshals the reply with a platform Parcelable creator, and any failure is logged and
 * yields null. getISuspendControlService separately resolves and caches an interface object by
 * reflection on the Stub class.
 */
package com.oplus.powermonitor.powerstats.suspend;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.system.suspend.internal.SuspendInfo;
import android.system.suspend.internal.WakeLockInfo;
import android.system.suspend.internal.WakeupInfo;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class SuspendControlHelper
{
    public static final String TAG = "SuspendControlHelper";

    public static final boolean DEBUG = false;

    /**
     * Raw Binder transaction codes, which must equal the numbering of methods in the remote
     * interface, where AIDL counts from 1. In the query methods below, the values whose names end
     * in _S are sent to suspend_control_internal and the _R value to suspend_control.
     */
    static final int TRANSACTION_enableAutosuspend_R = 1;
    static final int TRANSACTION_registerCallback_R = 2;
    static final int TRANSACTION_forceSuspend_R = 3;
    static final int TRANSACTION_getWakeLockStats_R = 4;
    static final int TRANSACTION_getWakeupStats_S = 4;

    static final int TRANSACTION_enableAutosuspend_S = 1;
    static final int TRANSACTION_forceSuspend_S = 2;
    static final int TRANSACTION_getWakeLockStats_S = 3;
    static final int TRANSACTION_getSuspendStats_S = 5;

    /**
     * Holds the single instance, which getInstance creates on its first call.
     */
    private static SuspendControlHelper mInstance;
    public static final String SUSPEND_CONTROL_SERVICE = "suspend_control";
    public static final String SUSPEND_CONTROL_INTERNAL_SERVICE = "suspend_control_internal";

    private static final String sSysClassWakeupDir = "/sys/class/wakeup";

    /**
     * Public and mutable. It stays false until the first instance is built, and the constructor
     * then sets it true. It selects service names and transaction codes, and when it is false
     * getSuspendStats and getWakeupStatsFromSystemSuspend return null.
     */
    public static boolean isAndroid_S = false;


    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized SuspendControlHelper getInstance()
    {
        if (null == mInstance) {
            mInstance = new SuspendControlHelper();

        }
        return mInstance;
    }

    private static final String CLASS_ISuspendCallback = "android.system.suspend.ISuspendCallback";
    private static final String CLASS_ISuspendCallback_STUB = CLASS_ISuspendCallback + "$Stub";

    /**
     * Turns every '$' in the literal into '.', giving the dotted interface name that Class.forName
     * expects.
     */
    private static final String CLASS_ISUSPEND_CONTROL_SERVICE = "android$system$suspend$ISuspendControlService".replace('$', '.');
    private static final String CLASS_ISUSPEND_CONTROL_SERVICE_STUB_CLASS = CLASS_ISUSPEND_CONTROL_SERVICE + "$Stub";

    private boolean mUseSystemSuspend = true;

    SuspendCallbackProxy mProxyHandler = null;
    IBinder mCallBackAsbinder = null;
    Object mCallBackObject = null;
    /**
     * Cached only after a successful lookup in getISuspendControlService; while lookups fail it
     * stays null, so the next call tries again.
     */
    Object mISuspendControlServiceObject = null; //interface object of ISuspendControlService

    private SuspendControlHelper()
    {
         mProxyHandler = new SuspendCallbackProxy();


        // Checked only here; useSystemSuspend returns this cached answer, so a directory that
        // appears later is not noticed.
        mUseSystemSuspend = (new File(sSysClassWakeupDir)).exists();

        // Sets the static flag for every caller, so from now on the query methods use the _S
        // service name and codes.
        isAndroid_S = true;
    }

    /**
     * Resolves ISuspendControlService by reflection: it loads the interface and its Stub class,
     * calls the static Stub.asInterface on the suspend_control binder and caches the result.
     * Returns null when that binder is not registered or when any reflective step throws, such as
     * a class not found, a missing method or a failed invocation.
     */
    public Object getISuspendControlService()
    {
        try {
            if (mISuspendControlServiceObject == null) {
                Class iSuspendControlService_class = Class.forName(CLASS_ISUSPEND_CONTROL_SERVICE);
                Class stub_class = Class.forName(CLASS_ISUSPEND_CONTROL_SERVICE_STUB_CLASS);

                if (mISuspendControlServiceObject == null) {
                    Method asInterface_method = stub_class.getMethod("asInterface", android.os.IBinder.class);
                    IBinder service = ServiceManager.getService(SuspendControlHelper.SUSPEND_CONTROL_SERVICE);
                    if(service == null ){
                        Log.d(TAG,"binder get failed");
                        return null;
                    }
                    // asInterface is static, so invoke ignores its first argument as a receiver.
                    mISuspendControlServiceObject =
                            asInterface_method.invoke(iSuspendControlService_class, service);


                }
            }

            return mISuspendControlServiceObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends transaction 5 to suspend_control_internal, carrying only the interface token, and
     * reads back an optional SuspendInfo. Returns null when isAndroid_S is false, when the service
     * is not registered, when the reply holds no object, or when the transaction or unmarshalling
     * throws.
     */
    public SuspendInfo getSuspendStats()
    {
        Log.d(TAG,"getSuspendStats");
        if(! isAndroid_S){
            return null;
        }
        boolean status;
        IBinder remote;
        Parcel data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        SuspendInfo suspendInfo = null;
        try {
            String serviceName;
            int trans_code;
            serviceName = SUSPEND_CONTROL_INTERNAL_SERVICE;
            trans_code = SuspendControlHelper.TRANSACTION_getSuspendStats_S;
            Log.d(TAG, "get service:" + serviceName + " code:" + trans_code);
            remote = ServiceManager.getService(serviceName);
            if (remote != null) {
                // Uses the descriptor the remote binder reports for itself rather than a fixed
                // string, so the token written is the one that binder declares.
                String interfaceToken = remote.getInterfaceDescriptor();
                Log.d(TAG, "interfaceToken:" + interfaceToken);

                data.writeInterfaceToken(interfaceToken);
                status = remote.transact(trans_code, data, _reply, 0);
                // Must run before the payload is read: it consumes the reply's status header and
                // rethrows a remote exception, which the catch below turns into a null result.
                _reply.readException();
                Log.d(TAG, "status:" + status);
                // A nullable Parcelable is written after a leading int, which is 0 for null and
                // non-zero when the object follows.
                int ret = _reply.readInt();
                if (ret != 0) {
                    suspendInfo = SuspendInfo.CREATOR.createFromParcel(_reply);
                }

                if (suspendInfo != null) {
                    Log.d(TAG, "suspendInfo{" +
                            "sleepTimeMillis:" + suspendInfo.sleepTimeMillis +
                            ", failedSuspendCount:" + suspendInfo.failedSuspendCount
                            + "}");
                } else {
                    Log.d(TAG, "suspendInfo is null");
                }

            } else {
                Log.d(TAG, "remote is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both parcels are recycled on every path; any result has already been built from
            // _reply by then.
            _reply.recycle();
            data.recycle();
        }
        return suspendInfo;
    }

    /**
     * Fetches per-wakelock statistics as a list of WakeLockInfo. When isAndroid_S is true it uses
     * suspend_control_internal with code 3, otherwise suspend_control with code 4. Returns null if
     * the service is missing, if anything throws, or if the reply encodes a null list.
     */
    public List getWakeLockStatsFromSystemSuspend()
    {
        Log.d(TAG,"getWakeLockStatsFromSystemSuspend");
        boolean status;
        IBinder remote;
        Parcel data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List wlStats = null;
        try {
            String serviceName;
            int trans_code;
            if (isAndroid_S) {
                serviceName = SUSPEND_CONTROL_INTERNAL_SERVICE;
                trans_code = SuspendControlHelper.TRANSACTION_getWakeLockStats_S;
            } else {
                serviceName = SUSPEND_CONTROL_SERVICE;
                trans_code = SuspendControlHelper.TRANSACTION_getWakeLockStats_R;
            }
            Log.d(TAG, "get service:" + serviceName + " code:" + trans_code);
            remote = ServiceManager.getService(serviceName);
            if (remote != null) {
                String interfaceToken = remote.getInterfaceDescriptor();
                Log.d(TAG, "interfaceToken:" + interfaceToken);

                data.writeInterfaceToken(interfaceToken);
                status = remote.transact(trans_code, data, _reply, 0);
                _reply.readException();
                Log.d(TAG, "status:" + status);
                // createTypedArrayList first reads a length and returns null when that length is
                // -1, which is how a null list is marshalled.
                wlStats = _reply.createTypedArrayList(WakeLockInfo.CREATOR);
                if (wlStats != null) {
                    Log.d(TAG, "wlStats size:" + wlStats.size());
                    for (Object info : wlStats) {
                        WakeLockInfo wl_info = (WakeLockInfo) info;
                    }
                } else {
                    Log.d(TAG, "wlStats is null");
                }
            } else {
                Log.d(TAG, "remote is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _reply.recycle();
            data.recycle();
        }
        return wlStats;
    }

    /**
     * Follows the same request flow as the wakelock query, but sends code 4 to
     * suspend_control_internal and decodes the reply as WakeupInfo entries. Returns null
     * immediately when isAndroid_S is false.
     */
    public List getWakeupStatsFromSystemSuspend()
    {
        Log.d(TAG,"getWakeupStatsFromSystemSuspend");
        if(! isAndroid_S){
            return null;
        }
        boolean status;
        IBinder remote;
        Parcel data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List wpStats = null;
        try {
            String serviceName;
            int trans_code;
            serviceName = SUSPEND_CONTROL_INTERNAL_SERVICE;
            trans_code = SuspendControlHelper.TRANSACTION_getWakeupStats_S;
            Log.d(TAG, "get service:" + serviceName + " code:" + trans_code);
            remote = ServiceManager.getService(serviceName);
            if (remote != null) {
                String interfaceToken = remote.getInterfaceDescriptor();
                Log.d(TAG, "interfaceToken:" + interfaceToken);

                data.writeInterfaceToken(interfaceToken);
                status = remote.transact(trans_code, data, _reply, 0);
                _reply.readException();
                Log.d(TAG, "status:" + status);
                wpStats = _reply.createTypedArrayList(WakeupInfo.CREATOR);
                if (wpStats != null) {
                    Log.d(TAG, "wpStats size:" + wpStats.size());
                    for (Object info : wpStats) {
                        WakeupInfo wp_info = (WakeupInfo) info;
                    }
                } else {
                    Log.d(TAG, "wpStats is null");
                }
            } else {
                Log.d(TAG, "remote is null");
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _reply.recycle();
            data.recycle();
        }
        return wpStats;
    }

    /**
     * True when /sys/class/wakeup existed at the time the singleton was constructed.
     */
    public boolean useSystemSuspend()
    {
        return this.mUseSystemSuspend;
    }
}
