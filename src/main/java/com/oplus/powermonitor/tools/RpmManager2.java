/*
 * Invokes triggerDumpType on the rpmh service through either the HIDL or the AIDL helper.
 * isAvailable picks the backend once, preferring HIDL, and the choice then stays fixed.
 * triggerDump does not pick a backend, so before isAvailable has succeeded it finds no service and
 * returns -1.
 */
package com.oplus.powermonitor.tools;

import android.util.Log;

import java.lang.reflect.Method;

public class RpmManager2 {

  private static Object rpmService;

  // 0 = HIDL rpmh service, 1 = AIDL rpmh service, -1 = not resolved
  private static int backend = -1;

  public static int triggerDump(int type) {
    int res = -1;
    try {
      if (backend == 0) {
        // The service is fetched from the helper on each call, which re-runs the helper's lazy
        // lookup after a service death.
        rpmService = RpmHidlHelper.getService();
      } else if (backend == 1) {
        rpmService = RpmhAidlHelper.getService();
      }
      if (rpmService == null) {
        return res;
      }

      Class<?> rpmsClazz = null;
      if (backend == 0) {
        rpmsClazz = Class.forName("vendor.oplus.hardware.rpmh.V2_0.IRpmh");
      } else if (backend == 1) {
        rpmsClazz = Class.forName("vendor.oplus.hardware.rpmh.IRpmh$Stub");
      }

      if (rpmsClazz == null) {
        Log.d("RpmManager", "class not found");
        return res;
      }

      // The first public method named triggerDumpType is used; its parameter types are not
      // checked.
      Method[] methods = rpmsClazz.getMethods();
      Method dumpMethod = null;
      if (methods != null) {
        for (Method mtd : methods) {
          if ("triggerDumpType".equals(mtd.getName())) {
            dumpMethod = mtd;
            break;
          }
        }
      }

      if (dumpMethod != null) {
        dumpMethod.setAccessible(true);
        // -1 comes back when no matching method exists or any step throws.
        res = (int) dumpMethod.invoke(rpmService, type);
        Log.d("RpmManager", "triggerDumpType type:" + type + "  res:" + res);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return res;
  }


  public static boolean isAvailable() {
    resolveBackend();
    return backend >= 0;
  }


  private static void resolveBackend() {
    if (backend >= 0) return;
    if (RpmHidlHelper.isAvailable()) {
      backend = 0;
      rpmService = RpmHidlHelper.getService();

    } else if (RpmhAidlHelper.isAvailable()) {
      backend = 1;
      rpmService = RpmhAidlHelper.getService();
    }
  }
}
