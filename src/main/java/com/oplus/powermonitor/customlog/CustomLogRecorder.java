/*
 * Appends one line per event to a fixed text file under the power-monitor data directory. Upload
 * records are written through their toString, and new files are written with path, size and
 * formatted modification time. Null arguments are ignored, and write failures are only logged.
 */
package com.oplus.powermonitor.customlog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class CustomLogRecorder {

    private static String logDirectory = "/data/oplus/psw/powermonitor";
    private static String fileName = "custom_log_recorder.txt";
    private static String logFilePath = logDirectory + "/" + fileName;

    public static void recordUpload(UploadFileRecord uploadFileRecord) {
        if (uploadFileRecord != null) {
             // The tag and the record are separated by three spaces, so each upload takes exactly
             // one line once the newline is added.
             String text = "upload_record" + "   " + uploadFileRecord.toString();
             text = text + "\n";
             appendToFile(logFilePath, text, true);
        }
    }

    public static void recordNewFile(File newFile) {
        if (newFile != null) {
            String text = "new_file" + "   ";
            // Fields are separated by four spaces. length() is in bytes and is 0 for a file that
            // does not exist.
            text = text + newFile.getAbsoluteFile() + "    " + newFile.length() + "    " +
                CustomLogUtils.formatTimestamp(newFile.lastModified());
            text = text + "\n";
            appendToFile(logFilePath, text, true);
        }
    }

    /**
     * Opens the file in append mode when isAppend is true, writes text and returns false if any
     * step throws. The finally block closes the writer a second time, which has no effect on a
     * writer that is already closed.
     */
    private static boolean appendToFile(String pathName, String text, boolean isAppend){
        FileWriter writer = null;
        try {
            File file = new File(pathName);
            writer = new FileWriter(file, isAppend);
            writer.write(text);
            writer.close();
        } catch(Exception e) {
            Log.d("CustomLogRecorder", e.getMessage());
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch(Exception e) {
                    Log.d("CustomLogRecorder", e.getMessage());
                }
            }
        }
        return true;
    }
}
