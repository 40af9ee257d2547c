/*
 * Data type parameterized by T, supporting copy, sum and difference with a T.
 */
package com.oplus.powermonitor.powerstats.core;

public abstract class Metrics<T extends Metrics> {
    public abstract T setTo(T data);
    public abstract T sum(T data);
    public abstract T diff(T data);
}
