/*
 * Decides whether one model version may be offloaded by running a fixed, ordered list of
 * ineligibility rules against a per-candidate context and collecting the reasons that match.
 * evaluate builds a CandidateEvaluationContext from the injected services and the caller's
 * thresholds, walks INELIGIBILITY_REASONS in list order, and wraps the collected reasons together
 * with the context in a CandidateEvaluation. The context caches the payload size estimate and the
 * remote upload/clean state, so rules that share them, and later calls on the result, compute each
 * at most once per candidate. When stopAtFirstIneligibility is set, only the first matching reason
 * is kept and the later rules are never run.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.offload.OffloadCandidateFinder.CronEligibility.Reason;
import com.daltetra.dip.offload.OffloadCandidateFinder.ModelVersion;
import com.daltetra.dip.offload.RecipeModelUsageService.RecipeConfiguredUsage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Evaluates model eligibility rules for offload candidate search.
 */
@Service
public class OffloadCandidateEvaluationService {
    private final OffloadService offloadService;
    private final RecipeModelUsageService recipeModelUsageService;

    @Autowired
    public OffloadCandidateEvaluationService(OffloadService offloadService,
                                             RecipeModelUsageService recipeModelUsageService) {
        this.offloadService = offloadService;
        this.recipeModelUsageService = recipeModelUsageService;
    }

    /**
     * Returns every matching reason, in rule order, or only the first one when
     * stopAtFirstIneligibility is true. For example, a version that is both the active version and
     * too recent yields [ACTIVE_VERSION, TOO_RECENT], or just [ACTIVE_VERSION] when stopping
     * early. An IOException from the running-recipe lookup propagates to the caller.
     */
    CandidateEvaluation evaluate(SavedModel savedModel,
                                 ModelVersion modelVersion,
                                 ModelVersion lastCreatedVersion,
                                 RecipeConfiguredUsage configuredUsage,
                                 long minCreationTime,
                                 long minPayloadSizeBytes,
                                 boolean stopAtFirstIneligibility) throws IOException {
        CandidateEvaluationContext context = new CandidateEvaluationContext(
                offloadService,
                recipeModelUsageService,
                savedModel,
                modelVersion,
                lastCreatedVersion,
                configuredUsage,
                minCreationTime,
                minPayloadSizeBytes
        );

        List<Reason> ineligibilityReasons = new ArrayList<>();
        // The list order decides which reason is reported first and, when stopping early, which
        // checks are skipped.
        for (IneligibilityRule ineligibilityReason: INELIGIBILITY_REASONS) {
            if (!ineligibilityReason.applies(context)) {
                continue;
            }
            ineligibilityReasons.add(ineligibilityReason.reason);
            if (stopAtFirstIneligibility) {
                break;
            }
        }
        return new CandidateEvaluation(ineligibilityReasons, context);
    }

    /**
     * Evaluation result for one candidate model version.
     */
    public static final class CandidateEvaluation {
        final List<Reason> ineligibilityReasons;
        private final CandidateEvaluationContext context;

        private CandidateEvaluation(List<Reason> ineligibilityReasons, CandidateEvaluationContext context) {
            // The result holds an unmodifiable copy, so later changes to the working list cannot
            // reach it.
            this.ineligibilityReasons = List.copyOf(ineligibilityReasons);
            this.context = context;
        }

        boolean isEligible() {
            return ineligibilityReasons.isEmpty();
        }

        /**
         * If the rule loop stopped before the remote checks, this call triggers the remote state
         * load. It returns false when that load failed.
         */
        boolean isAlreadyUploaded() {
            return context.isAlreadyUploaded();
        }

        /**
         * Reuses the cached estimate when the TOO_SMALL rule ran; otherwise this call scans the
         * model folders.
         */
        public long getEstimatedPayloadSizeBytes() {
            return context.estimatedPayloadSizeBytes();
        }

        /**
         * Null when the remote state load succeeded, and also when it has not been attempted yet.
         * Call isAlreadyUploaded first if the remote state must be known.
         */
        public OffloadException getRemoteStateException() {
            return context.remoteStateException();
        }
    }

    /**
     * One candidate's evaluation pass.
     * Derived data used by several rules is loaded/computed lazily here.
     */
    static final class CandidateEvaluationContext {
        private final SavedModel savedModel;
        private final ModelVersion modelVersion;
        private final ModelVersion lastCreatedVersion;
        private final RecipeConfiguredUsage configuredUsage;
        private final long minCreationTime;
        private final long minPayloadSizeBytes;
        /**
         * Null means the folders have not been scanned yet; estimatedPayloadSizeBytes() fills it
         * on first use.
         */
        private Long estimatedPayloadSizeBytes;
        /**
         * Set to true even after a failed load, so a failing remote call is not retried within
         * this evaluation.
         */
        private boolean remoteStateLoaded;
        private boolean alreadyUploaded;
        /**
         * Can only be true when alreadyUploaded is true, because isCleaned is queried only for
         * uploaded versions.
         */
        private boolean alreadyCleaned;
        private OffloadException remoteStateException;
        private final OffloadService offloadService;
        private final RecipeModelUsageService recipeModelUsageService;

        private CandidateEvaluationContext(OffloadService offloadService,
                                           RecipeModelUsageService recipeModelUsageService,
                                           SavedModel savedModel,
                                           ModelVersion modelVersion,
                                           ModelVersion lastCreatedVersion,
                                           RecipeConfiguredUsage configuredUsage,
                                           long minCreationTime,
                                           long minPayloadSizeBytes) {
            this.offloadService = offloadService;
            this.recipeModelUsageService = recipeModelUsageService;
            this.savedModel = savedModel;
            this.modelVersion = modelVersion;
            this.lastCreatedVersion = lastCreatedVersion;
            this.configuredUsage = configuredUsage;
            this.minCreationTime = minCreationTime;
            this.minPayloadSizeBytes = minPayloadSizeBytes;
        }

        boolean isModelUnsupported() {
            return !offloadService.isFmiSupported(modelVersion.fullModelId);
        }

        boolean isActiveVersion() {
            return StringUtils.equals(savedModel.activeVersion, modelVersion.fullModelId.getSavedModelVersionID());
        }

        /**
         * Compares version IDs, so lastCreatedVersion must be non-null for every candidate.
         */
        boolean isLastCreatedVersion() {
            return StringUtils.equals(lastCreatedVersion.fullModelId.getSavedModelVersionID(), modelVersion.fullModelId.getSavedModelVersionID());
        }

        boolean isTooRecent() {
            // The comparison is strict: with minCreationTime 1000, a version created at 1000
            // passes and one created at 1001 is too recent.
            return modelVersion.createdOn > minCreationTime;
        }

        boolean isConfiguredInRecipe() {
            return configuredUsage.isUsed(modelVersion.fullModelId);
        }

        boolean hasRecentUsage() {
            return offloadService.hasRecentUsage(modelVersion.fullModelId);
        }

        boolean isExecutingInRecipe() throws IOException {
            // Running usage is fetched on each call rather than cached in the context.
            return recipeModelUsageService.getRunningUsage().isInUse(modelVersion.fullModelId);
        }

        boolean isTooSmall() {
            // The comparison is strict: with a 100-byte minimum, an estimate of exactly 100 bytes
            // is not too small.
            return estimatedPayloadSizeBytes() < minPayloadSizeBytes;
        }

        boolean isAlreadyOffloaded() {
            loadOffloadRemoteState();
            // A failed remote load counts as not offloaded, which leaves the failure to be
            // reported by the REMOTE_STATE_UNAVAILABLE rule.
            return remoteStateException == null && alreadyUploaded && alreadyCleaned;
        }

        boolean isRemoteStateUnavailable() {
            loadOffloadRemoteState();
            return remoteStateException != null;
        }

        boolean isAlreadyUploaded() {
            loadOffloadRemoteState();
            return remoteStateException == null && alreadyUploaded;
        }

        OffloadException remoteStateException() {
            return remoteStateException;
        }

        long estimatedPayloadSizeBytes() {
            if (estimatedPayloadSizeBytes == null) {
                estimatedPayloadSizeBytes = estimatePayloadSizeBytes(modelVersion.fullModelId);
            }
            return estimatedPayloadSizeBytes;
        }

        private void loadOffloadRemoteState() {
            if (remoteStateLoaded) {
                return;
            }
            try {
                alreadyUploaded = offloadService.isUploaded(modelVersion.fullModelId);
                // Short-circuits, so isCleaned is only asked once the version is known to be
                // uploaded.
                alreadyCleaned = alreadyUploaded && offloadService.isCleaned(modelVersion.fullModelId);
            } catch (OffloadException e) {
                // If isUploaded succeeded and isCleaned then threw, alreadyUploaded stays true,
                // but every accessor checks the exception first and reports the state as
                // unavailable.
                remoteStateException = e;
            }
            remoteStateLoaded = true;
        }

        /**
         * Sums the main model folder and, for a partitioned base model, each partition folder. If
         * the partition folders cannot be listed, the warning is logged and only the main folder's
         * size is returned, so the estimate can come out low.
         */
        static long estimatePayloadSizeBytes(FullModelId fullModelId) {
            long size = sizeOfDirectory(fullModelId.getModelFolder());
            if (fullModelId.isPartitionedBaseModel()) {
                try {
                    for (File partitionFolder: fullModelId.getPartitionModelFolders().values()) {
                        size += sizeOfDirectory(partitionFolder);
                    }
                } catch (IOException e) {
                    logger.warn("Could not get size of partitioned model folder", e);
                }
            }
            return size;
        }

        private static long sizeOfDirectory(File directory) {
            // A null or missing folder counts as 0 bytes, so a version with no folder on disk is
            // TOO_SMALL for any positive minimum.
            if (directory != null && directory.isDirectory()) {
                return FileUtils.sizeOfDirectory(directory);
            }
            return 0;
        }
    }

    /**
     * Pairs an ineligibility reason with the check that detects it.
     */
    private static final class IneligibilityRule {
        private final Reason reason;
        private final IneligibilityCheck check;

        private IneligibilityRule(Reason reason, IneligibilityCheck check) {
            this.reason = reason;
            this.check = check;
        }

        /**
         * Delegates to the stored check; each rule reads and fills the same context, so cached
         * size and remote state are shared between rules.
         */
        private boolean applies(CandidateEvaluationContext context) throws IOException {
            return check.applies(context);
        }
    }

    @FunctionalInterface
    private interface IneligibilityCheck {
        boolean applies(CandidateEvaluationContext context) throws IOException;
    }

    /**
     * In-memory checks come first, then the recipe and usage lookups, the folder scan and the
     * remote calls. With stopAtFirstIneligibility, the scan and the remote calls run only when
     * every earlier rule passed. ALREADY_OFFLOADED and REMOTE_STATE_UNAVAILABLE share one remote
     * load and cannot both match.
     */
    private static final List<IneligibilityRule> INELIGIBILITY_REASONS = List.of(
            new IneligibilityRule(Reason.UNSUPPORTED_MODEL, CandidateEvaluationContext::isModelUnsupported),
            new IneligibilityRule(Reason.ACTIVE_VERSION, CandidateEvaluationContext::isActiveVersion),
            new IneligibilityRule(Reason.LAST_CREATED_VERSION, CandidateEvaluationContext::isLastCreatedVersion),
            new IneligibilityRule(Reason.TOO_RECENT, CandidateEvaluationContext::isTooRecent),
            new IneligibilityRule(Reason.CONFIGURED_IN_RECIPE, CandidateEvaluationContext::isConfiguredInRecipe),
            new IneligibilityRule(Reason.RECENT_USAGE, CandidateEvaluationContext::hasRecentUsage),
            new IneligibilityRule(Reason.EXECUTING_IN_RECIPE, CandidateEvaluationContext::isExecutingInRecipe),
            new IneligibilityRule(Reason.TOO_SMALL, CandidateEvaluationContext::isTooSmall),
            new IneligibilityRule(Reason.ALREADY_OFFLOADED, CandidateEvaluationContext::isAlreadyOffloaded),
            new IneligibilityRule(Reason.REMOTE_STATE_UNAVAILABLE, CandidateEvaluationContext::isRemoteStateUnavailable)
    );

    /**
     * Used only by the static size estimate, which logs partition-listing failures instead of
     * failing the evaluation.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");
}
