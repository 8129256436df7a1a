/*
 * Holds the per-check results of one Project Standards run on a project, keyed in
 * bundleChecksRunInfo, along with who asked for it, when it started and how long it took.
 * worstCheckSeverity folds all check results into a single number. Successful checks count with
 * their own severity, errored checks count with a mapping the caller supplies, and every other
 * status counts as 0.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Server-side class to store the results of a Project Standards run
 */
@UIModel
@PartOfPublicAPI
public class ProjectStandardsRunReport {
    public String projectKey;
    @Nullable
    String bundleId;
    public @Nullable String scope; // Scope on which a run was performed, may be null
    public String requester;
    public @Nullable String requesterDisplayName;

    public Map<String, ProjectStandardsCheckRunInfo> bundleChecksRunInfo = new HashMap<>();

    public String startTime;
    public long totalDurationMs;

    private ProjectStandardsRunReport() {
    }

    public ProjectStandardsRunReport(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * A successful check with no severity counts as 0, so it never raises the maximum.
     */
    private int mapSeverity(ProjectStandardsCheckRunResult result, int errorCheckSeverityMapping) {
        switch (result.status) {
            case RUN_SUCCESS:
                return result.severity != null ? result.severity : 0;
            case RUN_ERROR:
                return errorCheckSeverityMapping;
            default:
                return 0;
        }
    }

    /**
     * An empty report gives 0. For example, severities 2 and 4 plus one errored check with mapping
     * 5 give max(2, 4, 5) = 5.
     */
    public int worstCheckSeverity(int errorCheckSeverityMapping) {
        return bundleChecksRunInfo.values().stream()
                .mapToInt(runInfo -> mapSeverity(runInfo.result, errorCheckSeverityMapping))
                .max()
                .orElse(0);
    }

    public boolean isEmpty() {
        return bundleChecksRunInfo.isEmpty();
    }
}
