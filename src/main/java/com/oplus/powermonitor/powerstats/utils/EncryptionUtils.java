/*
 * Masks or hashes strings on request. fuzzyString either overwrites part of a string with
 * asterisks, governed by one static ratio that setFuzzyRatio may change, or returns a hex SHA-256
 * digest of the string followed by a salt. The salt is itself the hex SHA-256 of the build
 * release-version property, read once when the class loads. isSensitiveInfo checks keys against a
 * fixed list, and fuzzyEmailAccount masks the part before the last '@'.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionUtils {

    public static final long MIN_PKG_STR_LENTH = 4;
    public static final int ENCODE_TYPE_FUZZY = 0;
    public static final int ENCODE_TYPE_DIGEST = 1;
    public static final float FUZZY_RATIO = 0.4f;
    /**
     * Shared by every caller; only setFuzzyRatio changes it, and only to a value in 0..1.
     */
    private static double sFuzzyRatio = FUZZY_RATIO;
    private static String salt = SystemProperties.get("ro.build.version.release");
    //My敏感项
    private static final String[] SENSITIVE_KEYS = {"SimCard1", "DataNetwork", "SimCard2", "otaVersion"};

    /**
     * Each byte is masked to 0..255 and written as exactly two lowercase hex digits, so a 32-byte
     * SHA-256 digest gives 64 characters; e.g. byte 0x0A yields "a", padded to "0a".
     */
    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp;
        for (int i = 0; i < bytes.length; i++) {
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                //1得到一位的进行补0操作
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /**
     * The hex salt is appended before hashing, so equal inputs give equal digests on the same
     * release version. Returns null if SHA-256 is unavailable.
     */
    private static String encryptDigest(String str) {
        StringBuffer buffer = new StringBuffer(str + buildSalt());
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(buffer.toString().getBytes());

            return byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String buildSalt() {
        StringBuffer strBuffer = new StringBuffer(salt);
        try {

            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(strBuffer.toString().getBytes());

            return byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String fuzzyEmailAccount(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        StringBuilder fuzzy = new StringBuilder(string);
        int index = string.lastIndexOf("@");
        for (int i = 0; i < string.length(); i++) {
            fuzzy.setCharAt(i, '*');
            if (i >= index) {
                break;
            }
        }

        return fuzzy.toString();
    }

    public static String fuzzyString(String str, int encodeType) {
        return fuzzyString(str, encodeType, false);
    }

    /**
     * A negative type or "SYSTEM_UID" passes through unchanged, as does any type other than fuzzy
     * or digest. In fuzzy mode the tail from about (1 - ratio) of the length is masked; after
     * setFuzzyRatio(0.5), a 10-character string gives beginIndex (int)(5.0) - 1 = 4, so indices
     * 4..9 become '*'. With fromStart, indices 0..length/2 are masked instead. Null or
     * shorter-than-4 strings are returned unmasked in fuzzy mode.
     */
    public static String fuzzyString(String str, int encodeType, boolean fromStart) {
        if (encodeType < 0) {
            return str;
        }

        if ("SYSTEM_UID".equals(str)) {
            return str;
        }

        if (encodeType == EncryptionUtils.ENCODE_TYPE_FUZZY) {
            // A ratio of exactly 0, which setFuzzyRatio accepts, turns fuzzy masking off.
            if (sFuzzyRatio <= 0 || sFuzzyRatio > 1) {
                return str;
            }
        }

        if (encodeType == EncryptionUtils.ENCODE_TYPE_FUZZY) {

            if ((str != null) && (str.length() >= MIN_PKG_STR_LENTH)) {
                StringBuilder fuzzy = new StringBuilder(str);
                // The clamp is needed because a ratio of 1 gives (int)(length * 0) - 1 = -1.
                int beginIndex = (int) ((str.length() * (1 - sFuzzyRatio))) - 1;
                if (beginIndex < 0) {
                    beginIndex = 0;
                }
                int endIndex = str.length() - 1;
                if (fromStart) {
                    beginIndex = 0;
                    endIndex = str.length() / 2;
                }
                for (int i = beginIndex; i <= endIndex; i++) {
                    fuzzy.setCharAt(i, '*');
                }

                return fuzzy.toString();
            }
        }

        if (encodeType == EncryptionUtils.ENCODE_TYPE_DIGEST) {
            str = encryptDigest(str);
        }
        return str;
    }

    /**
     * Exact, case-sensitive match; a null key gives false, because equals(null) is false.
     */
    public static boolean isSensitiveInfo(String key) {
        final int len = SENSITIVE_KEYS.length;
        if (len <= 0) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (SENSITIVE_KEYS[i].equals(key)) {
                return true;
            }
        }

        return false;
    }
    /**
     * @param ratio ratio is a double format pending the range 0 to 1
     */
    public static void setFuzzyRatio(double ratio) {
        // Out-of-range values are ignored, and the previous ratio stays in effect.
        if (ratio < 0 || ratio > 1) {
            return;
        }
        sFuzzyRatio = ratio;
    }
}
