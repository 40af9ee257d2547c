/*
 * Entry values must be Long, or the casts throw ClassCastException; the untyped compare required
 * by the raw Comparator only casts and delegates.
 */
package com.oplus.powermonitor.oidt;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by Long value, largest first. Equal values return 0.
 */
class DescendingLongComparator implements Comparator
{

    final OidtHandler handler;

    DescendingLongComparator(OidtHandler oidthandler)
    {
        super();
        handler = oidthandler;
    }

    public int compare(Map.Entry one, Map.Entry two)
    {
        // Explicit branches avoid subtraction overflow, so Long.MAX_VALUE against -1 still returns
        // -1 and sorts first.
        if(((Long)one.getValue()).longValue() > ((Long)two.getValue()).longValue())
        {
            return -1;
        } else if(((Long)one.getValue()).longValue() == ((Long)two.getValue()).longValue())
        {
            return 0;
        } else
        {
            return 1;
        }
    }

    @Override
    public int compare(Object one, Object two)
    {
        return compare((Map.Entry) one, (Map.Entry) two);
    }
}
