package com.oplus.powermonitor.tools;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class PlaceholderOne {
}
