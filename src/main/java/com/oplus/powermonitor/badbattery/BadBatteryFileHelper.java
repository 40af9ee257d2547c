/*
 * Static helpers for one-line text files and for four-byte little-endian int conversion. The read
 * methods return only the first line. readIntFromFile falls back to the given default, and
 * readStringFromFile returns null, when the file is missing or unreadable. The write methods
 * replace the file's contents and report success as a boolean instead of throwing.
 */
package com.oplus.powermonitor.badbattery;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class BadBatteryFileHelper {
    /**
     * Returns value unchanged on an IO error, a missing or empty first line, or text that does not
     * parse. For example, "42" gives 42, while " 42" keeps the default because of the leading
     * space.
     */
    public static int readIntFromFile(String _tag, String _path, int value) {
        File file = new File(_path);
        String line = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            line = bufferedReader.readLine();
        } catch (IOException e) {
            Log.e(_tag, "readIntFromFile io exception:" + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(_tag, "readIntFromFile io close exception :" + e.getMessage());
                }
            }
        }
        if (line != null && !"".equals(line)) {
            try {
                value = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                Log.e(_tag, "readIntFromFile NumberFormatException:" + e.getMessage());
            }
        }
        return value;
    }

    // Little-endian: bytes[startIndex] is the lowest byte
    public static int bytesToInt(byte[] bytes, int startIndex) {
        // Each byte is masked with 0xff so a negative byte adds 255 instead of sign-extending. For
        // example, {0x01, 0x02, 0, 0} gives 513. The array needs at least startIndex + 4 bytes.
        return (bytes[startIndex] & 0xff) | ((bytes[startIndex + 1] & 0xff) << 8) | ((bytes[startIndex + 2] & 0xff) << 16) | ((bytes[startIndex + 3] & 0xff) << 24);
    }

    public static String readStringFromFile(String _tag, String _path) {
        // A null or empty path returns null before any tag is chosen.
        if (_path == null || _path.isEmpty()) {
            Log.i(_tag, "readStringFromFile invalid file path");
            return null;
        }
        if (_tag == null) {
            _tag = "BadBatteryFileHelper";
        }
        File file = new File(_path);
        // A missing file returns null. An IO error also leaves line null, and an empty file yields
        // null from readLine.
        if (!new File(_path).exists()) {
            return null;
        }
        String line = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            line = bufferedReader.readLine();
        } catch (IOException e) {
            Log.e(_tag, "readStringFromFile io exception:" + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(_tag, "readStringFromFile io close exception :" + e.getMessage());
                }
            }
        }
        return line;
    }

    /**
     * FileWriter replaces any existing contents. succeed becomes true only after close returns,
     * and any exception, including one from null content, yields false.
     */
    public static boolean writeStringToFile(String _tag, String _path, String content) {
        boolean succeed = false;
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(_path));
            writer.write(content);
            writer.close();
            succeed = true;
        } catch (Exception e) {
            Log.e(_tag, "writeStringToFile sorry write wrong");
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return succeed;
    }

    // Little-endian: src[0] holds the lowest byte
    public static byte[] intToBytes(int value) {
        // For example, intToBytes(513) gives {1, 2, 0, 0}, which bytesToInt(src, 0) turns back
        // into 513.
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xff);
        src[2] = (byte) ((value >> 16) & 0xff);
        src[1] = (byte) ((value >> 8) & 0xff);
        src[0] = (byte) (value & 0xff);
        return src;
    }

    /**
     * Writes the decimal text of number, such as "-5", in the form readIntFromFile parses back.
     */
    public static boolean writeIntToFile(String _tag, String _path, int number) {
        boolean succeed = false;
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(_path));
            writer.write(String.valueOf(number));
            writer.close();
            succeed = true;
        } catch (IOException e) {
            Log.e(_tag, "writeintToFile sorry write wrong:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(_tag, "writeintToFile sorry write wrong:" + e.getMessage());
                }
            }
        }
        return succeed;
    }
}
