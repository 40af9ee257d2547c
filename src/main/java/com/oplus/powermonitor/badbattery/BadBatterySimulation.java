package com.oplus.powermonitor.badbattery;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

/**
 * Reads battery test overrides from sys.simu_* system properties. In every getter and property,
 * 9999 means "not set", and callers treat it as "no override".
 */
public class BadBatterySimulation {
    private BadBatteryManager.BadBatteryCallback callback;
    /**
     * Static, so every instance shares it, and BadBatteryUploader reads it to decide whether to
     * log. The constructor sets it, and applyOverrides can also switch it on.
     */
    public static boolean simulationEnabled;

    /**
     * Constructor.
     *
     * @param callback CallBack object (for overriding thresholds)
     */
    public BadBatterySimulation(BadBatteryManager.BadBatteryCallback callback) {
        this.callback = callback;
        // Any value other than 9999 in sys.simu_test turns simulation on. This is read once here,
        // so later property changes take effect only through a new instance or testFlow.
        simulationEnabled = SystemPropertiesHelper.getIntProperty("sys.simu_test", 9999) != 9999;
    }

    private static void setSimuCurrent(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_current", Integer.toString(val));
    }

    private static void setSimuCvTimer(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_cvtimer", Integer.toString(val));
    }

    private static void setSimuFull(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_full", Integer.toString(val));
    }

    /**
     * Get battery simulation
     *
     * @return Battery simulation
     */
    public static int getSimuTest() {
        return SystemPropertiesHelper.getIntProperty("sys.simu_test", 9999);
    }

    private static void setSimuLoopCount(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_loop_count", Integer.toString(val));
    }

    private static void setNeedWarn(int val) {
        SystemPropertiesHelper.setProperty("sys.need_warn", Integer.toString(val));
    }

    private static void setSimuScreenOnTimeout(int val) {
        // This key must match the one read in applyOverrides, spelling included, or the timeout
        // override is never picked up.
        SystemPropertiesHelper.setProperty("sys.simu_sceen_on_timeout", Integer.toString(val));
    }

    /**
     * Reset all simulation properties to 9999
     */
    public static void resetAllSimu() {
        // Writes 9999 to every property, including sys.simu_test, but leaves simulationEnabled
        // unchanged for the running instance.
        setSimuTest(9999);
        setSimuVol(9999);
        setSimuTemp(9999);
        setSimuCurrent(9999);
        setSimuFull(9999);
        setSimuScreenOnTimeout(9999);
        setSimuTimer2(9999);
        setSimuTimer3(9999);
        setSimuTimer4(9999);
        setSimuTimer5(9999);
        setSimuCvTimer(9999);
        setSimuLoopCount(9999);
        setNeedWarn(9999);
    }

    private static void setSimuTemp(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_temp", Integer.toString(val));
    }

    private static void setSimuTest(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_test", Integer.toString(val));
    }

    private static void setSimuTimer2(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_timer2", Integer.toString(val));
    }

    private static void setSimuTimer3(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_timer3", Integer.toString(val));
    }

    private static void setSimuTimer4(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_timer4", Integer.toString(val));
    }

    private static void setSimuTimer5(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_timer5", Integer.toString(val));
    }

    private static void setSimuVol(int val) {
        SystemPropertiesHelper.setProperty("sys.simu_vol", Integer.toString(val));
    }

    /**
     * Get simulated battery current value
     *
     * @return If not simulate mode, 9999. If in simulate mode, the
     * corresponding value in sys properties.
     */
    public int getCurrent() {
        // Returning 9999 when simulation is off lets callers use one check for both "disabled" and
        // "property unset".
        return (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_current", 9999) : 9999;
    }

    /**
     * Get simulated battery full value
     *
     * @return If not simulate mode, 9999. If in simulate mode, the corresponding value in
     * sys properties.
     */
    public int getFull() {
        return (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_full", 9999) : 9999;
    }

    /**
     * Get simulated battery temperature value
     *
     * @return If not simulate mode, 9999. If in simulate mode, the
     * corresponding value in sys properties.
     */
    public int getTemp() {
        return (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_temp", 9999) : 9999;
    }

    /**
     * Get simulated battery voltage value
     *
     * @return If not simulate mode, 9999. If in simulate mode, the corresponding
     * value in sys properties.
     */
    public int getVol() {
        return (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_vol", 9999) : 9999;
    }

    /**
     * Get simulated battery loop count value
     *
     * @return If not simulate mode, 9999. If in simulate mode, the
     * corresponding value in sys properties
     */
    public int getLoopCount() {
        return (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_loop_count", 9999) : 9999;
    }

    /**
     * Apply simulation changes based on current simulation options.
     */
    public void applyOverrides() {
        // Each override replaces its callback field only when a non-9999 value is present.
        // Otherwise the callback keeps its existing threshold.
        int temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_cvtimer", 9999) : 9999;
        if (temp != 9999) {
            callback.cvTime = temp;
        }

        temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_timer5", 9999) : 9999;
        if (temp != 9999) {
            callback.fullTimer5 = temp;
        }
        temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_timer4", 9999) : 9999;
        if (temp != 9999) {
            callback.fullTimer4 = temp;
        }

        temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_timer3", 9999) : 9999;
        if (temp != 9999) {
            callback.fullTimer3 = temp;
        }

        temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.simu_timer2", 9999) : 9999;
        if (temp != 9999) {
            callback.fullTimer2 = temp;
        }
        temp = (simulationEnabled)
                ? SystemPropertiesHelper.getIntProperty("sys.simu_sceen_on_timeout", 9999) : 9999;
        if (temp != 9999) {
            callback.screenOnTimeout = temp;
        }

        temp = (simulationEnabled) ? SystemPropertiesHelper.getIntProperty("sys.need_warn", 9999) : 9999;
        if (temp != 9999) {
            // Any nonzero value means true and 0 means false.
            callback.isWinWarn = temp != 0;
        }

        // This runs after all properties have been read. If only testFlow enables simulation, no
        // property overrides apply on this call, but later getters will return property values.
        if (callback.testFlow) {
            simulationEnabled = true;
        }

        if (simulationEnabled) {
            // Overwrites configVersion whenever simulation is on, including when testFlow alone
            // enabled it.
            callback.configVersion = 11111111;
        }
    }
}
