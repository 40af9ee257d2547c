/*
 * Contract for diagnostics that turn a snapshot difference into a result.
 */
package com.oplus.powermonitor.powerstats.core;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;

public interface IDiagnostis {
    DiasResult diagnosis(PowerDataSnapshot diff);
    void setEnabled(boolean enable);
}
