package com.oplus.powermonitor.powerstats.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class PatternUtils {

    /**
     * True when the whole string is an e-mail address, such as a sync account's name.
     */
    public static boolean checkEmail(String string) {
        return !TextUtils.isEmpty(string) && Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }
}
