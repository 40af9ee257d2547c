// Stand-in for the OEM SDK's feature-flag reader (lib.shared.feature.provider.SettingsFlagReader);
// the device provides the real one. This one reads the flag from Settings.Global under the same
// key: "1"/"true" is true, "0"/"false" is false, anything else (or unset) gives the default.
package lib.shared.feature.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class SettingsFlagReader {

    public static boolean getBoolean(ContentResolver resolver, String key, boolean def) {
        String value = Settings.Global.getString(resolver, key);
        if (value == null) {
            return def;
        }
        value = value.trim();
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }
}
