/*
 * Keeps one JSON status report per offload operation (offload or restoration) at a fixed file
 * under the offload storage root, and reads it back. Every read and every write goes through
 * validate, which enforces the report's timestamp, counter and issue rules for the expected
 * operation. Reads use a strict Jackson mapper and refuse anything that is not a plain regular
 * file. Writes go to a temporary sibling file, which is then moved over the real one, atomically
 * where the file system allows it.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.offload.ModelOffloadTaskReport;
import com.daltetra.dip.offload.OffloadStatuses;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Accessor for model offload task reports.
 *
 * <p>Reports are read with a strict JSON reader and validated on both read and write.
 */
@Service
public final class ModelOffloadTaskReportAccessor {
    private static final JSON.FileExclusionPolicy FILE_EXCLUSION_POLICY = new JSON.FileExclusionPolicy();
    /**
     * Gson is used only for writing. It pretty-prints, and serializeNulls writes null fields such
     * as an unset finishedAt out explicitly instead of omitting them.
     */
    private static final SafeGsonWrapper REPORT_WRITER = new SafeGsonWrapper(
            JSON.createGsonBuilder()
                    .setPrettyPrinting()
                    .serializeNulls()
                    .addSerializationExclusionStrategy(FILE_EXCLUSION_POLICY)
                    .addDeserializationExclusionStrategy(FILE_EXCLUSION_POLICY));

    /**
     * Jackson is used only for reading, with stricter settings than the writer: duplicate keys,
     * unknown fields, content after the JSON value, and scalar coercion (such as the string "3"
     * for a number) all make the read fail.
     */
    private final ObjectMapper reportReader = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .build();

    /**
     * Returns null when no report file exists. Otherwise it returns the parsed report, but only
     * after it passes validate against this same operation.
     */
    public ModelOffloadTaskReport read(ModelOffloadTaskReport.Operation operation) throws IOException {
        Path reportPath = reportPath(operation);
        // With NOFOLLOW_LINKS a symbolic link counts as present even when it is dangling, so it
        // reaches the regular-file check below and is rejected rather than treated as absent.
        if (!Files.exists(reportPath, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (!Files.isRegularFile(reportPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Model offload task report is not a regular file: " + reportPath);
        }

        // The stream is closed whether parsing or validation fails. Jackson parse errors surface
        // as its own IOException subtypes.
        try (InputStream input = Files.newInputStream(reportPath, LinkOption.NOFOLLOW_LINKS)) {
            ModelOffloadTaskReport report = reportReader.readValue(
                    input, ModelOffloadTaskReport.class);
            validate(report, operation, reportPath);
            return report;
        }
    }

    /**
     * A null report or a null operation is rejected here, before validate runs, because the path
     * cannot be computed without the operation. These two errors therefore carry no path.
     */
    public void write(ModelOffloadTaskReport report) throws IOException {
        if (report == null) {
            throw invalidReport("is missing");
        }
        if (report.operation == null) {
            throw invalidReport("has no operation");
        }

        ModelOffloadTaskReport.Operation operation = report.operation;
        Path reportPath = reportPath(operation);
        // Validation runs before any file is touched, so an invalid report leaves the existing
        // file on disk unchanged.
        validate(report, operation, reportPath);

        // For example, offload-report.json is first written as offload-report.json.tmp in the same
        // directory.
        Path temporaryReportPath = reportPath.resolveSibling(reportPath.getFileName() + ".tmp");
        try {
            Files.createDirectories(reportPath.getParent());
            Files.writeString(temporaryReportPath, REPORT_WRITER.toJson(report), StandardCharsets.UTF_8);
            try {
                Files.move(
                        temporaryReportPath,
                        reportPath,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // Used when the file system cannot move atomically. The report is still replaced,
                // but not as one indivisible step.
                Files.move(temporaryReportPath, reportPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failed write or move it removes the leftover file.
            Files.deleteIfExists(temporaryReportPath);
        }
    }

    /**
     * A missing report is not an error.
     */
    public void delete(ModelOffloadTaskReport.Operation operation) throws IOException {
        Files.deleteIfExists(reportPath(operation));
    }

    /**
     * Maps OFFLOAD to offload-report.json and RESTORATION to revert-report.json, both directly
     * under the offload storage root.
     */
    private static Path reportPath(ModelOffloadTaskReport.Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Model offload task report operation is required");
        }

        return switch (operation) {
            case OFFLOAD -> OffloadLocalPaths.getOffloadReportPath();
            case RESTORATION -> OffloadLocalPaths.getRevertReportPath();
        };
    }

    /**
     * Throws an IOException that names the broken rule and the path. The checks run in order, so a
     * report with several faults reports only the first one.
     */
    private static void validate(
            ModelOffloadTaskReport report,
            ModelOffloadTaskReport.Operation expectedOperation,
            Path reportPath)
            throws IOException {
        if (report == null) {
            throw invalidReport(reportPath, "is missing");
        }
        if (report.operation == null) {
            throw invalidReport(reportPath, "has no operation");
        }
        if (report.status == null) {
            throw invalidReport(reportPath, "has no status");
        }
        if (report.operation != expectedOperation) {
            throw invalidReport(reportPath, "has an unexpected operation");
        }
        // The timestamps must satisfy 0 <= startedAt <= updatedAt, and when finishedAt is set,
        // startedAt <= finishedAt <= updatedAt. For example, startedAt 100, finishedAt 150 and
        // updatedAt 120 fails with "was updated before it finished".
        if (report.startedAt < 0) {
            throw invalidReport(reportPath, "has a negative start timestamp");
        }
        if (report.updatedAt < report.startedAt) {
            throw invalidReport(reportPath, "was updated before it started");
        }
        // The counters must satisfy 0 <= succeededVersions <= processedVersions, so 5 processed
        // with 6 succeeded is rejected.
        if (report.processedVersions < 0) {
            throw invalidReport(reportPath, "has a negative processed versions count");
        }
        if (report.succeededVersions < 0) {
            throw invalidReport(reportPath, "has a negative succeeded versions count");
        }
        if (report.succeededVersions > report.processedVersions) {
            throw invalidReport(reportPath, "has more succeeded versions than processed versions");
        }
        // finishedAt must be set exactly when the status is anything other than RUNNING.
        if (report.status == ModelOffloadTaskReport.TaskStatus.RUNNING
                && report.finishedAt != null) {
            throw invalidReport(reportPath, "is running but has a finished timestamp");
        }
        if (report.status != ModelOffloadTaskReport.TaskStatus.RUNNING
                && report.finishedAt == null) {
            throw invalidReport(reportPath, "is terminal but has no finished timestamp");
        }
        if (report.finishedAt != null && report.finishedAt < report.startedAt) {
            throw invalidReport(reportPath, "finished before it started");
        }
        if (report.finishedAt != null && report.updatedAt < report.finishedAt) {
            throw invalidReport(reportPath, "was updated before it finished");
        }
        if (report.issues == null) {
            throw invalidReport(reportPath, "has no issues list");
        }

        // The issues list may be empty. Each entry needs non-blank project, saved model, version
        // and message fields, plus a non-null outcomes list. Indices in the error messages are
        // zero-based.
        for (int index = 0; index < report.issues.size(); index++) {
            ModelOffloadTaskReport.Issue issue = report.issues.get(index);
            if (issue == null) {
                throw invalidReport(reportPath, "has a null issue at index " + index);
            }
            if (StringUtils.isBlank(issue.projectKey)) {
                throw invalidReport(reportPath, "issue at index " + index + " has no project key");
            }
            if (StringUtils.isBlank(issue.savedModelId)) {
                throw invalidReport(reportPath, "issue at index " + index + " has no saved model ID");
            }
            if (StringUtils.isBlank(issue.versionId)) {
                throw invalidReport(reportPath, "issue at index " + index + " has no version ID");
            }
            if (StringUtils.isBlank(issue.message)) {
                throw invalidReport(reportPath, "issue at index " + index + " has no message");
            }
            if (issue.actionOutcomes == null) {
                throw invalidReport(reportPath, "issue at index " + index + " has no action outcomes list");
            }

            // Tracks only the actions seen within this one issue, so the same action may appear
            // again in a different issue.
            Set<OffloadStatuses.ActionType> actions = EnumSet.noneOf(OffloadStatuses.ActionType.class);
            for (int actionIndex = 0; actionIndex < issue.actionOutcomes.size(); actionIndex++) {
                OffloadStatuses.ActionOutcome actionOutcome = issue.actionOutcomes.get(actionIndex);
                if (actionOutcome == null) {
                    throw invalidReport(reportPath, "issue at index " + index + " has a null action outcome at index " + actionIndex);
                }
                if (actionOutcome.action == null) {
                    throw invalidReport(reportPath, "issue at index " + index + " has an action outcome with no action at index " + actionIndex);
                }
                if (actionOutcome.status == null) {
                    throw invalidReport(reportPath, "issue at index " + index + " has an action outcome with no status at index " + actionIndex);
                }
                if (!actions.add(actionOutcome.action)) {
                    throw invalidReport(reportPath, "issue at index " + index + " has duplicate action " + actionOutcome.action);
                }
                // For instance, an OFFLOAD report whose issue lists RESTORE_LOCAL_ARTIFACTS is
                // rejected here.
                if (!isActionAllowed(expectedOperation, actionOutcome.action)) {
                    throw invalidReport(reportPath, "issue at index " + index + " has action " + actionOutcome.action + " incompatible with " + expectedOperation);
                }
            }
        }
    }

    /**
     * OFFLOAD permits the two actions UPLOAD_REMOTE_COPY and DELETE_LOCAL_ARTIFACTS. RESTORATION
     * permits its three listed actions. Every other action type yields false.
     */
    private static boolean isActionAllowed(
            ModelOffloadTaskReport.Operation operation,
            OffloadStatuses.ActionType action) {
        return switch (operation) {
            case OFFLOAD -> action == OffloadStatuses.ActionType.UPLOAD_REMOTE_COPY
                    || action == OffloadStatuses.ActionType.DELETE_LOCAL_ARTIFACTS;
            case RESTORATION -> action == OffloadStatuses.ActionType.RESTORE_LOCAL_ARTIFACTS
                    || action == OffloadStatuses.ActionType.DELETE_REMOTE_ARTIFACTS
                    || action == OffloadStatuses.ActionType.DELETE_LOCAL_REFERENCE;
        };
    }

    /**
     * Both overloads return the exception instead of throwing it, so call sites read as throw
     * invalidReport(...) and the compiler sees that the branch ends.
     */
    private static IOException invalidReport(String reason) {
        return new IOException("Invalid model offload task report: " + reason);
    }

    private static IOException invalidReport(Path reportPath, String reason) {
        return new IOException(
                "Invalid model offload task report: " + reason + ": " + reportPath);
    }
}
