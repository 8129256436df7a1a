/*
 * Mutable progress record for one offload or restoration run, serialized as JSON, holding status,
 * timestamps, version counters and per-version issues. The counter and issue methods are instance
 * methods, but they change the report passed as their argument rather than this one, so callers
 * must pass the report to update.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public final class ModelOffloadTaskReport {
    public Operation operation;
    public TaskStatus status;
    public long startedAt;
    public long updatedAt;
    /**
     * Boxed so it can stay null while the run is in progress; the report service sets it on
     * completion or on interrupted-run recovery.
     */
    public Long finishedAt;
    public long processedVersions;
    public long succeededVersions;
    /** Set only when the task itself fails; per-version failures stay in {@link #issues}. */
    public String taskErrorMessage;
    public List<Issue> issues = new ArrayList<>();

    /**
     * Records the issue with an empty list of action outcomes.
     */
    public void addIssue(ModelOffloadTaskReport report, FullModelId fmi, Throwable error) {
        addIssue(report, fmi, error, List.of());
    }

    public void addIssue(ModelOffloadTaskReport report, FullModelId fmi, Throwable error, List<OffloadStatuses.ActionOutcome> actionOutcomes) {
        // Converts the throwable to a message through OffloadStatuses.getErrorMessage before
        // storing it.
        addIssue(report, fmi, OffloadStatuses.getErrorMessage(error), actionOutcomes);
    }

    public void addProcessed(ModelOffloadTaskReport report) {
        report.processedVersions += 1L;
    }

    public void addSucceeded(ModelOffloadTaskReport report) {
        report.succeededVersions += 1L;
    }

    public void addIssue(ModelOffloadTaskReport report, FullModelId fmi, String errorMessage, List<OffloadStatuses.ActionOutcome> actionOutcomes) {
        // List.copyOf detaches the stored outcomes from the caller's list and throws
        // NullPointerException on a null list or a null element.
        report.issues.add(new Issue(fmi, errorMessage, List.copyOf(actionOutcomes)));
    }

    /**
     * One-line summary for logs, for example state=RUNNING processedVersions=3 succeededVersions=2
     * issueCount=1.
     */
    public String describe() {
        return String.format(
                "state=%s processedVersions=%d succeededVersions=%d issueCount=%d",
                status,
                processedVersions,
                succeededVersions,
                issues.size()
        );
    }

    public enum Operation {
        OFFLOAD,
        RESTORATION
    }

    public enum TaskStatus {
        RUNNING,
        COMPLETED,
        STOPPED,
        SKIPPED_DISABLED,
        INTERRUPTED,
        FAILED
    }

    /**
     * Flattens the FullModelId into three string fields so an issue serializes without the id
     * type.
     */
    public static final class Issue {
        public String projectKey;
        public String savedModelId;
        public String versionId;
        public String message;
        /** Outcomes of the actions performed for this version (possibly empty). */
        public List<OffloadStatuses.ActionOutcome> actionOutcomes;

        public Issue(FullModelId fmi, String message) {
            this(fmi, message, List.of());
        }

        public Issue(FullModelId fmi, String message, List<OffloadStatuses.ActionOutcome> actionOutcomes) {
            this(
                    fmi.getSavedModelProjectKey(),
                    fmi.getSavedModelID(),
                    fmi.getSavedModelVersionID(),
                    message,
                    actionOutcomes
            );
        }

        /**
         * Used by Jackson when reading; any absent property, actionOutcomes included, arrives as
         * null.
         */
        @JsonCreator
        private Issue(
                @JsonProperty("projectKey") String projectKey,
                @JsonProperty("savedModelId") String savedModelId,
                @JsonProperty("versionId") String versionId,
                @JsonProperty("message") String message,
                @JsonProperty("actionOutcomes") List<OffloadStatuses.ActionOutcome> actionOutcomes
        ) {
            this.projectKey = projectKey;
            this.savedModelId = savedModelId;
            this.versionId = versionId;
            this.message = message;
            this.actionOutcomes = actionOutcomes;
        }
    }
}
