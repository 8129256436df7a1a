/*
 * Builds a run report with two successful checks, one with no severity and one with severity 5,
 * and checks how the summary counts checks per severity.
 */
package com.daltetra.dip.projectstandards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.projectstandards.ProjectStandardsCheckRunResult.ProjectStandardsCheckRunStatus;
import org.junit.jupiter.api.Test;

/** A successful check without a custom severity counts as severity 0 in the run summary, as in the report itself */
class ProjectStandardsRunReportSummaryTest {
    /**
     * Each info carries a RUN_SUCCESS result with the given severity, which may be null.
     */
    static ProjectStandardsCheckRunInfo run(Integer severity) {
        ProjectStandardsCheckRunInfo info = new ProjectStandardsCheckRunInfo();
        info.result = new ProjectStandardsCheckRunResult(ProjectStandardsCheckRunStatus.RUN_SUCCESS, severity, "done", null);
        return info;
    }

    @Test
    void aCheckWithoutSeverityCountsAsSeverityZero() {
        ProjectStandardsRunReport report = new ProjectStandardsRunReport("SHOP");
        report.bundleChecksRunInfo.put("no-severity", run(null));
        report.bundleChecksRunInfo.put("severe", run(5));

        ProjectStandardsRunReportSummary summary = new ProjectStandardsRunReportSummary(report);

        assertEquals(1L, summary.nbOfChecksBySeverity.get(0));
        assertEquals(1L, summary.nbOfChecksBySeverity.get(5));
        // Severity 3 has no check but still maps to 0 rather than to a missing entry; against null
        // the assertion would fail.
        assertEquals(0L, summary.nbOfChecksBySeverity.get(3));
    }
}
