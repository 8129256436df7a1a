package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.VariableLookup;

/**
 * Aggregates report items fed one at a time to handle, then publishes the aggregated result as
 * variables in a lookup through getResult.
 */
public interface DistillationUnit {
    public void handle(ReportItem item) throws Exception;
    public void getResult(VariableLookup lookup);
}
