/*
 * Sorts process records in ascending pid order; Integer.compare cannot overflow the way
 * subtracting two pids could.
 */
package com.selredex.double_another.router;

import java.util.Comparator;

/**
 * Orders process records by pid.
 */
class ProcessComparator implements Comparator<ProcessRegistry.ProcessRecord> {
    @Override
    public int compare(ProcessRegistry.ProcessRecord left, ProcessRegistry.ProcessRecord right) {
        return Integer.compare(left.getPid(), right.getPid());
    }
}
