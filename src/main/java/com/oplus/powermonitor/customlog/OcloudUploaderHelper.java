/*
 * Forwards init, upload, pause, cancel, reset and support queries to a wrapper class looked up by
 * name at run time, so this code works whether or not that class is present. Each method loads the
 * class, finds the public method by name and parameter types, and invokes it with the Class object
 * as receiver, which works only for static targets. Any exception is caught and printed, so the
 * call does nothing and the boolean queries return false. The uploading flag follows the last
 * successful call.
 */
package com.oplus.powermonitor.customlog;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 声明方法，动态调用ocloud中的上传功能
 * 如果ocoud文件存在，则正常调用；如果ocloud没有集成，则这些方法调用均无效
 */
public class OcloudUploaderHelper {
    /**
     * Set to true only after upload's invoke returns, and back to false after a successful reset,
     * cancel or pause; a call that throws leaves it unchanged.
     */
    private static boolean uploading = false;

    /**
     * 初始化ocloud server
     *
     * @param context ocloud需要使用的属性类
     * @param appCode 上传的appCode
     * @return 是否初始化成功；true表示初始化成功，false表示初始化不成功
     */
    public static boolean init(Context context, String appCode) {
        boolean ret = false;
        Log.d("OcloudUploaderHelper", "init ");
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method1 = ocloudUploader.getMethod("init", Context.class, String.class);
            method1.setAccessible(true);
            // The cast unboxes the returned Boolean; a null result throws here, and the catch
            // turns that into a false return.
            ret = (boolean) method1.invoke(ocloudUploader, context, appCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 重置ocloud上传
     */
    public static void reset() {
        Log.d("OcloudUploaderHelper", "reset ");
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method = ocloudUploader.getMethod("reset");
            method.setAccessible(true);
            method.invoke(ocloudUploader);
            // Placed after invoke so the flag is cleared only when the wrapper call did not throw.
            uploading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传文件
     *
     * @param filePath 上传的文件(夹)路径
     */
    public static void upload(String filePath) {
        Log.d("OcloudUploaderHelper", "upload ");
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method3 = ocloudUploader.getMethod("upload", String.class);
            method3.setAccessible(true);
            method3.invoke(ocloudUploader, filePath);
            uploading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消上传
     *
     * @param filePath 上传的文件(夹)路径
     */
    public static void cancelUpload(String filePath) {
        Log.d("OcloudUploaderHelper", "cancelUpload ");
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method5 = ocloudUploader.getMethod("cancelUpload", String.class);
            method5.setAccessible(true);
            method5.invoke(ocloudUploader, filePath);
            uploading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停上传
     *
     * @param filePath 上传的文件(夹)路径
     */
    public static void pauseUpload(String filePath) {
        Log.d("OcloudUploaderHelper", "pauseUpload ");
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method4 = ocloudUploader.getMethod("pauseUpload", String.class);
            method4.setAccessible(true);
            method4.invoke(ocloudUploader, filePath);
            uploading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否支持上传
     *
     * @return
     * false:不支持上传
     * true：支持上传
     */
    public static boolean isSupportUpload() {
        Log.d("OcloudUploaderHelper", "isSupportUpload  ");
        boolean ret = false;
        try {
            Class ocloudUploader = Class.forName("com.oplus.powermonitor.OcloudUploaderWrapper");
            Method method5 = ocloudUploader.getMethod("isSupportUpload");
            method5.setAccessible(true);
            // A missing wrapper class or method makes this return false, so absence reads as no
            // upload support.
            ret = (boolean) method5.invoke(ocloudUploader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
