package com.oplus.powermonitor.oidt;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by Long value, largest first. Equal values return 1, so it never reports
 * equality.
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
        if(((Long)one.getValue()).longValue() > ((Long)two.getValue()).longValue())
        {
            return -1;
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
