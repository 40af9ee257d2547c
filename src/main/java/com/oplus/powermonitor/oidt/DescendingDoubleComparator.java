/*
 * Entry values must be Double, or the casts throw ClassCastException; the untyped compare required
 * by the raw Comparator only casts and delegates.
 */
package com.oplus.powermonitor.oidt;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by Double value, largest first. Equal values return 0.
 */
class DescendingDoubleComparator implements Comparator
{

    final OidtHandler handler;

    DescendingDoubleComparator(OidtHandler oidthandler)
    {
        super();
        handler = oidthandler;
    }

    public int compare(Map.Entry one, Map.Entry two)
    {
        if(((Double)one.getValue()).doubleValue() > ((Double)two.getValue()).doubleValue())
        {
            return -1;
        } else
        {
            // Reached only when one is not larger, so the swapped Double.compare gives 1 when two
            // is larger, e.g. 2.0 against 5.0 returns 1.
            return Double.compare(((Double)two.getValue()).doubleValue(), ((Double)one.getValue()).doubleValue());
        }
    }

    @Override
    public int compare(Object one, Object two)
    {
        return compare((Map.Entry) one, (Map.Entry) two);
    }
}
