/*
 * Counts report items by outcome and publishes the totals as variables whose names embed a prefix.
 * handle filters items by an optional class, then raises the total and at most one outcome
 * counter. getResult writes all five counters, so it reflects only the items handled before it is
 * called.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.VariableLookup;

public class ItemCountDistillation implements DistillationUnit {

    private final Class<? extends ReportItem> reportItemClazz;
    private int count = 0;
    private int countSuccess = 0;
    private int countFailed = 0;
    private int countWarning = 0;
    private int countNull = 0;

    private String prefix;

    public ItemCountDistillation(Class<? extends ReportItem> reportItemClazz, String prefix) {
        this.reportItemClazz = reportItemClazz;
        this.prefix = prefix;
    }

    @Override
    public void getResult(VariableLookup lookup) {
        // With prefix "Job" the names are allJobCount, successJobCount, failedJobCount,
        // warningJobCount and naJobCount.
        lookup.addVariable("all" + prefix + "Count", count);
        lookup.addVariable("success" + prefix + "Count", countSuccess);
        lookup.addVariable("failed" + prefix + "Count", countFailed);
        lookup.addVariable("warning" + prefix + "Count", countWarning);
        lookup.addVariable("na" + prefix + "Count", countNull);
    }

	public void handle(ReportItem item) {
		// A null class accepts every item; with a class set, isInstance rejects null items as well
		// as items of other classes.
		boolean itemClazzOk = reportItemClazz == null || reportItemClazz.isInstance(item); 
		if (itemClazzOk) {
	        count++;
            // An outcome matching none of these branches raises only count, so the outcome
            // counters can sum to less than the total.
            if (item.getOutcome() == null) countNull++;
            else if (item.getOutcome() == ReportItem.Outcome.SUCCESS) countSuccess++;
            else if (item.getOutcome() == ReportItem.Outcome.FAILED) countFailed++;
            else if (item.getOutcome() == ReportItem.Outcome.WARNING) countWarning++;
		}
	}
}
