/*
 * Maps the charge_monitor line key to the event id passed to reportStamp.
 */
package com.oplus.powermonitor.oidt;

import java.util.HashMap;

class ChargeMonitorCodes extends HashMap<String, String> {
    ChargeMonitorCodes() {
        put("charge_monitor", "030105");
    }
}
