package app.config;

/**
 * The start-up options that Bootstrap passes on.
 */
public class Settings2 implements Options {
}
