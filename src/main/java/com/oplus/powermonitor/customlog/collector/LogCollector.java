package com.oplus.powermonitor.customlog.collector;

// Marker interface for the log collectors
public interface LogCollector {
}
