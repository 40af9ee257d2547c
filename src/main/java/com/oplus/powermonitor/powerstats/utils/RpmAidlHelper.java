/*
 * Connects to a vendor RPMH power-state service whose interface and parcelable classes are loaded
 * only through reflection, and copies subsystem sleep-state records into local
 * PowerStateSubsystemSleepState objects. init binds the service lazily into the static sRpmh under
 * the class lock, and a death recipient clears it so the next call binds again. The single-name
 * and list queries both call init first, invoke the service reflectively, and convert each vendor
 * object by reading its name, transition count and residency fields. The list query and the
 * callback proxy both write into one shared static list.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RpmAidlHelper {
    private static final String IRPMH_AIDL_CLASS_NAME = "vendor.oplus.hardware.rpmh.IRpmh";
    private static final String IRPMH_STUB_CLASS_NAME = "vendor.oplus.hardware.rpmh.IRpmh$Stub";
    private static final String IRPMH_SERVICE_CLASS_NAME = "vendor.oplus.hardware.rpmh.IRpmh/default";
    private static final String CLASS_PowerStateSubsystemSleepState = "vendor.oplus.hardware.rpmh.PowerStateSubsystemSleepState";
    private static final String GET_SUBSYSTEM_SLEEPSTATE_RESULT1_CALLBACK_CLASS_NAME = "vendor.oplus.hardware.rpmh.IRpmh/default$getPowerStateSubsystemSleepStateCallback";
    private static final String GET_SUBSYSTEM_SLEEPSTATE_RESULT2_CALLBACK_CLASS_NAME = "vendor.oplus.hardware.rpmh.IRpmh/default$getPowerStateSubsystemSleepStateListCallback";
    private static final String TAG = "RpmAidlHelper";
    /**
     * Status codes returned by the list query; only OK (0) produces a list, and every other value
     * gives null.
     */
    private static final int BAD_VALUE = -3;
    private static final int INVALID_OPERATION = -4;
    private static final int PERMISSION_DENIED = -2;
    private static final int UN_SUPPORTED = -1;
    private static final int OK = 0;
    /**
     * Bound service proxy, or null when it is not bound, binding failed or the remote process
     * died.
     */
    private static Object sRpmh;
    /**
     * Shared result list reused by every successful list query and by the callback proxy; each
     * fill clears it first.
     */
    private static ArrayList subsystemSleepStateArrayList = new ArrayList();
    /**
     * Gates per-call logging in the callback proxy.
     */
    private static boolean DEBUG = false;

    /**
     * Copies name only if it is declared as String, and the two counters only if they are declared
     * as primitive long; reflection boxes them as Long for the cast. Fields with other types keep
     * the local object's defaults. Any lookup or access failure returns null.
     */
    private static PowerStateSubsystemSleepState convetToPowerStateSubsystemSleepState(Object obj) {
        PowerStateSubsystemSleepState powerStateSubsystemSleepState;
        Class<?> clazz = null;
        try {
            clazz = Class.forName(CLASS_PowerStateSubsystemSleepState);
            Object clazzObj = (Object) clazz.cast(obj);
            Method toSTring = clazz.getMethod("toString");
            String infoToString = (String) toSTring.invoke(clazzObj);
            Field nameFiled = clazz.getDeclaredField("name");
            Field totalTransitionsFiled = clazz.getDeclaredField("totalTransitions");
            Field residencyInMsecSinceBootFilled = clazz.getDeclaredField("residencyInMsecSinceBoot");
            Field[] declaredFields = clazz.getFields();
            nameFiled.setAccessible(true);
            totalTransitionsFiled.setAccessible(true);
            residencyInMsecSinceBootFilled.setAccessible(true);
            powerStateSubsystemSleepState = new PowerStateSubsystemSleepState();
            if (nameFiled.getType().equals(String.class)) {
                powerStateSubsystemSleepState.name = (String) nameFiled.get(clazzObj);
            }
            if (totalTransitionsFiled.getType().getTypeName().equals("long")) {
                powerStateSubsystemSleepState.totalTransitions = (Long) totalTransitionsFiled.get(clazzObj);
            }
            if (residencyInMsecSinceBootFilled.getType().getTypeName().equals("long")) {
                powerStateSubsystemSleepState.residencyInMsecSinceBoot = (Long) residencyInMsecSinceBootFilled.get(clazzObj);
            }
            return powerStateSubsystemSleepState;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            Log.e(TAG, "convetToPowerStateSubsystemSleepState failed, " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates an empty vendor parcelable and passes it as an out-argument, so the service fills it
     * in place before it is converted. Returns null if the service is unbound or any reflective
     * step fails.
     */
    public static PowerStateSubsystemSleepState getPowerStateSubsystemSleepState(String name) {
        synchronized (RpmAidlHelper.class) {
            init();
            Class<?> clazz = null;
            try {
                clazz = Class.forName(IRPMH_AIDL_CLASS_NAME);
                Class<?> clazz2 = Class.forName(CLASS_PowerStateSubsystemSleepState);
                Object powerStateSubsystemSleepStateObj = clazz2.getDeclaredConstructor().newInstance();
                Method getPowerStateSubsystemSleepStateMethod = clazz.getMethod("getPowerStateSubsystemSleepState", String.class, clazz2);
                Object rpmh = sRpmh;
                if (rpmh == null) {
                    Log.e(TAG, "getPowerStateSubsystemSleepState failed, rpmh service unavailable");
                    return null;
                }
                getPowerStateSubsystemSleepStateMethod.invoke(rpmh, name, powerStateSubsystemSleepStateObj);
                PowerStateSubsystemSleepState powerStateSubsystemSleepState = convetToPowerStateSubsystemSleepState(powerStateSubsystemSleepStateObj);
                Log.d(TAG, String.valueOf(powerStateSubsystemSleepState));
                return powerStateSubsystemSleepState;
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                Log.e(TAG, "getPowerStateSubsystemSleepState failed, " + e.getMessage());
                return null;
            } catch (InstantiationException e) {
                Log.e(TAG, "getPowerStateSubsystemSleepState failed, " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Calls the service with an empty list that it fills, then acts on the int status it returns.
     * The returned object is the shared static list, so a caller holding it sees its contents
     * replaced by the next query.
     */
    public static ArrayList getPowerStateSubsystemSleepStateList() {
        synchronized (RpmAidlHelper.class) {
            init();
            Class<?> clazz = null;
            try {
                clazz = Class.forName(IRPMH_AIDL_CLASS_NAME);
                List powerStateSubsystemSleepStateList = new ArrayList();
                Method getPowerStateSubsystemSleepStateListMethod = clazz.getMethod("getPowerStateSubsystemSleepStateList", List.class);
                Object rpmh = sRpmh;
                if (rpmh == null) {
                    Log.e(TAG, "getPowerStateSubsystemSleepStateList failed, rpmh service unavailable");
                    return null;
                }
                // Unboxing assumes the reflective call returns an Integer status.
                int ret = (int) getPowerStateSubsystemSleepStateListMethod.invoke(rpmh, powerStateSubsystemSleepStateList);
                Log.d(TAG, "getPowerStateSubsystemSleepStateListMethod return code: " + ret);
                switch (ret) {
                    case PERMISSION_DENIED:
                    case BAD_VALUE:
                    case INVALID_OPERATION:
                    case UN_SUPPORTED:
                        return null;
                    case OK:
                        // Entries whose conversion failed are added as null here, unlike the
                        // callback proxy, which skips them.
                        subsystemSleepStateArrayList.clear();
                        for (Object obj : powerStateSubsystemSleepStateList) {
                            subsystemSleepStateArrayList.add(convetToPowerStateSubsystemSleepState(obj));
                        }
                        return subsystemSleepStateArrayList;
                    default:
                        return null;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                Log.e(TAG, "getPowerStateSubsystemSleepStateList failed, " + e.getMessage());
                return null;
            }
        }
    }

    public static Object getRpmhService() {
        init();
        return sRpmh;
    }

    /**
     * Binds only when sRpmh is null: it resolves the Stub's asInterface, looks up the binder by
     * service name and wraps it. A failure anywhere, including linkToDeath, leaves sRpmh null so
     * the next call tries again.
     */
    private static void init() {
        synchronized (RpmAidlHelper.class) {
            if (sRpmh == null) {
                try {
                    Class<?> clazz = Class.forName(IRPMH_STUB_CLASS_NAME);
                    Method method_asInterface = clazz.getMethod("asInterface", IBinder.class);
                    IBinder b = ServiceManager.getService(IRPMH_SERVICE_CLASS_NAME);
                    if (b != null) {
                        sRpmh = method_asInterface.invoke(clazz, b);
                        // Registers the recipient with flags 0 so that a dead service resets
                        // sRpmh.
                        b.linkToDeath(new AidlDeathRecipient(), OK);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "init failed, " + e.getMessage());
                    sRpmh = null;
                }
            }
        }
    }

    public static boolean isIRpmhServiceAvailable() {
        init();
        return sRpmh != null;
    }

    /**
     * Runs when the remote process dies; clearing sRpmh makes the next init rebind.
     */
    public static class AidlDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d(TAG, "rpmh aidl binderDied!");
            sRpmh = null;
        }
    }

    /**
     * Invocation handler for a dynamic proxy. Any method call on it rebuilds the shared list from
     * the call's arguments and returns null.
     */
    private static class GetSleepStateListCallbackProxy implements InvocationHandler {
        public final String TAG = GetSleepStateListCallbackProxy.class.getSimpleName();

        public GetSleepStateListCallbackProxy() {}

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (DEBUG) {
                Log.d(TAG, "invoke method name:" + method.getName());
            }
            subsystemSleepStateArrayList.clear();
            if (DEBUG) {
                for (Object obj : args) {
                    Log.d(TAG, "Object:" + obj.getClass().getCanonicalName());
                }
            }
            try {
                // Expects args[0] to be the int status and args[1] an ArrayList of vendor records.
                // Null conversions are skipped, and a cast or index failure is only logged,
                // leaving the list cleared or partly filled.
                int ret = (int) args[OK];
                ArrayList subSystemList = (ArrayList) args[1];
                for (Object obj : subSystemList) {
                    PowerStateSubsystemSleepState powerStateSubsystemSleepState = convetToPowerStateSubsystemSleepState(obj);
                    if (powerStateSubsystemSleepState != null)
                        subsystemSleepStateArrayList.add(powerStateSubsystemSleepState);
                }
            } catch (Exception e) {
                Log.e(TAG, "invoke failed, " + e.getMessage());
            }
            return null;
        }
    }


}
