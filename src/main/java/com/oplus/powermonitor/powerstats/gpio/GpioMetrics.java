/*
 * Declares an empty GPIO metrics type with no fields or behaviour.
 */
package com.oplus.powermonitor.powerstats.gpio;

public class GpioMetrics {}
