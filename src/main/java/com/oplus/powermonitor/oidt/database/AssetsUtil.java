/*
 * Reads bundled assets through the context's AssetManager, prefixing the oidt or midas folder to
 * the given name. The two text readers return the content as one UTF-8 string, and the line reader
 * returns a list of lines. None of them throws: a null name or an IOException is logged or printed
 * and yields an empty string or an empty or partial list.
 */
package com.oplus.powermonitor.oidt.database;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AssetsUtil {
    /**
     * A null fileName or a failed open returns the empty string rather than null.
     */
    public static  String readAssetText(Context context, String fileName) {
        String jsonString = "";
        if (fileName == null) {
            Log.d("Oidt_AssetsUtil", "file name is null");
            return jsonString;
        } else {
            InputStream is = null;
            try {
                is = context.getAssets().open("oidt/" + fileName);
                // The buffer is sized by available() and filled by a single read, and only the len
                // bytes that read returns are decoded as UTF-8; an empty asset gives size 0, len 0
                // and an empty string.
                int size = is.available();
                byte[] buffer = new byte[size];
                int len = is.read(buffer);
                jsonString = new String(buffer, 0, len, StandardCharsets.UTF_8);
                Log.i("Oidt_AssetsUtil", "read from assets success");
            } catch (IOException e) {
                Log.i("Oidt_AssetsUtil","getResourceFile ioexception: " + e);
            } finally {
                if (is != null) {
                    try {
                        // Close failures are ignored because the content, if any, is already in
                        // jsonString.
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return jsonString;
    }

    /**
     * Reads a file with multiple lines
     *
     * @param context app context
     * @param fileName file that needs to be read
     * @return content of file
     */
    public static List readAssetLines(Context context, String fileName) {
        List<String> str = new ArrayList<String>();
        if (fileName != null) {
            BufferedReader reader = null;
            try {
                // InputStreamReader with no charset decodes with the platform default charset, not
                // the explicit UTF-8 used by the text readers.
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open("oidt/" + fileName)));
                String nextLine;
                // readLine strips line terminators, so joining the entries does not restore the
                // original newlines.
                while ((nextLine = reader.readLine()) != null) {
                    str.add(nextLine);
                }
            } catch (IOException e){
                // An error mid-file keeps the lines already added, so the caller gets a partial
                // list.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try{
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Never null; a null fileName or a failed open gives an empty list.
        return str;
    }

    /**
     * Reads Files from the midas folder
     *
     * @param context app context
     * @param fileName file that needs to be read
     * @return content of file
     */
    public static  String readMidasText(Context context, String fileName) {
        String jsonString = "";
        if (fileName == null) {
            Log.d("Oidt_AssetsUtil", "file name is null");
            return jsonString;
        } else {
            InputStream is = null;
            try {
                is = context.getAssets().open("midas/" + fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                int len = is.read(buffer);
                jsonString = new String(buffer, 0, len, StandardCharsets.UTF_8);
                Log.i("Oidt_AssetsUtil", "read from assets success");
            } catch (IOException e) {
                Log.i("Oidt_AssetsUtil","getResourceFile ioexception: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // A null fileName or an IOException returns the empty string rather than null.
        return jsonString;
    }
}
