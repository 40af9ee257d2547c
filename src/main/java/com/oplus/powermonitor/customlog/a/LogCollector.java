package com.oplus.powermonitor.customlog.a;

// Marker interface for the log collectors
public interface LogCollector {
}
