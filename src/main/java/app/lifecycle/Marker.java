/*
 * Empty package-private class in the lifecycle package, declaring nothing.
 */
package app.lifecycle;

class Marker {
}
