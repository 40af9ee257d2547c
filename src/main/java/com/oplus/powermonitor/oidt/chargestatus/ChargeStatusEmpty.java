/*
 * Declares an empty package-private class with no members.
 */
package com.oplus.powermonitor.oidt.chargestatus;

class ChargeStatusEmpty {
}
