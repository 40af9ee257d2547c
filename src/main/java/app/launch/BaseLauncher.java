/*
 * Empty base class that Bootstrap extends, with no fields or methods.
 */
package app.launch;

public class BaseLauncher {
}
