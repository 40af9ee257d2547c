/*
 * Declares an empty package-private class with no members.
 */
package com.oplus.powermonitor;

class EmptyPlaceholder {
}
