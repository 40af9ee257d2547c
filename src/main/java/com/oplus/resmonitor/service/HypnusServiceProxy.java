/*
 * Points the shared collection flow at the hypnusd service on code 2 for every release, with a
 * single instance reached through getInstance.
 */
package com.oplus.resmonitor.service;

public class HypnusServiceProxy extends AbstractServiceProxy {
    private static volatile HypnusServiceProxy instance = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private HypnusServiceProxy() {
    }

    @Override
    protected String getServiceName() {
        return "hypnusd";
    }

    @Override
    protected String getInterfaceDescriptor() {
        return "com.oplus.hypnus.IHypnusService";
    }

    @Override
    protected int getTransactionCode() {
        return 2;
    }

    public static HypnusServiceProxy getInstance() {
        if (instance == null) {
            synchronized (HypnusServiceProxy.class) {
                if (instance == null) {
                    instance = new HypnusServiceProxy();
                }
            }
        }
        return instance;
    }
}
