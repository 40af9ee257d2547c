/*
 * Fetches the rpmh AIDL binder from ServiceManager, wraps it with the Stub's asInterface by
 * reflection, and caches the result. getService and isAvailable both run this lookup under a class
 * lock while the cache is null. binderDied clears the cache so the next call looks it up again.
 */
package com.oplus.powermonitor.tools;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class RpmhAidlHelper {

  static String getTag() {
    return tag;
  }

  private static final String tag = "p";
  private static Object service;
  private static ArrayList list = new ArrayList();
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
    synchronized (RpmhAidlHelper.class) {
      if (service != null) return;

      try {
        Class<?> clazz = Class.forName("vendor.oplus.hardware.rpmh.IRpmh$Stub");
        Method asInterface = clazz.getMethod("asInterface", IBinder.class);
        IBinder serviceBinder = ServiceManager
            .getService("vendor.oplus.hardware.rpmh.IRpmh/default");
        if (serviceBinder != null) {
          service = asInterface.invoke(clazz, serviceBinder);
          // A new recipient is linked on each successful lookup; if linking throws, the catch
          // clears the service that was just set.
          serviceBinder.linkToDeath(new RpmhDeathRecipient(), 0);
        }
      } catch (Exception e) {
        Log.e(tag, "init failed, " + e.getMessage());
        service = null;
      }
    }
  }


  public static class RpmhDeathRecipient implements IBinder.DeathRecipient {

    @Override
    public void binderDied() {
      Log.d(getTag(), "rpmh aidl binderDied!");
      service = null;
    }
  }


}
