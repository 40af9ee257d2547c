/*
 * Empty package-private class in the lifecycle package with no members.
 */
package app.lifecycle;

class Helper {
}
