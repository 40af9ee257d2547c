/*
 * Empty package-private class in the lifecycle package that holds no code.
 */
package app.lifecycle;

class Spare {
}
