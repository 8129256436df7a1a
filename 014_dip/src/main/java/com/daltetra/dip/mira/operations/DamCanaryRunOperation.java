/*
 * Describes one canary run operation, whose public type is UPTIME_TEST. It carries the full
 * report, a count summary and the report path. snapshotWithoutReport drops the full report but
 * keeps the path and a separate copy of the summary counts.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamCanaryRunOperation extends DamOperation {
    public static final String TYPE = "canary-run";

    public DamCanaryRunResult report;
    public DamCanaryRunReportSummary reportSummary;
    public String reportPath;

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "UPTIME_TEST";
    }

    @Override
    public String reportPath() {
        return reportPath;
    }

    @Override
    public DamCanaryRunOperation snapshotWithoutReport() {
        var snapshot = new DamCanaryRunOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.reportPath = reportPath;
        // Copying the three counters into a new summary keeps later changes to this operation's
        // summary out of the snapshot. A null summary stays null.
        if (reportSummary != null) {
            snapshot.reportSummary = new DamCanaryRunReportSummary();
            snapshot.reportSummary.selectedCount = reportSummary.selectedCount;
            snapshot.reportSummary.successfulCount = reportSummary.successfulCount;
            snapshot.reportSummary.failedCount = reportSummary.failedCount;
        }
        return snapshot;
    }
}
