// Stand-in for the OEM framework's on-device log collector entry point
// (android.os.olc.OlcManager); the device provides the real one. Each raised exception is logged
// and kept in RAISED, so a run can read what the app asked to collect.
package android.os.olc;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OlcManager {
    private static final String TAG = "OlcManager";

    /** Every ExceptionInfo raised, in order. */
    public static final List<ExceptionInfo> RAISED = new CopyOnWriteArrayList<>();

    /** Returns 0 when the exception was taken, -1 for a null one. */
    public static int raiseException(ExceptionInfo info) {
        if (info == null) {
            Log.w(TAG, "raiseException: null");
            return -1;
        }
        RAISED.add(info);
        Log.i(TAG, "raiseException: " + info);
        return 0;
    }
}
