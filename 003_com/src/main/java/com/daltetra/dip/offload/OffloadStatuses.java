/*
 * Defines the result and status types that the offload service returns when it uploads a model's
 * artifacts to a remote copy, deletes local files, restores them or reverts an offload.
 * OperationStatus.from reduces each per-step enum (upload, cleanup, restoration) to one four-value
 * scale. OffloadResult and RevertResult use that scale to decide whether a run is incomplete, to
 * build a message and to list one outcome per action. Results are built only through static
 * factories, and constructors copy their warning and result lists. Constructors marked with
 * JsonCreator rebuild a result from its stored status fields and leave any throwable null. Failure
 * text comes from getErrorMessage, which walks the exception's cause chain.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Contains all the status types used by the offload service.
 */
public final class OffloadStatuses {

    /**
     * The private constructor blocks instantiation, since the class only groups nested types and
     * static helpers.
     */
    private OffloadStatuses() {
    }

    /**
     * The status corresponding to an upload action
     */
    public enum UploadStatus {
        /**
         * UPLOADED is the only upload status created with archive and manifest paths, through
         * UploadResult.uploaded, and it maps to COMPLETED.
         */
        UPLOADED,
        /* No need to upload as this fmi has already been cleaned */
        SKIPPED_CLEANED,
        /**
         * ALREADY_UPLOADED maps to NOT_REQUIRED, and its factory keeps the warnings but sets no
         * paths.
         */
        ALREADY_UPLOADED,
        /* The offload thread started it was eligible for the thread, but then during the processing, it was disabled */
        SKIPPED_DISABLED,
        /* The model is still used in running jobs */
        SKIPPED_IN_USE,
        /* The model usage or creation is still protected by the recent-usage grace period. */
        SKIPPED_RECENT_USAGE,
        /* The model failed to be uploaded for an unknown reason */
        FAILED
    }

    /**
     * Status of deleting a model's local files. OperationStatus.from(CleanupStatus) reduces it to
     * the common scale.
     */
    public enum CleanupStatus {
        /* No need to clean up because the model has already been cleaned up */
        ALREADY_CLEANED,
        /* No local files have been found to clean */
        NOTHING_TO_CLEAN,
        /**
         * CLEANED maps to COMPLETED, and its factory records the freed byte size and file count
         * with no warnings.
         */
        CLEANED,
        /**
         * PARTIALLY_CLEANED is the only cleanup status that maps to INCOMPLETE. Its factory is
         * also the only cleanup factory that carries both counts and warnings.
         */
        PARTIALLY_CLEANED,
        /* The deletion thread started it was eligible for the thread, but then during the processing, it was disabled */
        SKIPPED_DISABLED,
        /* The model usage or creation is still protected by the recent-usage grace period. */
        SKIPPED_RECENT_USAGE,
        /* The model is still used in running jobs */
        SKIPPED_IN_USE,
        /* The model has not been uploaded yet, and cannot be cleaned */
        SKIPPED_NOT_UPLOADED
    }

    /**
     * Status of bringing local artifacts back. ALREADY_LOCAL is treated as COMPLETED, the same as
     * RESTORED.
     */
    public enum RestorationStatus {
        SKIPPED_DISABLED,
        NOT_OFFLOADED,
        ALREADY_LOCAL,
        RESTORED
    }

    /**
     * Common four-value scale shared by every action. ActionOutcome, DeleteResult, ClearResult and
     * RevertResult store it directly, and the from overloads convert the step-specific enums to
     * it.
     */
    public enum OperationStatus {
        SKIPPED,
        NOT_REQUIRED,
        INCOMPLETE,
        COMPLETED;

        /**
         * FAILED is the only upload status that becomes INCOMPLETE. A null argument throws
         * NullPointerException from the switch. The default branch runs only for a constant that
         * is not listed, which none of the current constants are.
         */
        public static OperationStatus from(final UploadStatus uploadStatus) {
            final OperationStatus status;
            switch (uploadStatus) {
                case UPLOADED -> status = COMPLETED;
                case SKIPPED_CLEANED, ALREADY_UPLOADED -> status = NOT_REQUIRED;
                case SKIPPED_DISABLED, SKIPPED_IN_USE, SKIPPED_RECENT_USAGE -> status = SKIPPED;
                case FAILED -> status = INCOMPLETE;
                default -> throw new IncompatibleClassChangeError();
            }
            return status;
        }

        /**
         * SKIPPED_NOT_UPLOADED counts as SKIPPED, not INCOMPLETE. So a result from
         * OffloadResult.failure is incomplete only through its FAILED upload status.
         */
        public static OperationStatus from(final CleanupStatus cleanupStatus) {
            final OperationStatus status;
            switch (cleanupStatus) {
                case CLEANED -> status = COMPLETED;
                case ALREADY_CLEANED, NOTHING_TO_CLEAN -> status = NOT_REQUIRED;
                case PARTIALLY_CLEANED -> status = INCOMPLETE;
                case SKIPPED_DISABLED, SKIPPED_RECENT_USAGE,
                     SKIPPED_IN_USE, SKIPPED_NOT_UPLOADED -> status = SKIPPED;
                default -> throw new IncompatibleClassChangeError();
            }
            return status;
        }

        /**
         * Restoration has no INCOMPLETE case. A failed restore is shown instead by
         * RevertResult.restorationFailed, which sets INCOMPLETE directly.
         */
        public static OperationStatus from(final RestorationStatus restorationStatus) {
            final OperationStatus status;
            switch (restorationStatus) {
                case RESTORED, ALREADY_LOCAL -> status = COMPLETED;
                case NOT_OFFLOADED -> status = NOT_REQUIRED;
                case SKIPPED_DISABLED -> status = SKIPPED;
                default -> throw new IncompatibleClassChangeError();
            }
            return status;
        }
    }

    /**
     * Labels each step in an ActionOutcome. Offload results report the first two, and revert
     * results report the last three.
     */
    public enum ActionType {
        UPLOAD_REMOTE_COPY,
        DELETE_LOCAL_ARTIFACTS,
        RESTORE_LOCAL_ARTIFACTS,
        DELETE_REMOTE_ARTIFACTS,
        DELETE_LOCAL_REFERENCE
    }

    public static final class ActionOutcome {
        public final ActionType action;
        public final OperationStatus status;

        /**
         * Lets Jackson rebuild an outcome from its "action" and "status" properties. Neither value
         * is null-checked.
         */
        @JsonCreator
        public ActionOutcome(@JsonProperty("action") final ActionType action,
                @JsonProperty("status") final OperationStatus status) {
            this.action = action;
            this.status = status;
        }
    }

    /**
     * COMPLETED and STOPPED carry the per-model results gathered so far. SKIPPED_DISABLED always
     * has an empty list.
     */
    public enum BatchOffloadStatus {
        COMPLETED, SKIPPED_DISABLED, STOPPED
    }

    public static class UploadResult {
        public final UploadStatus status;
        public final String archivePath;
        public final String manifestPath;
        public final List<String> warnings;

        /**
         * Private, so the status and path combinations come only from the factories below.
         * List.copyOf stores an unmodifiable copy and throws NullPointerException on a null list
         * or a null element.
         */
        private UploadResult(final UploadStatus status, final String archivePath, final String manifestPath,
                final List<String> warnings) {
            this.status = status;
            this.archivePath = archivePath;
            this.manifestPath = manifestPath;
            this.warnings = List.copyOf(warnings);
        }

        /**
         * The only factory that records where the archive and manifest were written.
         */
        public static UploadResult uploaded(final String archivePath, final String manifestPath,
                final List<String> uploadWarnings) {
            return new UploadResult(UploadStatus.UPLOADED, archivePath, manifestPath, uploadWarnings);
        }

        public static UploadResult alreadyUploaded(final List<String> warnings) {
            return new UploadResult(UploadStatus.ALREADY_UPLOADED, null, null, warnings);
        }

        public static UploadResult skippedCleaned() {
            return new UploadResult(UploadStatus.SKIPPED_CLEANED, null, null, List.of());
        }

        /**
         * A failed upload carries no paths and no warnings. Detail about the failure travels
         * separately, through OffloadResult.failure.
         */
        public static UploadResult failed() {
            return new UploadResult(UploadStatus.FAILED, null, null, List.of());
        }
    }

    /**
     * The fields are package-private so that OffloadResult.fromUploadAndCleanup can read them
     * directly. Results that skip or find nothing carry zero bytes and zero files.
     */
    public static class CleanupResult {
        final CleanupStatus status;
        final long cleanedSizeBytes;
        final int cleanedFileCount;
        final List<String> warnings;

        private CleanupResult(final CleanupStatus status, final long cleanedSizeBytes,
                final int cleanedFileCount, final List<String> warnings) {
            this.status = status;
            this.cleanedSizeBytes = cleanedSizeBytes;
            this.cleanedFileCount = cleanedFileCount;
            this.warnings = List.copyOf(warnings);
        }

        public static CleanupResult alreadyCleaned() {
            return new CleanupResult(CleanupStatus.ALREADY_CLEANED, 0, 0, List.of());
        }

        public static CleanupResult nothingToClean() {
            return new CleanupResult(CleanupStatus.NOTHING_TO_CLEAN, 0, 0, List.of());
        }

        public static CleanupResult cleaned(final long cleanedSizeBytes,
                final int cleanedFileCount) {
            return new CleanupResult(CleanupStatus.CLEANED, cleanedSizeBytes, cleanedFileCount, List.of());
        }

        public static CleanupResult partiallyCleaned(final long cleanedSizeBytes, final int cleanedFileCount,
                final List<String> warnings) {
            return new CleanupResult(CleanupStatus.PARTIALLY_CLEANED, cleanedSizeBytes, cleanedFileCount, warnings);
        }

        /**
         * Two overloads: this one has no warnings, and the next one keeps warnings that explain
         * why no upload was found.
         */
        public static CleanupResult skippedNotUploaded() {
            return new CleanupResult(CleanupStatus.SKIPPED_NOT_UPLOADED, 0, 0, List.of());
        }

        public static CleanupResult skippedNotUploaded(final List<String> warnings) {
            return new CleanupResult(CleanupStatus.SKIPPED_NOT_UPLOADED, 0, 0, warnings);
        }

        public static CleanupResult skippedInUse() {
            return new CleanupResult(CleanupStatus.SKIPPED_IN_USE, 0, 0, List.of());
        }

        public static CleanupResult skippedRecentUsage() {
            return new CleanupResult(CleanupStatus.SKIPPED_RECENT_USAGE, 0, 0, List.of());
        }
    }

    /**
     * Per-model summary that joins the upload and cleanup steps. It also holds an optional
     * exception, which is present only for results built by failure.
     */
    public static class OffloadResult {
        public final UploadStatus uploadStatus;
        public final CleanupStatus cleanStatus;
        public final List<String> warnings;
        public final FullModelId fmi;
        public final String archivePath;
        public final String manifestPath;
        public final long cleanedSizeBytes;
        public final int cleanedFileCount;
        /**
         * Stays empty for every factory except failure, so succeeded() depends only on how the
         * result was built.
         */
        private final Optional<OffloadException> failure;

        private OffloadResult(FullModelId fmi, UploadStatus uploadStatus, CleanupStatus cleanStatus,
                String archivePath, String manifestPath, List<String> warnings,
                long cleanedSizeBytes, int cleanedFileCount, Optional<OffloadException> failure) {
            // fmi must be non-null. warnings is copied, so the merged list built in
            // fromUploadAndCleanup cannot be changed afterwards.
            this.fmi = Objects.requireNonNull(fmi);
            this.uploadStatus = uploadStatus;
            this.cleanStatus = cleanStatus;
            this.archivePath = archivePath;
            this.manifestPath = manifestPath;
            this.warnings = List.copyOf(warnings);
            this.cleanedSizeBytes = cleanedSizeBytes;
            this.cleanedFileCount = cleanedFileCount;
            this.failure = failure;
        }

        /**
         * Both statuses map to SKIPPED, so a disabled run is never reported as incomplete.
         */
        public static OffloadResult skippedDisabled(final FullModelId fmi) {
            return new OffloadResult(fmi, UploadStatus.SKIPPED_DISABLED, CleanupStatus.SKIPPED_DISABLED,
                    null, null, Collections.emptyList(), 0, 0, Optional.empty());
        }

        public static OffloadResult skippedRecentUsage(final FullModelId fmi) {
            return new OffloadResult(fmi, UploadStatus.SKIPPED_RECENT_USAGE, CleanupStatus.SKIPPED_RECENT_USAGE, null,
                    null, Collections.emptyList(), 0, 0, Optional.empty());
        }

        /**
         * Warnings are merged with the upload's first. For example, upload ["a"] and cleanup ["b"]
         * give ["a", "b"]. Paths come from the upload result, and the byte size and file count
         * come from the cleanup result.
         */
        public static OffloadResult fromUploadAndCleanup(final FullModelId fmi,
                final UploadResult uploadResult, final CleanupResult cleanupResult) {
            List<String> warnings = new ArrayList<>(uploadResult.warnings);
            warnings.addAll(cleanupResult.warnings);
            return new OffloadResult(fmi, uploadResult.status, cleanupResult.status,
                    uploadResult.archivePath, uploadResult.manifestPath, warnings,
                    cleanupResult.cleanedSizeBytes, cleanupResult.cleanedFileCount, Optional.empty());
        }

        /**
         * Upload FAILED maps to INCOMPLETE, so isIncomplete() is true for this result. The
         * exception must be non-null.
         */
        public static OffloadResult failure(final FullModelId fmi, final OffloadException failure) {
            return new OffloadResult(fmi, UploadStatus.FAILED, CleanupStatus.SKIPPED_NOT_UPLOADED,
                    null, null, Collections.emptyList(), 0, 0, Optional.of(Objects.requireNonNull(failure)));
        }

        /**
         * True whenever no exception is held, whatever the statuses say. A PARTIALLY_CLEANED
         * result therefore succeeds and is still incomplete.
         */
        public boolean succeeded() {
            return failure.isEmpty();
        }

        public Optional<OffloadException> failure() {
            return failure;
        }

        /**
         * JsonIgnore keeps this derived flag out of the serialized form. It is true when either
         * step maps to INCOMPLETE.
         */
        @JsonIgnore
        public boolean isIncomplete() {
            return OperationStatus.from(uploadStatus) == OperationStatus.INCOMPLETE
                    || OperationStatus.from(cleanStatus) == OperationStatus.INCOMPLETE;
        }

        /**
         * Callers must check isIncomplete() first, because a complete result throws
         * IllegalArgumentException.
         */
        public String incompleteMessage() {
            if (!isIncomplete()) {
                throw new IllegalArgumentException("Cannot describe offload result without an incomplete action");
            }
            // A held exception takes priority, and its cause chain becomes the whole message.
            // Warnings are always empty in this case.
            if (failure.isPresent()) {
                return getErrorMessage(failure.orElseThrow());
            }
            boolean uploadIncomplete = OperationStatus.from(uploadStatus) == OperationStatus.INCOMPLETE;
            boolean cleanupIncomplete = OperationStatus.from(cleanStatus) == OperationStatus.INCOMPLETE;
            String message;
            // At least one flag is true here because of the guard above. So the final else can
            // only mean the cleanup alone was incomplete.
            if (uploadIncomplete && cleanupIncomplete) {
                message = "Remote copy upload and local artifact deletion did not complete";
            } else if (uploadIncomplete) {
                message = "Remote copy upload did not complete";
            } else {
                message = "Local artifacts were only partially deleted";
            }
            // Warnings are joined with single spaces after a colon. For example, an incomplete
            // upload with warnings ["w1", "w2"] gives "Remote copy upload did not complete: w1
            // w2".
            return warnings.isEmpty() ? message : message + ": " + String.join(" ", warnings);
        }

        /**
         * A failed result reports no actions. Otherwise it reports exactly two, upload then local
         * deletion, each converted through OperationStatus.from.
         */
        public List<ActionOutcome> actionOutcomes() {
            if (failure.isPresent()) {
                return List.of();
            }
            return List.of(new ActionOutcome(ActionType.UPLOAD_REMOTE_COPY, OperationStatus.from(uploadStatus)),
                    new ActionOutcome(ActionType.DELETE_LOCAL_ARTIFACTS, OperationStatus.from(cleanStatus)));
        }
    }

    /**
     * Outcome of a run over many models. The per-model list is copied, and its order is kept.
     */
    public static class BatchOffloadResult {
        public final BatchOffloadStatus status;
        public final List<OffloadResult> results;

        private BatchOffloadResult(final BatchOffloadStatus status, final List<OffloadResult> results) {
            this.status = status;
            this.results = List.copyOf(results);
        }

        public static BatchOffloadResult completed(final List<OffloadResult> results) {
            return new BatchOffloadResult(BatchOffloadStatus.COMPLETED, results);
        }

        public static BatchOffloadResult skippedDisabled() {
            return new BatchOffloadResult(BatchOffloadStatus.SKIPPED_DISABLED, List.of());
        }

        public static BatchOffloadResult stopped(final List<OffloadResult> results) {
            return new BatchOffloadResult(BatchOffloadStatus.STOPPED, results);
        }
    }

    /**
     * Holds only a RestorationStatus. Its factories are package-private, so outside this package a
     * result can only be obtained or rebuilt through Jackson.
     */
    public static class RestorationResult {
        public final RestorationStatus status;

        @JsonCreator
        private RestorationResult(@JsonProperty("status") final RestorationStatus status) {
            this.status = status;
        }

        static RestorationResult notOffloaded() {
            return new RestorationResult(RestorationStatus.NOT_OFFLOADED);
        }

        static RestorationResult alreadyLocal() {
            return new RestorationResult(RestorationStatus.ALREADY_LOCAL);
        }

        static RestorationResult restored() {
            return new RestorationResult(RestorationStatus.RESTORED);
        }

        static RestorationResult skippedDisabled() {
            return new RestorationResult(RestorationStatus.SKIPPED_DISABLED);
        }
    }

    /**
     * Combines restoring local artifacts with clearing the remote artifacts and the local
     * reference. It holds either both parts with a derived status, or a restoration throwable with
     * INCOMPLETE and no parts.
     */
    public static class RevertResult {
        public final OperationStatus status;
        public final RestorationResult restorationResult;
        public final ClearResult clearResult;
        /**
         * Marked with JSON.FileTransient and set only by the throwable constructor. The other
         * constructors leave it null.
         */
        @JSON.FileTransient
        private final Throwable failure;

        /**
         * status is derived from the two parts through statusFrom instead of being passed in.
         */
        private RevertResult(final RestorationResult restorationResult, final ClearResult clearResult) {
            this.restorationResult = restorationResult;
            this.clearResult = clearResult;
            this.status = statusFrom(restorationResult, clearResult);
            this.failure = null;
        }

        /**
         * Used when restoration itself threw. With both parts null, actionOutcomes() is empty and
         * incompleteMessage() uses only the throwable.
         */
        private RevertResult(final Throwable failure) {
            this.status = OperationStatus.INCOMPLETE;
            this.restorationResult = null;
            this.clearResult = null;
            this.failure = Objects.requireNonNull(failure);
        }

        /**
         * Jackson path: the stored status is trusted as given rather than recomputed from the
         * parts, and no throwable is restored.
         */
        @JsonCreator
        private RevertResult(@JsonProperty("status") final OperationStatus status,
                @JsonProperty("restorationResult") final RestorationResult restorationResult,
                @JsonProperty("clearResult") final ClearResult clearResult) {
            this.status = status;
            this.restorationResult = restorationResult;
            this.clearResult = clearResult;
            this.failure = null;
        }

        /**
         * NOT_OFFLOADED makes statusFrom return NOT_REQUIRED without reading the clear result.
         */
        static RevertResult notRequired(final FullModelId fmi) {
            return new RevertResult(RestorationResult.notOffloaded(), ClearResult.notRequired(fmi));
        }

        static RevertResult skipped(final FullModelId fmi) {
            return new RevertResult(RestorationResult.skippedDisabled(), ClearResult.skipped(fmi));
        }

        static RevertResult from(final RestorationResult restorationResult, final ClearResult clearResult) {
            return new RevertResult(restorationResult, clearResult);
        }

        static RevertResult restorationFailed(final Throwable failure) {
            return new RevertResult(failure);
        }

        /**
         * Returns the restoration throwable if one is set. Otherwise it returns null when there is
         * no clear result, or else the clear result's own failure lookup.
         */
        public Throwable failure() {
            return failure != null || clearResult == null ? failure : clearResult.failure();
        }

        @JsonIgnore
        public boolean isIncomplete() {
            return status == OperationStatus.INCOMPLETE;
        }

        public String incompleteMessage() {
            if (!isIncomplete()) {
                throw new IllegalArgumentException("Cannot describe restoration result without an incomplete action");
            }
            // Default text, replaced below by more specific text when a clear step is incomplete.
            // getErrorMessage uses this text only when failure() is null; otherwise the cause
            // chain replaces it entirely.
            String message = "Model restoration did not complete";
            if (clearResult != null) {
                // Both parts of a clear result are non-null in the constructors, so these fields
                // can be read without null checks.
                boolean remoteIncomplete =
                        clearResult.deleteRemote.status == OperationStatus.INCOMPLETE;
                boolean referenceIncomplete =
                        clearResult.deleteLocalReference.status == OperationStatus.INCOMPLETE;
                if (remoteIncomplete && referenceIncomplete) {
                    message = "Remote artifact deletion and local reference deletion did not complete";
                } else if (remoteIncomplete) {
                    message = "Remote artifact deletion did not complete";
                } else if (referenceIncomplete) {
                    message = "Local reference deletion did not complete";
                }
            }
            return getErrorMessage(failure(), message);
        }

        /**
         * Empty when the result was built from a restoration throwable. Otherwise it reports
         * exactly three outcomes: restore, remote deletion and local reference deletion.
         */
        public List<ActionOutcome> actionOutcomes() {
            if (restorationResult == null || clearResult == null) {
                return List.of();
            }
            return List.of(
                    new ActionOutcome(ActionType.RESTORE_LOCAL_ARTIFACTS,
                            OperationStatus.from(restorationResult.status)),
                    new ActionOutcome(ActionType.DELETE_REMOTE_ARTIFACTS, clearResult.deleteRemote.status),
                    new ActionOutcome(ActionType.DELETE_LOCAL_REFERENCE, clearResult.deleteLocalReference.status));
        }

        /**
         * NOT_OFFLOADED and SKIPPED_DISABLED decide the status alone. RESTORED and ALREADY_LOCAL
         * take the clear result's status, so clearResult must be non-null for them. For example,
         * RESTORED with an INCOMPLETE remote deletion gives INCOMPLETE.
         */
        private static OperationStatus statusFrom(RestorationResult restorationResult, ClearResult clearResult) {
            final OperationStatus status;
            switch (restorationResult.status) {
                case NOT_OFFLOADED -> status = OperationStatus.NOT_REQUIRED;
                case SKIPPED_DISABLED -> status = OperationStatus.SKIPPED;
                default -> status = clearResult.status;
            }
            return status;
        }
    }

    /**
     * Outcome of one deletion. A throwable is held only for INCOMPLETE.
     */
    public static class DeleteResult {
        public final OperationStatus status;

        @JSON.FileTransient
        public final Throwable failure;

        private DeleteResult(final OperationStatus status, final Throwable failure) {
            this.status = status;
            this.failure = failure;
        }

        /**
         * Jackson rebuilds a deletion from its status alone and leaves the throwable null.
         */
        @JsonCreator
        private DeleteResult(@JsonProperty("status") final OperationStatus status) {
            this(status, null);
        }

        public static DeleteResult skipped() {
            return new DeleteResult(OperationStatus.SKIPPED, null);
        }

        static DeleteResult notRequired() {
            return new DeleteResult(OperationStatus.NOT_REQUIRED, null);
        }

        /**
         * The only factory that records a throwable, and it requires one.
         */
        public static DeleteResult incomplete(final Throwable failure) {
            return new DeleteResult(OperationStatus.INCOMPLETE, Objects.requireNonNull(failure));
        }

        public static DeleteResult completed() {
            return new DeleteResult(OperationStatus.COMPLETED, null);
        }
    }

    /**
     * Joins the remote-artifact deletion and the local-reference deletion for one model into a
     * single status.
     */
    public static class ClearResult {
        @JSON.FileTransient
        public final FullModelId fmi;
        public final OperationStatus status;
        public final DeleteResult deleteRemote;
        public final DeleteResult deleteLocalReference;
        @JSON.FileTransient
        public final Throwable failure;

        /**
         * fmi and both deletions must be non-null. status is computed from them rather than passed
         * in.
         */
        private ClearResult(final FullModelId fmi, final DeleteResult deleteRemote,
                final DeleteResult deleteLocalReference, final Throwable failure) {
            this.fmi = Objects.requireNonNull(fmi);
            this.deleteRemote = Objects.requireNonNull(deleteRemote);
            this.deleteLocalReference = Objects.requireNonNull(deleteLocalReference);
            this.failure = failure;
            this.status = statusFrom(deleteRemote, deleteLocalReference, failure);
        }

        /**
         * Unlike the constructor above, this one accepts a null fmi and keeps the stored status
         * without recomputing it.
         */
        @JsonCreator
        private ClearResult(@JsonProperty("fmi") final FullModelId fmi,
                @JsonProperty("status") final OperationStatus status,
                @JsonProperty("deleteRemote") final DeleteResult deleteRemote,
                @JsonProperty("deleteLocalReference") final DeleteResult deleteLocalReference) {
            this.fmi = fmi;
            this.status = status;
            this.deleteRemote = Objects.requireNonNull(deleteRemote);
            this.deleteLocalReference = Objects.requireNonNull(deleteLocalReference);
            this.failure = null;
        }

        public static ClearResult from(final FullModelId fmi, final DeleteResult deleteRemote,
                final DeleteResult deleteLocalReference) {
            return new ClearResult(fmi, deleteRemote, deleteLocalReference, null);
        }

        static ClearResult notRequired(final FullModelId fmi) {
            return new ClearResult(fmi, DeleteResult.notRequired(), DeleteResult.notRequired(), null);
        }

        public static ClearResult skipped(final FullModelId fmi) {
            return new ClearResult(fmi, DeleteResult.skipped(), DeleteResult.skipped(), null);
        }

        /**
         * Looks up failures in a fixed order: the clear-level throwable, then the remote
         * deletion's, then the local reference deletion's. It returns null when all three are
         * absent.
         */
        public Throwable failure() {
            return failure != null ? failure :
                    (deleteRemote.failure != null ? deleteRemote.failure : deleteLocalReference.failure);
        }

        /**
         * The first matching rule wins: INCOMPLETE, then COMPLETED, then NOT_REQUIRED, then
         * SKIPPED. For example, remote COMPLETED with reference SKIPPED gives COMPLETED, remote
         * NOT_REQUIRED with reference SKIPPED gives NOT_REQUIRED, and any non-null failure gives
         * INCOMPLETE.
         */
        private static OperationStatus statusFrom(DeleteResult deleteRemote, DeleteResult deleteRef,
                Throwable failure) {
            if (failure != null || deleteRemote.status == OperationStatus.INCOMPLETE
                    || deleteRef.status == OperationStatus.INCOMPLETE) {
                return OperationStatus.INCOMPLETE;
            }
            if (deleteRemote.status == OperationStatus.COMPLETED
                    || deleteRef.status == OperationStatus.COMPLETED) {
                return OperationStatus.COMPLETED;
            }
            if (deleteRemote.status == OperationStatus.NOT_REQUIRED
                    || deleteRef.status == OperationStatus.NOT_REQUIRED) {
                return OperationStatus.NOT_REQUIRED;
            }
            return OperationStatus.SKIPPED;
        }
    }

    /**
     * Read-only view of a model's offload state. Timestamps are shown as ISO-8601 strings, and the
     * reference details are left null or empty when there is no reference.
     */
    public static class OffloadState {
        public final boolean uploaded;
        public final boolean cleaned;
        public final boolean supported;
        public final String unsupportedReason;
        public final String recentUsageDate;
        public final String recentUsageProtectionEndDate;

        public final String uploadDate;
        public final String restoreDate;
        public final String remoteNamespace;
        public final List<String> cleanedFiles;
        public final Long cleanedFilesSizeBytes;

        OffloadState(boolean uploaded, boolean cleaned, String unsupportedFmiReason, Long recentUsageDate,
                Long recentUsageProtectionEndDate, OffloadLocalReference reference) {
            this.uploaded = uploaded;
            this.cleaned = cleaned;
            // A model counts as supported exactly when no unsupported reason is given.
            this.supported = unsupportedFmiReason == null;
            this.unsupportedReason = unsupportedFmiReason;
            this.recentUsageDate = formatDate(recentUsageDate);
            this.recentUsageProtectionEndDate = formatDate(recentUsageProtectionEndDate);
            // The upload date, restore date, namespace and deleted-file list are filled only when
            // a local reference exists.
            if (reference != null) {
                this.uploadDate = formatDate(reference.uploadDate);
                this.restoreDate = formatDate(reference.restoreDate);
                this.remoteNamespace = reference.remoteArtefacts.namespace;
                this.cleanedFiles = reference.deletedFiles.stream().map(f -> f.path).toList();
                // Sums the sizes of the deleted files; for example, sizes 100 and 250 give 350.
                // The field is a Long so that "no reference" shows as null instead of 0.
                this.cleanedFilesSizeBytes = reference.deletedFiles.stream().mapToLong(f -> f.size).sum();
            } else {
                this.uploadDate = null;
                this.restoreDate = null;
                this.remoteNamespace = null;
                this.cleanedFiles = Collections.emptyList();
                this.cleanedFilesSizeBytes = null;
            }
        }

        /**
         * Converts epoch milliseconds through Instant.toString; for example, 0 becomes
         * "1970-01-01T00:00:00Z". A null timestamp stays null.
         */
        private static String formatDate(Long timestamp) {
            return timestamp != null ? Instant.ofEpochMilli(timestamp).toString() : null;
        }
    }

    /**
     * Formats the full exception cause chain for status/result messages while keeping the throwable available to
     * callers through {@link OffloadResult#failure()}.
     */
    public static String getErrorMessage(final Throwable exception) {
        // Passes a null default, so a null exception yields the fixed fallback text.
        return getErrorMessage(exception, null);
    }

    /**
     * Formats the full exception cause chain for status/result messages while keeping the throwable available to
     * callers through {@link OffloadResult#failure()} or {@link RevertResult#failure()}.
     */
    public static String getErrorMessage(final Throwable exception, final String defaultMessage) {
        // A null exception returns the caller's default text, or the fixed text when that default
        // is also null.
        if (exception == null) {
            return defaultMessage != null ? defaultMessage : "No failure details were provided";
        }
        // String.valueOf turns a null top-level message into "null". The top-level exception's
        // class name is not included, unlike the class names of its causes.
        StringBuilder message = new StringBuilder(String.valueOf(exception.getMessage()));
        Throwable cause = exception.getCause();
        while (cause != null) {
            // Each cause adds its simple class name and, when present, its message. For example,
            // "upload failed, caused by: IOException: disk full".
            message.append(", caused by: ").append(cause.getClass().getSimpleName());
            if (cause.getMessage() != null) {
                message.append(": ").append(cause.getMessage());
            }
            cause = cause.getCause();
        }
        return message.toString();
    }
}
