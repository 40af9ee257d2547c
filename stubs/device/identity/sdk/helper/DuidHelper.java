// Stand-in for the OEM device-identity SDK (device.identity.sdk.helper.DuidHelper); the device
// provides the real one, which asks the system for the device's DUID. Here a run sets the DUID
// with setDuid; it is available after init once one is set.
package device.identity.sdk.helper;

import android.content.Context;

public class DuidHelper {
    private static volatile boolean sInitialized;
    private static volatile String sDuid;

    /** Sets the DUID the device would give; null makes it unavailable. */
    public static void setDuid(String duid) {
        sDuid = duid;
    }

    public static void init(Context context) {
        sInitialized = true;
    }

    public static boolean isAvailable() {
        return sInitialized && sDuid != null;
    }

    /** The DUID, or null before init or when none is set. */
    public static String getDuid(Context context) {
        return sInitialized ? sDuid : null;
    }
}
