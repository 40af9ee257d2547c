/*
 * Compares PowerLogTemplate objects by getTaskPrio for sorting; compare casts both arguments, so
 * any other element type throws ClassCastException.
 */
package com.oplus.powermonitor;

import java.util.Comparator;

// Orders templates by descending task priority.
class TemplatePriorityComparator implements Comparator {
    final PowerLogTemplateManager owner;

    TemplatePriorityComparator(PowerLogTemplateManager ownerVal) {
        this.owner = ownerVal;
    }

    public int compareTemplates(PowerLogTemplate leftTemplate, PowerLogTemplate rightTemplate) {
        // Only the sign of the difference matters: priorities 5 and 2 give 3 and so -1, which puts
        // 5 first.
        int priorityDelta = leftTemplate.getTaskPrio() - rightTemplate.getTaskPrio();
        if (priorityDelta == 0) {
            return 0;
        }
        return priorityDelta < 0 ? 1 : -1;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareTemplates((PowerLogTemplate) obj, (PowerLogTemplate) obj2);
    }
}
