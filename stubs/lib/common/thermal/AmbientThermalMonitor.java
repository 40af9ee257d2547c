// Stand-in for the OEM SDK's ambient temperature reader (lib.common.thermal.AmbientThermalMonitor);
// the device provides the real one, which reads the device's thermal sensors. Here a run sets the
// reading; until it does, the reading is -1 (unavailable), as the SDK gives when it has none.
package lib.common.thermal;

public class AmbientThermalMonitor {
    private static final AmbientThermalMonitor sInstance = new AmbientThermalMonitor();

    private volatile double mAmbientTemperature = -1;

    public static AmbientThermalMonitor getInstance() {
        return sInstance;
    }

    /** Sets the ambient temperature in degrees C; -1 means unavailable. */
    public void setAmbientTemperature(double celsius) {
        mAmbientTemperature = celsius;
    }

    /** The ambient temperature in degrees C, or -1 if unavailable. */
    public double getAmbientTemperature() {
        return mAmbientTemperature;
    }
}
