package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DeviceCheck {

    /**
     * The app is supported where it runs as the system image's own app.
     */
    public static boolean isSupported(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
