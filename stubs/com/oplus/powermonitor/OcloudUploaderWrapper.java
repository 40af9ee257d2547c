// Stand-in for the cloud upload SDK wrapper (com.oplus.powermonitor.OcloudUploaderWrapper), which
// the app reaches by reflection through OcloudUploaderHelper; the device build links the real one,
// which sends the file to the maker's server. This one keeps each uploaded file's name and bytes
// in UPLOADED (the "server"), and answers as the SDK does: with the broadcast
// com.oplus.powermonitor.upload.RESULT (resultCode 1 when uploaded, -1 when the file can't be read;
// message, filePath, progress), sent with the app's POWER_MONITOR permission.
package com.oplus.powermonitor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OcloudUploaderWrapper {
    private static final String TAG = "OcloudUploaderWrapper";

    /** One file as the server received it. */
    public static final class Upload {
        public final String appCode;
        public final String name;
        public final byte[] data;

        Upload(String appCode, String name, byte[] data) {
            this.appCode = appCode;
            this.name = name;
            this.data = data;
        }
    }

    /** Every file uploaded since the class was loaded, in order. */
    public static final List<Upload> UPLOADED = new CopyOnWriteArrayList<>();

    private static volatile Context sContext;
    private static volatile String sAppCode;

    /** Ready once it has a context to answer through. */
    public static boolean init(Context context, String appCode) {
        sContext = context == null ? null : context.getApplicationContext();
        sAppCode = appCode;
        Log.i(TAG, "init appCode=" + appCode);
        return sContext != null;
    }

    public static void reset() {
        sContext = null;
        Log.i(TAG, "reset");
    }

    public static boolean isSupportUpload() {
        return sContext != null;
    }

    public static void upload(String filePath) {
        try {
            File file = new File(filePath);
            UPLOADED.add(new Upload(sAppCode, file.getName(), Files.readAllBytes(file.toPath())));
            sendResult(filePath, 1, "success", 100.0);
        } catch (IOException | RuntimeException e) {
            sendResult(filePath, -1, "upload failed: " + e, 0.0);
        }
    }

    /** An upload finishes within upload(), so there is never one left to cancel or pause. */
    public static void cancelUpload(String filePath) {
        Log.i(TAG, "cancelUpload " + filePath + ": nothing in progress");
    }

    public static void pauseUpload(String filePath) {
        Log.i(TAG, "pauseUpload " + filePath + ": nothing in progress");
    }

    private static void sendResult(String filePath, int resultCode, String message, double progress) {
        Context context = sContext;
        Log.i(TAG, "upload " + filePath + " -> " + resultCode + " " + message);
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.oplus.powermonitor.upload.RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("message", message);
        intent.putExtra("filePath", filePath);
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent, "com.oplus.powermonitor.permission.POWER_MONITOR");
    }
}
