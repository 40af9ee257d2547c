/*
 * Contract for named timers that accumulate running time across start/stop.
 */
package com.oplus.powermonitor.powerstats.core;

public interface IStateTimer {
    void reset();

    void start();
    long update();

    void stop();

    String getName();
    long getTotalTime();
}
