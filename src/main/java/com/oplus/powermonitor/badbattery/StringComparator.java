/*
 * Raw Comparator that orders Strings by String.compareTo; non-String arguments throw
 * ClassCastException and null arguments throw NullPointerException.
 */
package com.oplus.powermonitor.badbattery;

import java.util.Comparator;

class StringComparator implements Comparator {
    StringComparator() {
    }

    public int compareStrings(String o1, String o2) {
        return o1.compareTo(o2);
    }

    @Override
    public int compare(Object x0, Object x1) {
        return this.compareStrings((String)x0, (String)x1);
    }
}
