/*
 * Empty class in the launch package that declares no fields or methods.
 */
package app.launch;

public class Placeholder {
}
