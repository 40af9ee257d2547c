/*
 * Lists log categories as single-bit flags, each a distinct power of two, so several OR into one
 * long mask: MAIN|EVENTS = 0x4|0x8 = 0xC.
 */
package com.oplus.powermonitor.olc;

public enum AtomicLogType {
    KERNEL(0x00000001),
    SYSTEM(0x00000002),
    MAIN(0x00000004),
    EVENTS(0x00000008),
    RADIO(0x00000010),
    ANDROID(0x00000020),
    THEIA(0x00000040),
    ADSP(0x00000080),
    OBRAIN(0x00000100),
    AUDIO(0x00000200),
    BTHCI(0x00000400),
    SYSTRACE(0x00000800),
    HPROF(0x00001000),
    QUALITYPROTECT(0x00002000),
    OTRTA(0x00004000),
    BATTERYSTATS(0x00008000),
    ;

    private final long value;

    private AtomicLogType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
