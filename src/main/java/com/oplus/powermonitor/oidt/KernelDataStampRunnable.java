package com.oplus.powermonitor.oidt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public  class KernelDataStampRunnable implements Runnable {

    private static final String TAG = "KernelDataStampRunnable";
    private final File file;
    private final Context context;

    public KernelDataStampRunnable(Context c, File f) {
        context = c;
        file = f;
    }

    private static final Map codeMap = new ChargeMonitorCodes();

    /**
     * Splits entries on \\u0001 and each entry into key and value on \\u0002.
     */
    private Map parseKeyValues(String s) {
        Map map = new HashMap();
        String[] kvs = s.split("\u0001");
        for (String kv : kvs) {
            String[] kvSplit = kv.split("\u0002");
            if (kvSplit.length >= 2) {
                map.put(kvSplit[0], kvSplit[1]);
            }
        }
        return map;
    }

    private void readFile2() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString;
            // 一次读取一行，直到读取null为文件结束
            while ((tempString = reader.readLine()) != null) {
                if (TextUtils.isEmpty(tempString)) {
                    continue;
                }
                String[] lines = tempString.split(",", 3);
                if (lines.length < 3) {
                    continue;
                }
                handleLine(lines);
            }
        } catch (IOException e) {
            Log.e(TAG, "readFile(): " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "readFile error: " + e.toString());
                }
            }
        }
    }

    private void handleLine(String[] lines) {
        String key = lines[1];
        String values = lines[2];
        Iterator<Map.Entry<String, String>> iterator = codeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (!next.getKey().equals(key)) {
                continue;
            }
            Map map = parseKeyValues(unescape(values));
            if (!map.isEmpty()) {
                OidtUtils.reportStamp(next.getValue(), map);
            }

        }
    }

    private String unescape(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str.replaceAll("\\$\\$", "\u0001").replaceAll("@@", "\u0002");
    }

    @Override
    public void run() {
        Log.d(TAG, "enter KernelDataStampThread");
        if (file != null && file.exists() && file.canRead()) {
            readFile2();
            Log.d(TAG, "exit KernelDataStampThread");
        } else {
            Log.d(TAG, "run() file not available");
        }
    }
}
