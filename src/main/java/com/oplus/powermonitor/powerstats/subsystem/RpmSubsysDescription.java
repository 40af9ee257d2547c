/*
 * Immutable holder pairing an integer mask with a subsystem name; both fields are set once.
 */
package com.oplus.powermonitor.powerstats.subsystem;

public class RpmSubsysDescription {
    public final int mask;

    public final String name;

    public RpmSubsysDescription(int mask, String name) {
        this.mask = mask;
        this.name = name;
    }
}
