// Stand-in for the OEM framework's privileged file access service (android.os.OplusUsageManager);
// the device provides the real one. readEntireOplusFile copies a file the app itself may not
// read (e.g. a vendor log) to a path of the app's choosing, creating the target's folder.
package android.os;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OplusUsageManager {
    private static final String TAG = "OplusUsageManager";
    private static final OplusUsageManager sInstance = new OplusUsageManager();

    public static OplusUsageManager getOplusUsageManager() {
        return sInstance;
    }

    /**
     * Copies srcPath to destPath. The callers always pass false as the last argument and do not
     * show what true would mean, so it is only logged.
     */
    public boolean readEntireOplusFile(String srcPath, String destPath, boolean flag) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.isFile()) {
            Log.w(TAG, "readEntireOplusFile: no file " + srcPath);
            return false;
        }
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Log.i(TAG, "readEntireOplusFile: " + srcPath + " -> " + destPath + " (" + flag + ")");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "readEntireOplusFile: " + srcPath + " -> " + destPath + " failed", e);
            return false;
        }
    }
}
