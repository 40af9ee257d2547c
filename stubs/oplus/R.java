// Stand-in for the OEM framework's resource class oplus.R; the device provides the real one with
// its own themes. The app reads Theme_OPLUS_Dialog_Alert by reflection for its alert dialogs; here
// it is the platform's alert dialog theme.
package oplus;

public final class R {
    public static final class style {
        public static final int Theme_OPLUS_Dialog_Alert = android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }
}
