package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.jspecify.annotations.Nullable;

/** Result returned by a check implementation. */
@PartOfPublicAPI
public class ProjectStandardsCheckRunResult {
    /** Run status */
    public ProjectStandardsCheckRunStatus status;
    /** Severity between 0 (info) and 5 (severe error). null is allowed (no custom severity). Only meaningful if status == RUN_SUCCESS. */
    public @Nullable Integer severity;
    /** Human-readable message */
    public String message;
    /** Check-specific results (arbitrary JSON). Only meaningful if status == RUN_SUCCESS. */
    @Nullable JsonObject details;

    private ProjectStandardsCheckRunResult() {
    }

    public ProjectStandardsCheckRunResult(ProjectStandardsCheckRunStatus status, @Nullable Integer severity,
                                          String message, @Nullable JsonObject details) {
        this.status = status;
        this.severity = severity;
        this.message = message;
        this.details = details;
    }

    /**
     * Error results never carry a severity, and the message is HTML-escaped. For example "a<b"
     * becomes "a&lt;b".
     */
    public static ProjectStandardsCheckRunResult createErrorResult(String message, @Nullable JsonObject details) {
        // Escape HTML in the message
        String escapedMessage = StringEscapeUtils.escapeHtml(message);
        return new ProjectStandardsCheckRunResult(ProjectStandardsCheckRunStatus.RUN_ERROR,
                null, escapedMessage, details);
    }

    /**
     * Only RUN_SUCCESS results are checked; any other status is never invalid. For a success,
     * severity must be 0 to 5 inclusive, and null counts as invalid. Examples: 5 is valid, while
     * 6, -1 and null are invalid.
     */
    public boolean hasInvalidSeverity() {
        if (status != ProjectStandardsCheckRunStatus.RUN_SUCCESS) {
            return false;
        }
        return (severity == null || severity < 0 || severity > 5);
    }

    /**
     * The message is printed as stored, so error results show the escaped text.
     */
    @Override
    public String toString() {
        return "ProjectStandardsCheckRunResult{" +
                "status=" + status +
                ", severity=" + severity +
                ", message='" + message + '\'' +
                ", details=" + details +
                '}';
    }

    /**
     * Only RUN_SUCCESS makes severity and details meaningful.
     */
    public enum ProjectStandardsCheckRunStatus {
        /** Check was successfully run (not equivalent to pass or fail!) */
        RUN_SUCCESS,
        /** There was an error running the check */
        RUN_ERROR,
        /** Custom status returned by the check, indicating that all further checks in the scope are not applicable. */
        NOT_APPLICABLE
    }
}
