package com.selredex.double_another.router;

import java.util.Comparator;

/**
 * Orders process records by pid.
 */
class ProcessComparator implements Comparator<ProcessRegistry.ServiceRecord> {
    @Override
    public int compare(ProcessRegistry.ServiceRecord left, ProcessRegistry.ServiceRecord right) {
        return Integer.compare(left.getPid(), right.getPid());
    }
}
