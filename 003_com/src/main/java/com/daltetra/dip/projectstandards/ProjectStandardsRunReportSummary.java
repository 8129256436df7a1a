/*
 * Turns a ProjectStandardsRunReport into a flat, count-based summary. Identity and timing fields
 * are copied unchanged from the report. The check results are then tallied into a count of errored
 * checks, a count of not-applicable checks, and counts per severity for successful checks. As in
 * the report, a successful check with no severity is counted under severity 0.
 */
package com.daltetra.dip.projectstandards;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Summary of a Project Standards run report
 */
public class ProjectStandardsRunReportSummary {
    public final String projectKey;
    /*
        Name of the scope the run was performed on, may be null
     */
    public final @Nullable String scope;
    public final String requester;

    public final Map<Integer, Long> nbOfChecksBySeverity;
    public final long nbOfChecksInError;
    public final long nbOfChecksNotApplicable;
    public final String startTime;
    public final long totalDurationMs;

    public ProjectStandardsRunReportSummary(@NonNull ProjectStandardsRunReport report) {
        this.projectKey = report.projectKey;
        this.scope = report.scope;
        this.requester = report.requester;
        this.startTime = report.startTime;
        this.totalDurationMs = report.totalDurationMs;

        // The three tallies below each stream the same collection of run infos.
        Collection<ProjectStandardsCheckRunInfo> runInfos = report.bundleChecksRunInfo.values();
        this.nbOfChecksInError = runInfos.stream().filter(run -> run.result.status == ProjectStandardsCheckRunResult.ProjectStandardsCheckRunStatus.RUN_ERROR).count();
        this.nbOfChecksNotApplicable = runInfos.stream().filter(run -> run.result.status == ProjectStandardsCheckRunResult.ProjectStandardsCheckRunStatus.NOT_APPLICABLE).count();
        // Only RUN_SUCCESS checks are grouped here, so errored and not-applicable checks appear
        // only in their own counters. For example, successful severities [3, 3, null] group to
        // {0:1, 3:2}.
        this.nbOfChecksBySeverity = runInfos.stream()
                .filter(run -> run.result.status == ProjectStandardsCheckRunResult.ProjectStandardsCheckRunStatus.RUN_SUCCESS)
                .map(run -> run.result.severity != null ? run.result.severity : 0)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        // Make sure every severity level from 0 to 5 has an entry
        for (int severity = 0; severity < 6; severity++) {
            // putIfAbsent keeps counts that are already grouped and adds zeros for the rest, so
            // {0:1, 3:2} becomes {0:1, 1:0, 2:0, 3:2, 4:0, 5:0}. A severity outside 0 to 5 stays
            // as an extra key.
            nbOfChecksBySeverity.putIfAbsent(severity, 0L);
        }
    }
}
