package com.dorsazo.server.report;

import java.util.Comparator;

/**
 * Delegates to ReportManager.comparePolicy; arguments that are not ReportState fail with
 * ClassCastException.
 */
public final class ReportStateComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ((ReportManager.ReportState) obj).getPolicy() - ((ReportManager.ReportState) obj2).getPolicy();
    }
}
