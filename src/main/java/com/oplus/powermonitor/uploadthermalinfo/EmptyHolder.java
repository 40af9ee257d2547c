/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.oplus.powermonitor.uploadthermalinfo;

class EmptyHolder {
}
