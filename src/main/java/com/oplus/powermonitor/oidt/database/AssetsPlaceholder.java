/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.oplus.powermonitor.oidt.database;

class AssetsPlaceholder {
}
