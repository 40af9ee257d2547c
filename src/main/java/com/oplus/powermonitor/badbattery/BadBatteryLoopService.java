/*
 * Reads a critical log from a raw partition through reflective android.os.OplusManager calls and
 * writes it to /cache/critical_log.txt. It then scans that file for charger plug-in/plug-out
 * cycles in which the logged capital value rose by 50 or more, and stores that count with
 * BadBatteryManager.writeReserveData. onStartCommand adds the service to
 * OplusPowerMonitorService's check list and starts a CheckLogTask, which does both file steps on a
 * worker thread. When both steps succeed, onPostExecute writes one more reserve value, and in
 * either case it posts message 0 to the handler after 100 ms. onDestroy cancels the task, drops
 * pending messages and removes the service from the check list.
 */
package com.oplus.powermonitor.badbattery;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.oplus.powermonitor.OplusPowerMonitorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class BadBatteryLoopService extends Service {
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the service, so the
     * message posted from onPostExecute is handled on that thread.
     */
    private final Handler handler = new Handler(new BadBatteryLoopHandler(BadBatteryLoopService.this));
    private CheckLogTask checkTask;
    /**
     * 9999 means no capital value has been read yet; a cycle is counted only when neither capital
     * field still holds it.
     */
    private int mChargeInCapital = 9999;
    private int mChargeOutCapital = 9999;
    /**
     * Charger state parsed from the log: -1 none seen, 1 plug-in begun, 2 plug-in ended, 3
     * plug-out begun, 0 cycle finished. These and mLoopCount are reset at the start of each pass,
     * since every pass reads the whole log from its start.
     */
    private int mChargeState = -1;
    /**
     * writeCriticalLog treats the value read with this id as the number of log bytes to copy from
     * offset 0.
     */
    private static int CRITICAL_DATA_ID = 1022;
    /**
     * Number of cycles in the current pass whose plug-out capital exceeded the plug-in capital by
     * at least 50.
     */
    private int mLoopCount = 0;

    /**
     * Calls the static OplusManager.readCriticalData(int) by reflection. A null result gives -1,
     * and so does any exception, including a missing class or method or a non-Integer result.
     */
    public static int readCriticalData(int req) {
        try {
            Class<?> t = Class.forName("android.os.OplusManager");
            Method method = t.getMethod("readCriticalData", new Class[]{int.class});
            Object result = method.invoke(null, Integer.valueOf(req));
            return result != null ? (Integer) result : -1;
        } catch (Exception e) {
            Log.i("BadBatteryLoopService", "OplusManager ClassNotFoundException" + e.getMessage());
        }
        return -1;
    }

    /**
     * Calls the static OplusManager.readRawPartition(int, int) by reflection and returns its
     * string, or null after logging any exception.
     */
    public static String readRawPartition(int pos, int size) {
        try {
            Class<?> t = Class.forName("android.os.OplusManager");
            Method method = t.getMethod("readRawPartition", new Class[]{int.class, int.class});
            Object result = method.invoke(null, Integer.valueOf(pos), Integer.valueOf(size));
            return (String) result;
        } catch (Exception e) {
            Log.i("BadBatteryLoopService", "OplusManager readRawPartition" + e.getMessage());
        }
        return null;
    }

    /**
     * Cancels any earlier task before starting a new one, so only the latest task is referenced; a
     * cancelled AsyncTask does not run onPostExecute, so it posts no message.
     */
    private void startCheckTask() {
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }

        checkTask = new CheckLogTask();
        // doInBackground never reads the string argument.
        checkTask.execute("");
    }

    /**
     * Reads the data in 1024-byte chunks. For length 2500, count = (2500 + 1023) / 1024 = 3,
     * reading offsets 0, 1024 and 2048, the last chunk only up to the log end. A null chunk makes
     * getBytes throw, which is caught and gives false.
     */
    private boolean writeCriticalLog(String path) {
        int length = readCriticalData(CRITICAL_DATA_ID);
        FileOutputStream fos = null;
        boolean isSuccess = false;
        try {
            // Opening without append truncates the file, so each pass replaces the previous log.
            fos = new FileOutputStream(path);
            // A length of 0, or -1 from a failed readCriticalData, also takes this single-read
            // branch with that size.
            if (length <= 1024) {
                fos.write(readRawPartition(0, length).getBytes());
            } else {
                int count = (length + 1023) / 1024;
                for (int i = 0; i < count; i++) {
                    fos.write(readRawPartition(i * 1024, Math.min(1024, length - i * 1024)).getBytes());
                }
            }
            isSuccess = true;
        } catch (Exception e) {
            Log.e("BadBatteryLoopService", "CommandWriteImportantLog run function exception:" +
                    e.getMessage());
            isSuccess = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    private class CheckLogTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both steps use the same fixed path; "success" is returned only when the write and
            // the parse both succeed.
            boolean ret = writeCriticalLog("/cache/critical_log.txt");
            if (ret) {
                boolean isSuccess = parseChargeLog("/cache/critical_log.txt");
                if (!isSuccess) {
                    return "fail";
                } else {
                    return "success";
                }
            } else {
                return "fail";
            }
        }

        /**
         * Walks the log line by line as a state machine. For example, plugin-begin sets state 1,
         * "capital:20" sets in to 20, then plugin-end and plugout-begin move the state to 3, and
         * "capital:75" sets out to 75. Since 75 - 20 = 55 >= 50, the count becomes 1, and
         * plugout-end returns the state to 0. Each capital line read in state 3 is checked again
         * against the plug-in value.
         */
        private boolean parseChargeLog(String logPath) {
            boolean isSuccess = false;
            File file = new File(logPath);
            // A missing file returns false before the fields are reset, so no count is written.
            if (!file.exists()) {
                return false;
            }

            mChargeState = -1;
            mChargeInCapital = 9999;
            mChargeOutCapital = 9999;
            mLoopCount = 0;
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(logPath);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("kernel-charger_plugin-begin")) {
                        // Events out of order are ignored; for instance a plugin-begin seen in
                        // state 2 or 3 leaves the state unchanged.
                        if (mChargeState == -1 || mChargeState == 0) {
                            mChargeState = 1;
                        }
                    }
                    if (line.contains("kernel-charger_plugin-end")) {
                        if (mChargeState == 1) {
                            mChargeState = 2;
                        }
                    }
                    if (line.contains("kernel-charger_plugout-begin")) {
                        if (mChargeState == 2) {
                            mChargeState = 3;
                        }
                    }
                    if (line.contains("kernel-charger_plugout-end")) {
                        if (mChargeState == 3) {
                            mChargeState = 0;
                            // Clearing both capitals makes the next cycle need its own plug-in
                            // reading before it can be counted.
                            mChargeInCapital = 9999;
                            mChargeOutCapital = 9999;
                        }
                    }

                    /* Record the capacity at charger plug-in and plug-out */
                    if (line.contains("capital:")) {
                        // Takes the text after the last colon, so "capital:57" gives "57";
                        // "capital: 57" gives " 57", which parseInt rejects, and that line is
                        // skipped by the catch below.
                        String s = line.substring(line.lastIndexOf(":") + 1);
                        try {
                            // In state 1 every capital line overwrites the previous one, so the
                            // last reading before plugin-end is the one compared.
                            if (mChargeState == 1) {
                                mChargeInCapital = Integer.parseInt(s);
                            } else if (mChargeState == 3) {
                                mChargeOutCapital = Integer.parseInt(s);
                                // If the plug-in phase logged no capital line, mChargeInCapital is
                                // still 9999 and the cycle is not counted.
                                if (mChargeInCapital != 9999 && mChargeOutCapital != 9999) {
                                    if (mChargeOutCapital - mChargeInCapital >= 50) {
                                        mLoopCount += 1;
                                        Log.e("BadBatteryLoopService", "mChargeInCapital11 =" +
                                                mChargeInCapital + " mChargeOutCapital=" +
                                                mChargeOutCapital);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.e("BadBatteryLoopService", "mChrLoopCount =" + mLoopCount);
                // The count written is the total found in this pass over the whole log.
                BadBatteryManager.writeReserveData(BadBatteryLoopService.this,
                        -1046436, mLoopCount);
                // Success is reported only after the count has been written; an IOException while
                // reading skips the write and returns false.
                isSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(String result) {
            // result is never null here, because doInBackground only returns the literals
            // "success" and "fail".
            if (result.equals("success")) {
                BadBatteryManager.writeReserveData(BadBatteryLoopService.this,
                        -1046432,
                        396113048);
            }
            // Posted whether or not the pass succeeded.
            handler.sendEmptyMessageDelayed(0, 100);
            super.onPostExecute(result);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        // Also removes the message that onPostExecute may have posted.
        handler.removeCallbacksAndMessages(null);
        OplusPowerMonitorService.getInstance(BadBatteryLoopService.this)
                .removeTaskToCheckList(BadBatteryLoopService.class.getSimpleName());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OplusPowerMonitorService.getInstance(BadBatteryLoopService.this)
                .addTaskToCheckList(BadBatteryLoopService.class.getSimpleName());
        startCheckTask();
        return super.onStartCommand(intent, flags, startId);
    }
}
