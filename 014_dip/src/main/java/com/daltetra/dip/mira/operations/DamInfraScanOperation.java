/*
 * Describes one infrastructure scan operation, carrying the full scan report, a summary of counts
 * and the report path. snapshotWithoutReport leaves out the full report but keeps the path and a
 * separate copy of the summary. The operation is not indexed under any agent, so appliesToAgent is
 * false for every agent id.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DamInfraScanOperation extends DamOperation {
    public static final String TYPE = "infra-scan";

    public DamInfraScanResult report;
    public DamInfraScanReportSummary reportSummary;
    public String reportPath;

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "INFRA_SCAN";
    }

    @Override
    public String reportPath() {
        return reportPath;
    }

    @Override
    public DamInfraScanOperation snapshotWithoutReport() {
        var snapshot = new DamInfraScanOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.reportPath = reportPath;
        // All six summary counters are copied into a new summary object, so the snapshot is
        // unaffected by later updates. A counter added to the summary class but not copied here
        // would read as zero in snapshots. A null summary stays null.
        if (reportSummary != null) {
            snapshot.reportSummary = new DamInfraScanReportSummary();
            snapshot.reportSummary.updatedManagedOrDiscoveredCount = reportSummary.updatedManagedOrDiscoveredCount;
            snapshot.reportSummary.newlyDiscoveredCount = reportSummary.newlyDiscoveredCount;
            snapshot.reportSummary.stillIgnoredFoundCount = reportSummary.stillIgnoredFoundCount;
            snapshot.reportSummary.notFoundManagedOrDiscoveredCount = reportSummary.notFoundManagedOrDiscoveredCount;
            snapshot.reportSummary.ignoredNotFoundCount = reportSummary.ignoredNotFoundCount;
            snapshot.reportSummary.archivedFoundCount = reportSummary.archivedFoundCount;
        }
        return snapshot;
    }
}
