// Stand-in for the OEM framework's engineer reserve data store
// (android.engineer.OplusEngineerManager); the device provides the real one, which keeps records
// by id on a reserve partition that survives reboots. The app reaches it by reflection, through
// static readEngineerData(int) and saveEngineerData(int, byte[], int).
// Storage: a FILE per id, /data/engineer_data/<id>.bin (DATA_DIR), so the bytes
// outlive the process as on a device and a run can see or clear them.
package android.engineer;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class OplusEngineerManager {
    private static final String TAG = "OplusEngineerManager";

    /** Where the records are kept, one file per id. */
    public static final File DATA_DIR = new File("/data/engineer_data");

    private static File fileOf(int id) {
        return new File(DATA_DIR, id + ".bin");
    }

    /** The bytes saved under id, or null if none were saved or they can't be read. */
    public static synchronized byte[] readEngineerData(int id) {
        File file = fileOf(id);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.w(TAG, "readEngineerData " + id + " failed", e);
            return null;
        }
    }

    /** Saves the first length bytes of data under id, replacing what was there. */
    public static synchronized boolean saveEngineerData(int id, byte[] data, int length) {
        if (data == null || length < 0 || length > data.length) {
            Log.w(TAG, "saveEngineerData " + id + ": bad data or length " + length);
            return false;
        }
        if (!DATA_DIR.isDirectory() && !DATA_DIR.mkdirs()) {
            Log.w(TAG, "saveEngineerData " + id + ": can't make " + DATA_DIR);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(id))) {
            out.write(Arrays.copyOf(data, length));
            Log.i(TAG, "saveEngineerData " + id + ": " + length + " bytes");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "saveEngineerData " + id + " failed", e);
            return false;
        }
    }
}
