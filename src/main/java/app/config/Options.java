package app.config;

/**
 * What a Dispatcher is handed at start-up.
 */
public interface Options {
}
