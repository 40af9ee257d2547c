package com.oplus.powermonitor.badbattery;

import android.util.Log;

import com.oplus.powermonitor.tools.LoginClient;

public class Md5Util {
    private static final String TAG = "Md5Util";

    /**
     * Lower-case hex MD5 of the UTF-8 text (32 characters), or null when it can't be computed.
     */
    public static String toMd5(String data) {
        try {
            return LoginClient.md5(data);
        } catch (Exception e) {
            Log.e(TAG, "toMd5 failed", e);
            return null;
        }
    }
}
