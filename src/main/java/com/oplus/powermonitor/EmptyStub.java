/*
 * Declares a package-private class with no fields or methods.
 */
package com.oplus.powermonitor;

class EmptyStub {
}
