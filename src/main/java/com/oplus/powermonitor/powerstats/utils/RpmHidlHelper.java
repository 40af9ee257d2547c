/*
 * Reaches the vendor rpmh HIDL service purely through reflection on class and method names, so
 * there are no compile-time references to those vendor types. init looks the service up once,
 * caches it in sIRpmh and links a death recipient that clears the cache so the next call fetches
 * it again. getPowerStateSubsystemSleepStateList hands the service a dynamic proxy for its
 * callback interface. The proxy's handler converts each returned HIDL struct into a local
 * PowerStateSubsystemSleepState and fills a shared static list. The caller then copies that list,
 * stamping each entry with the current elapsed time.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.os.IHwBinder;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.powermonitor.powerstats.subsystem.PowerStateSubsystemSleepState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;

public class RpmHidlHelper {
    private static final String CLASS_PowerStateSubsystemSleepState =
            "vendor.oplus.hardware.rpmh.V2_0.PowerStateSubsystemSleepState";
    private static final String GET_SUBSYSTEM_SLEEPSTATE_RESULT1_CALLBACK_CLASS_NAME =
            "vendor.oplus.hardware.rpmh.V2_0.IRpmh$getPowerStateSubsystemSleepStateCallback";
    private static final String GET_SUBSYSTEM_SLEEPSTATE_RESULT2_CALLBACK_CLASS_NAME =
            "vendor.oplus.hardware.rpmh.V2_0.IRpmh$getPowerStateSubsystemSleepStateListCallback";
    private static final String IRPMH_SERVICE_V20_CLASS_NAME = "vendor.oplus.hardware.rpmh.V2_0.IRpmh";
    private static final String TAG = "RpmHidlHelper";
    /**
     * Shared between the callback handler, which fills it, and
     * getPowerStateSubsystemSleepStateList, which reads it right after the service call. It is
     * cleared both before the call and at the start of each callback, so it only ever holds the
     * latest reply.
     */
    private static ArrayList subsystemSleepStateArrayList = new ArrayList();
    /**
     * One recipient instance is kept so that unlinkToDeath can be given the same object that
     * linkToDeath registered.
     */
    private static HidlDeathRecipient sHidlDeathRecipient = new HidlDeathRecipient();
    /**
     * Cached service proxy. It is null when it has not been fetched yet, when the fetch failed, or
     * after the service died; every public entry point calls init, which retries while it is null.
     */
    private static Object sIRpmh = null;
    private static boolean DEBUG = false;
    /**
     * Invocation handler behind the dynamic proxy passed to the service, so every method called on
     * that proxy ends up in invoke.
     */
    private static class GetSleepStateListCallbackProxy implements InvocationHandler{
        public final String TAG = GetSleepStateListCallbackProxy.class.getSimpleName();
        @Override
        public Object invoke(Object o, Method method, Object[] objects) {
            // callback arguments: status, list of HIDL sleep states
            if(DEBUG) {
                Log.d(TAG, "invoke method name:" + method.getName());
            }
            subsystemSleepStateArrayList.clear();
            if(DEBUG) {
                for (Object object : objects) {
                    Log.d(TAG, "Object:" + object.getClass().getCanonicalName());
                }
            }
            try {
                // The service passes a boxed status first and the list of HIDL structs second. A
                // bad cast or a short array is caught below, and any entries added before the
                // failure stay in the list.
                int status = (Integer) objects[0];
                ArrayList arrayList = (ArrayList) objects[1];
                Iterator items = arrayList.iterator();
                while (items.hasNext()) {
                    // Items that fail conversion come back null and are skipped, so the stored
                    // list can be shorter than the one the service sent.
                    PowerStateSubsystemSleepState sleepState = convetToPowerStateSubsystemSleepState(items.next());
                    if (sleepState != null) {
                        subsystemSleepStateArrayList.add(sleepState);
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG,"invoke method failed,"+e.getMessage());
            }
            // The callback method returns void, so null is the only fitting result.
            return null;
        }
    }
    /**
     * Runs when the service process dies: it unregisters itself and drops the cached proxy.
     */
    private static class HidlDeathRecipient implements IHwBinder.DeathRecipient{
        @Override
        public void serviceDied(long cookie) {
            Log.d(TAG,"rpmh serviceDied! cookie = "+cookie);
            if(sIRpmh!=null) {
                try {
                    Class clazz = Class.forName(IRPMH_SERVICE_V20_CLASS_NAME);
                    Method unlinkToDeathMethod = clazz.getMethod("unlinkToDeath",IHwBinder.DeathRecipient.class);
                    unlinkToDeathMethod.invoke(sIRpmh,sHidlDeathRecipient);
                }
                catch (Exception e){
                    Log.e(TAG,"unlinkToDeath failed, "+e.getMessage());
                }
                finally {
                    // Cleared in finally so that a failed unlink still resets the cache, and the
                    // next init then fetches a new proxy and links to it.
                    sIRpmh = null;
                }
            }
        }
    }
    /**
     * Copies the three public fields of a HIDL struct by reflection. Each field is copied only
     * when its declared type matches (String, or primitive long); otherwise the local default is
     * kept. Any reflection failure is logged and gives null.
     */
    private static PowerStateSubsystemSleepState convetToPowerStateSubsystemSleepState(Object object){
        try {
            Class clazz = Class.forName(CLASS_PowerStateSubsystemSleepState);
            object = clazz.cast(object);
            String className = (String) clazz.getMethod("toString").invoke(object);
            Field nameField  = clazz.getDeclaredField("name");
            Field totalTransitionsField     = clazz.getDeclaredField("totalTransitions");
            Field residencyInMsecSinceBootField = clazz.getDeclaredField("residencyInMsecSinceBoot");
            Field[] fields  = clazz.getFields();
            nameField.setAccessible(true);
            totalTransitionsField.setAccessible(true);
            residencyInMsecSinceBootField.setAccessible(true);
            PowerStateSubsystemSleepState sleepState = new PowerStateSubsystemSleepState();
            Class type = nameField.getType();
            if(type.equals(String.class) ){
                sleepState.name = (String) nameField.get(object);
            }
            type = totalTransitionsField.getType();
            // getTypeName reports "long" only for the primitive type, so a boxed Long field would
            // not match and would not be copied.
            if(type.getTypeName().equals("long") ){
                sleepState.totalTransitions =(long) totalTransitionsField.get(object);
            }
            type = residencyInMsecSinceBootField.getType();
            if(type.getTypeName().equals("long") ){
                sleepState.residencyInMsecSinceBoot = (long) residencyInMsecSinceBootField.get(object);
            }
            return sleepState;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException
                | IllegalAccessException e) {
            Log.e(TAG,"convetToPowerStateSubsystemSleepState failed,"+e.getMessage());
        }
        return null;
    }
    /**
     * Tries to connect first, and may still return null when the service cannot be reached.
     */
    public static Object getIRpmhService(){
        init();
        return sIRpmh;
    }
    /**
     * The synchronized method locks the class, the same lock init takes, so concurrent callers
     * cannot interleave their use of the shared list.
     */
    public synchronized static ArrayList getPowerStateSubsystemSleepStateList(){
        init();
        try {
            Class clazz = Class.forName(IRPMH_SERVICE_V20_CLASS_NAME);

            Class clazzResult2 =  Class.forName(GET_SUBSYSTEM_SLEEPSTATE_RESULT2_CALLBACK_CLASS_NAME);
            InvocationHandler handler2 = new GetSleepStateListCallbackProxy();
            ClassLoader classLoader = RpmHidlHelper.class.getClassLoader();
           // getClassLoader returns null only for classes loaded by the bootstrap loader. Proxy
           // creation needs a loader that can see the vendor callback interface.
           if(classLoader==null){
                Log.e(TAG,"get rpmHidlHelperClassLoader: null");
                return null;
            }
            Object proxy2 = Proxy.newProxyInstance(classLoader,new Class[]{clazzResult2},handler2);

            Method method = clazz.getMethod("getPowerStateSubsystemSleepStateList",clazzResult2);
            subsystemSleepStateArrayList.clear();
            // When the service is unavailable the call is skipped and the cleared list yields an
            // empty result. Null is returned only when reflection or the invoke itself fails.
            if(sIRpmh!=null){
                method.invoke(sIRpmh,proxy2);
            }

        }catch (Exception e){
            Log.e(TAG,"getPowerStateSubsystemSleepStateList failed,"+e.getMessage());
            return null;
        }
        // Builds fresh objects instead of returning the shared list, so callers never hold the
        // instances that the next reply replaces.
        ArrayList<PowerStateSubsystemSleepState> result = new ArrayList();
        // All entries of one poll share a single timestamp. For example, three states read at 5000
        // ms all get eventTime 5000.
        long curTime = SystemClock.elapsedRealtime();
        for(PowerStateSubsystemSleepState item : (ArrayList<PowerStateSubsystemSleepState>) subsystemSleepStateArrayList){
            PowerStateSubsystemSleepState subsystemSleepState = new PowerStateSubsystemSleepState();
            subsystemSleepState.name                    = item.name;
            subsystemSleepState.residencyInMsecSinceBoot= item.residencyInMsecSinceBoot;
            subsystemSleepState.totalTransitions        = item.totalTransitions;
            subsystemSleepState.lastEntryTimestampMs            = item.lastEntryTimestampMs;
            subsystemSleepState.eventTime               = curTime;
            result.add(subsystemSleepState);
        }
        return result;
    }
    /**
     * Connects lazily. Once sIRpmh is set, later calls do nothing until the death recipient clears
     * it.
     */
    private static void init(){
        synchronized(RpmHidlHelper.class){
            if (sIRpmh == null) {
                Class serviceClazz = null;
                try {
                    serviceClazz = Class.forName(IRPMH_SERVICE_V20_CLASS_NAME);
                    Method method = serviceClazz.getMethod("getService");
                    // getService is static, so the receiver argument is ignored by Method.invoke.
                    sIRpmh = method.invoke(serviceClazz);
                    if(sIRpmh!=null){
                        Method linkToDeathMethod = serviceClazz.getMethod("linkToDeath",IHwBinder.DeathRecipient.class,long.class);
                        linkToDeathMethod.invoke(sIRpmh,sHidlDeathRecipient,0);
                    }
                } catch (Exception e) {
                    Log.e(TAG,"init failed, "+e.getMessage());
                    // Any failure, including linkToDeath failing after getService succeeded,
                    // leaves the cache null so the service counts as unavailable.
                    sIRpmh = null;
                }
            }
        }
    }
    /**
     * Checking availability also triggers a connection attempt as a side effect.
     */
    public static boolean isIRpmhServiceAvailable(){
        init();
        return sIRpmh!=null;
    }
}
