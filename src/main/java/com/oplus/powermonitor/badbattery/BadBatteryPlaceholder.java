/*
 * Package-private empty class with only a no-argument constructor and no behavior.
 */
package com.oplus.powermonitor.badbattery;

class BadBatteryPlaceholder {
    BadBatteryPlaceholder() {
    }
}
