package com.dorsazo.server.report;

import java.util.Comparator;

/**
 * Delegates to ReportManager.comparePolicy; arguments that are not ReportState fail with
 * ClassCastException.
 */
public final class ReportStateComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ((ReportManager.ReportState) left).getPolicy() - ((ReportManager.ReportState) right).getPolicy();
    }
}
