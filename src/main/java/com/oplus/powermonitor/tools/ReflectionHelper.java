/*
 * Reads one declared field, chosen by class name and field name, through reflection, returning
 * null whenever lookup or access fails.
 */
package com.oplus.powermonitor.tools;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionHelper {
  public static Object getFieldValue(Object clazz,String path,String name) {
      Object ret = null;
      try {
        Class<?> tmp = Class.forName(path);
        Field isOplusClass = tmp.getDeclaredField(name);
        isOplusClass.setAccessible(true);
        // The first argument is the object read from; null works only for a static field.
        ret = isOplusClass.get(clazz);

      } catch (Exception e) {
        Log.i("ReflectionHelper", "getDeclaredField exception caught : " + e.getMessage());
        e.printStackTrace();
      }
      return ret;
  }

}
