/*
 * Wraps system property access, a reserve integer kept in engineer data, file existence checks and
 * sysfs writes. Property calls go through android.os.SystemProperties by reflection and return the
 * caller's default on failure. The reserve value is stored as four little-endian bytes under a
 * fixed record id. toLittleEndianBytes and readIntLittleEndian are the matching encode and decode.
 */
package com.oplus.powermonitor.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class SystemPropertiesHelper {

  /**
   * Read reserve data.
   *
   * @param context context
   * @return resData
   */
  public static int readReserveData(Context context) {
    // -1 is returned when the class or method is missing, the read throws, or the data is null. It
    // is also returned when the data is shorter than four bytes, since that overrun throws inside
    // readIntLittleEndian and is caught here.
    int resData = -1;
    try {
      Class<?> clazz = Class.forName("android.engineer.OplusEngineerManager");
      Method readEngineerData = clazz.getMethod("readEngineerData", int.class);
      byte[] data = (byte[]) readEngineerData.invoke(null, 1000063);
      resData = readIntLittleEndian(data, 0);
    } catch (Exception e) {
      Log.d("SystemProperties", "unable to readReserveData");
    }
    return resData;
  }


  public static int getIntProperty(String key, int def) {
    int res = def;
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method getInt = clazz.getMethod("getInt", String.class, int.class);
      getInt.setAccessible(true);
      res = (int) getInt.invoke(clazz, key, def);

    } catch (Exception e) {
      e.printStackTrace();

    }
    return res;
  }

  /**
   * Requires offset + 3 to lie inside the array. Example: bytes 0x78, 0x56, 0x34, 0x12 at offset 0
   * give 0x12345678; null data gives -1, the same value as four 0xFF bytes.
   */
  public static int readIntLittleEndian(byte[] data, int offset) {
    int res = -1;
    if (data != null) {
      // Masking with 0xFF stops sign extension: without it a byte 0x80 would become a negative int
      // and set all upper bits before the OR.
      int byte0 = data[offset] & 0xFF; // Extract least significant byte
      int byte1 = (data[offset + 1] & 0xFF) << 8; // Extract second least significant byte with bit shifting
      int byte2 = (data[offset + 2] & 0xFF) << 16; // Extract third least significant byte with bit shifting
      int byte3 = (data[offset + 3] & 0xFF) << 24; // Extract most significant byte with bit shifting
      res = byte0 | byte1 | byte2 | byte3;
    }
    return res;
  }

  public static String getStringProperty(String key, String def) {
    String res = def;
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method getInt = clazz.getMethod("get", String.class, String.class);
      // The two-argument get returns def on failure, as the int and boolean variants do.
      res = (String) getInt.invoke(clazz, key, def);

    } catch (Exception e) {
      e.printStackTrace();

    }
    return res;
  }


  /**
   * Write reserve data.
   *
   * @param context context
   * @param data    data
   */
  public static void writeReserveData(Context context, int data) {
    try {
      Class<?> clazz = Class.forName("android.engineer.OplusEngineerManager");
      Method saveEngineerData = clazz
          .getMethod("saveEngineerData", int.class, byte[].class, int.class);
      byte[] dataByte = toLittleEndianBytes(data);
      // The stored length is always 4, the array size from toLittleEndianBytes; failures are only
      // logged.
      saveEngineerData.invoke(null, 1000063, dataByte, dataByte.length);
    } catch (Exception e) {
      Log.d("SystemProperties", "unable to writeReserveData");
    }
  }

  public static boolean fileExists(String path) {
    boolean exists = new File(path).exists();
    if (!exists) {
      Log.d("SystemProperties", "not exist:" + path);
    }
    return exists;
  }

  public static boolean getBooleanProperty(String key, boolean def) {
    boolean res = def;
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method getBoolean = clazz.getMethod("getBoolean", String.class, boolean.class);
      getBoolean.setAccessible(true);
      res = (boolean) getBoolean.invoke(clazz, key, def);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Inverse of readIntLittleEndian: 258 gives 0x02, 0x01, 0x00, 0x00. Because each shifted value
   * is masked, a negative int such as -1 gives four 0xFF bytes.
   */
  public static byte[] toLittleEndianBytes(int data) {
    byte[] res = new byte[4];
    res[0] = (byte) (data & 0xFF);
    res[1] = (byte) ((data >> 8) & 0xFF);
    res[2] = (byte) ((data >> 16) & 0xFF);
    res[3] = (byte) ((data >> 24) & 0xFF);
    return res;
  }

  public static void setProperty(String key, String value) {
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Method set = clazz.getMethod("set", String.class, String.class);
      set.invoke(clazz, key, value);
    } catch (Exception e) {
      // Failure is only logged; the caller gets no signal.
      Log.e("SystemProperties", "set " + key + " failed");
    }
  }

  public static void writeSysfsNode(String node, String value) {
    FileOutputStream outputStream = null;
    try {
      File file = new File(node);
      // Opens without append, so a regular file is overwritten from the start, and no trailing
      // newline is added to the value.
      outputStream = new FileOutputStream(file);
      // Only IOException is caught, so a null value throws NullPointerException out of this
      // method.
      outputStream.write(value.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      Log.d("SystemProperties", "writeSysfsNode: " + e.getMessage());
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          Log.d("SystemProperties", "writeSysfsNode: " + e.getMessage());
        }
      }
    }
  }

}
