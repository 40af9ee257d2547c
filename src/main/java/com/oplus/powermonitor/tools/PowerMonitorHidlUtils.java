/*
 * Binds the power monitor HIDL service by reflection and exposes its enable and disable ed task
 * calls. isAvailable runs the lazy lookup, but the two task methods do not. So they only reach the
 * service after isAvailable has bound it, and otherwise return 0. A death recipient unlinks itself
 * and resets both the service reference and the initialized flag, letting the next isAvailable
 * look the service up again.
 */
package com.oplus.powermonitor.tools;

import android.os.IHwBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class PowerMonitorHidlUtils {

  private static final String CHARGER_HAL_CLASS = "vendor.oplus.hardware.power.powermonitor.V1_0.IPowerMonitor";
  private static PowerMonitorDeathRecipient deathRecipient = new PowerMonitorDeathRecipient();
  private static Object service;

  private static boolean initialized = false;

  /**
   * Disable ed Task.
   * @return ret
   */
  public static int disableEdTask() {
    // 0 is returned both when no service is bound and when the call throws, so it cannot be told
    // apart from a HAL result of 0.
    int ret = 0;
    try {
      if (service != null) {
        Class<?> clazz = Class.forName(CHARGER_HAL_CLASS);
        Method disableEdTask = clazz.getMethod("disableEdTask");
        ret = (int) disableEdTask.invoke(service);
      }
    } catch (Exception e) {
      Log.e("PowerMonitorHidlUtils", "disableEdTask error, " + e.getMessage());
    }
    return ret;
  }

  /**
   * Enable ed Task.
   * @return ret
   */
  public static int enableEdTask() {
    // Same fallback to 0 as disableEdTask.
    int ret = 0;
    try {
      if (service != null) {
        Class<?> clazz = Class.forName(CHARGER_HAL_CLASS);
        Method enableEdTask = clazz.getMethod("enableEdTask");
        ret = (int) enableEdTask.invoke(service);
      }
    } catch (Exception e) {
      Log.e("PowerMonitorHidlUtils", "enableEdTask error, " + e.getMessage());
    }
    return ret;
  }

  public static boolean isAvailable() {
    init();
    return service != null;
  }

  private static void init() {
    // initialized is set only after linkToDeath succeeds, so a null or failed getService is
    // retried on the next call. Once set, it stays true until the service dies, after which the
    // next call looks the service up again.
    if (!initialized) {
      try {
        Log.d("PowerMonitorHidlUtils", "init ");
        Class<?> clazz = Class.forName(CHARGER_HAL_CLASS);
        Method getService = clazz.getMethod("getService");
        // getService is static, so the receiver passed to invoke is ignored.
        service = getService.invoke(clazz);
        if (service != null) {
          Method linkToDeath = clazz.getMethod("linkToDeath", IHwBinder.DeathRecipient.class, long.class);
          linkToDeath.invoke(service, deathRecipient, 0);
          initialized = true;
        }
      } catch (Exception e) {
        // Also covers getService succeeding and linkToDeath throwing, so no service without a
        // death link is left behind.
        service = null;
        Log.e("PowerMonitorHidlUtils", "init error, " + e.getMessage());
      }
    }
  }

  private static class PowerMonitorDeathRecipient implements IHwBinder.DeathRecipient {

    @Override
    public void serviceDied(long cookie) {
      Log.d("PowerMonitorHidlUtils", "charger serviceDied! cookie = " + cookie);
      if (service != null) {
        try {
          Class<?> clazz = Class.forName(CHARGER_HAL_CLASS);
          Method unlinkToDeath = clazz.getMethod("unlinkToDeath", IHwBinder.DeathRecipient.class);
          unlinkToDeath.invoke(service, deathRecipient);
        } catch (Exception e) {
          Log.e("PowerMonitorHidlUtils", "unlinkToDeath error, " + e.getMessage());
        }
        // Clearing initialized as well lets init run its lookup again.
        service = null;
        initialized = false;
      }
    }
  }
}
