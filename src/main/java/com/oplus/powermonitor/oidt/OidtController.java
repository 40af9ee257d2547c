/*
 * Implemented by OidtService's binder, which queues each code as a handler message.
 */
package com.oplus.powermonitor.oidt;

public interface OidtController {
    void sendCommand(int messageCode);
}
