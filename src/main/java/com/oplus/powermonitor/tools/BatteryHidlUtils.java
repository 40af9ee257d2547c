/*
 * Wraps the vendor charger HIDL service, reached entirely through reflection, in static helpers
 * that read power-supply values. initService fetches the service once, registers a death recipient
 * and sets initialized. When the service dies, the recipient unlinks, drops the cached handle and
 * clears the flag, so the next initService call tries again. Only setUsbWaterDetect and
 * isAvailable call initService; the getters use whatever handle is cached, so they return their
 * defaults until one of those two has succeeded. Any reflection or remote failure is printed and
 * the default is returned.
 */
package com.oplus.powermonitor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IHwBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class BatteryHidlUtils {
    /**
     * Shared by all helpers and by the death recipient; null means no connection.
     */
    private static Object chargerService;
    /**
     * Set only after linkToDeath succeeds, so a null service or a failed link leaves it false and
     * the next initService call tries again.
     */
    private static boolean initialized = false;
    /**
     * One recipient instance is reused so that serviceDied can unlink the same object that was
     * linked.
     */
    private static ChargerDeathRecipient deathRecipient = new ChargerDeathRecipient();

    public static int setUsbWaterDetect(String command){
        // -1 is returned when the service is missing or the call throws; otherwise the HAL result
        // is returned.
        int result = -1;
        try {
            initService();
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("setUsbWaterDetect",String.class);
                result = (int) method.invoke(chargerService,command);
                Log.d("BatteryHidlUtils","setUsbWaterDetect " + result);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static boolean isOtgDeviceConnected(Context context){
        int otgOnline = getOtgOnline();
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything, giving the current plug state.
        Intent batteryStatus = context.registerReceiver(null , new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // BatteryManager.EXTRA_PLUGGED value is not 0, the device is plugged in
        int plugType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        Log.d("BatteryHidlUtils", "isOtgDeviceConnected: otgOnline=" + otgOnline + "  plugType=" + plugType);
        // Counts as connected only when the charger reports OTG online and the battery intent
        // reports no charging source; otgOnline 1 with plugType 0 gives true, but otgOnline 1 with
        // plugType 2 gives false.
        return otgOnline > 0 && plugType <= 0;
    }

    public static int getAcOnline(){
        int result = 0;
        try {
            if (chargerService != null){
                // The interface class and method are looked up again on every call; the int cast
                // unboxes the reflective result and throws on null, which the catch turns into the
                // default.
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyAcOnline");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryCurrentNow(){
        // Returns -1 when the service is unavailable or the call fails, unlike most getters here,
        // which default to 0.
        int result = -1;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryCurrentNow");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryFcc(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryFcc");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryLevel(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryLevel");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryRm(){
        // Defaults to -1 on no service or on failure, like getBatteryCurrentNow.
        int result = -1;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryRm");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryShortStatus(){
        // Defaults to 1, not 0, when the service is unavailable or the call throws.
        int result = 1;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryShortStatus");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getBatteryTemp(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyBatteryTemp");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getOtgOnline(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyOtgOnline");
                result = (int) method.invoke(chargerService);
                Log.d("BatteryHidlUtils","getPsyOtgOnline " + result);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getPcPortOnline(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyPcPortOnline");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getUsbOnline(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyUsbOnline");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static int getUsbStatus(){
        int result = 0;
        try {
            if (chargerService != null){
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getPsyUsbStatus");
                result = (int) method.invoke(chargerService);
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return result;
    }

    public static boolean isAvailable(){
        // Tries to connect first, so calling this also fills in the cached handle that the getters
        // depend on.
        initService();
        if (chargerService != null){
            return true;
        }else {
            return false;
        }
    }

    private static void initService(){
        if (!initialized){
            try {
                Log.d("BatteryHidlUtils", "init ");
                Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                Method method = clazz.getMethod("getService");
                // getService is static, so invoke ignores the class object passed as its receiver.
                chargerService = method.invoke(clazz);
                if (chargerService != null) {
                    Method mDeathMonitorMethod = clazz.getMethod("linkToDeath",IHwBinder.DeathRecipient.class,long.class);
                    // The cookie 0 passed here is what serviceDied later receives and logs.
                    mDeathMonitorMethod.invoke(chargerService,deathRecipient,0);
                    initialized = true;
                }
            } catch (Exception e) {
                // A failure anywhere here, including in linkToDeath, discards the handle so that
                // no getter uses a service without death monitoring.
                chargerService = null;
                e.printStackTrace();
            }
        }

    }

    private static class  ChargerDeathRecipient implements IHwBinder.DeathRecipient{

        @Override
        public void serviceDied(long cookie) {
            Log.d("BatteryHidlUtils", "charger serviceDied! cookie = " + cookie);
            // Unlinking is tried only when a handle is cached; the flag is reset either way so
            // that initService will fetch a new handle.
            if (chargerService != null) {
                try {
                    Class<?> clazz = Class.forName("vendor.oplus.hardware.charger.V1_0.ICharger");
                    Method mUnlinkToDeathMethod =
                            clazz.getMethod("unlinkToDeath",IHwBinder.DeathRecipient.class);
                    mUnlinkToDeathMethod.invoke(chargerService,deathRecipient);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the handle makes every getter return its default until initService
                // succeeds again.
                chargerService = null;
            }
            initialized = false;

        }
    }
}
