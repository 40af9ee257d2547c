/*
 * Lazily obtains the rpmh HIDL service by reflection and caches it in a static field; getService
 * and isAvailable both run init under a class lock. The death recipient unlinks itself and clears
 * the cache, so the next call looks the service up again.
 */
package com.oplus.powermonitor.tools;

import android.os.IHwBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class RpmHidlHelper {

  private static RpmHidlDeathRecipient deathRecipient = new RpmHidlDeathRecipient();
  private static ArrayList list = new ArrayList();
  private static Object service;
  private static boolean initialized = false;


  public static Object getService() {
    init();
    return service;
  }

  public static boolean isAvailable() {
    init();
    return service != null;
  }

  private static void init() {
    synchronized (RpmHidlHelper.class) {
      // A cached service skips the lookup; while it is null, every call retries getService.
      if (service != null) return;

      try {
        Class<?> clazz = Class.forName("vendor.oplus.hardware.rpmh.V2_0.IRpmh");
        Method getService = clazz.getMethod("getService");
        service = getService.invoke(clazz);
        if (RpmHidlHelper.service != null) {
          Method linkToDeath = clazz
              .getMethod("linkToDeath", IHwBinder.DeathRecipient.class, long.class);
          linkToDeath.invoke(RpmHidlHelper.service, deathRecipient, 0);
        }
      } catch (Exception e) {
        Log.e("RpmHidlHelper", "init failed, " + e.getMessage());
        // Also drops a service whose linkToDeath threw, so it is not returned without a death
        // link.
        service = null;
      }
    }
  }


  private static class RpmHidlDeathRecipient implements IHwBinder.DeathRecipient {

    @Override
    public void serviceDied(long cookie) {
      Log.d("RpmHidlHelper", "rpmh serviceDied! cookie = " + cookie);
      if (service != null) {
        try {
          Class<?> clazz = Class.forName("vendor.oplus.hardware.rpmh.V2_0.IRpmh");
          Method unlinkToDeath = clazz.getMethod("unlinkToDeath", IHwBinder.DeathRecipient.class);
          unlinkToDeath.invoke(service, deathRecipient);
        } catch (Exception e) {
          Log.e("RpmHidlHelper", "unlinkToDeath failed, " + e.getMessage());
        } finally {
          // Cleared in finally so a failed unlink still forces a fresh lookup.
          service = null;
        }
      }
    }


  }
}
