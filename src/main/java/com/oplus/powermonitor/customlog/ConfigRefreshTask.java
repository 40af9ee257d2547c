/*
 * Runnable that reloads the config from the provider through the helper, then logs the resulting
 * values.
 */
package com.oplus.powermonitor.customlog;

class ConfigRefreshTask implements Runnable {

    private final CustomLogUpdateHelper owner;

    ConfigRefreshTask(CustomLogUpdateHelper owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fetchConfigFromProvider();
        owner.logAllConfig();
    }
}
