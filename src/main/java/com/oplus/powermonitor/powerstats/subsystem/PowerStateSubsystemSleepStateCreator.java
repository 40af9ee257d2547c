/*
 * Rebuilds PowerStateSubsystemSleepState objects from a Parcel for Android's Parcelable mechanism,
 * leaving all field reading to the class's Parcel constructor.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds each PowerStateSubsystemSleepState from its Parcel constructor.
 */
class PowerStateSubsystemSleepStateCreator implements Parcelable.Creator<PowerStateSubsystemSleepState> {


  @Override
  public PowerStateSubsystemSleepState createFromParcel(Parcel source) {
    return new PowerStateSubsystemSleepState(source);
  }

  @Override
  public PowerStateSubsystemSleepState[] newArray(int size) {
    // Every element starts as null; only the length matters here.
    return new PowerStateSubsystemSleepState[size];
  }
}
