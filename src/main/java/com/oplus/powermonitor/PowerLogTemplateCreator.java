/*
 * Rebuilds PowerLogTemplate objects for its CREATOR field by passing the parcel to the template's
 * parcel constructor; newArray returns an array of null slots.
 */
package com.oplus.powermonitor;

import android.os.Parcel;
import android.os.Parcelable;

class PowerLogTemplateCreator implements Parcelable.Creator<PowerLogTemplate> {
    PowerLogTemplateCreator() {
    }

    @Override
    public PowerLogTemplate createFromParcel(Parcel in) {
        PowerLogTemplate by = new PowerLogTemplate(in);
        return by;
    }

    @Override
    public PowerLogTemplate[] newArray(int size) {
        return new PowerLogTemplate[size];
    }
}
