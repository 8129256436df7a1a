/*
 * Decides which saved model versions may be offloaded under the current offload settings. It
 * offers two paths. inspectCronEligibility checks one requested version and returns a status with
 * reasons. findCandidates scans every eligible project and builds a report with counters, skips
 * and candidates. Both paths run inside a read transaction and derive a creation cutoff and a
 * minimum payload size from the settings. Both find the newest version of each saved model and
 * hand each version to the candidate evaluation service, which makes the per-version decision. The
 * scan passes true as the evaluation's last argument, while the single-version inspection passes
 * false.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.LongSupplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds model versions that are candidates for offload.
 * Candidate evaluation is shared with the cron eligibility inspection, while the
 * scanner builds an explicit candidate/skip report.
 */
@Service
public class OffloadCandidateFinder {

    /**
     * ONE_DAY_IN_MILLIS is 86,400,000 and ONE_MB_IN_BYTES is 1,048,576; both are long, so the
     * products in the settings conversions are computed in long arithmetic.
     */
    private static final long ONE_DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;
    private static final long ONE_MB_IN_BYTES = 1024L * 1024L;
    /**
     * Cap used by the public findCandidates; the scan returns as soon as the candidate list
     * reaches this size.
     */
    private static final int DEFAULT_MAX_CANDIDATE_SIZE = 10_000;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    @Autowired
    private RecipeModelUsageService recipeModelUsageService;

    @Autowired
    private OffloadService offloadService;

    @Autowired
    private OffloadCandidateEvaluationService candidateEvaluationService;

    /**
     * A version selected for offload, with the payload size estimated by the evaluation that
     * accepted it.
     */
    public static class OffloadCandidate {
        public final FullModelId fmi;
        public final long createdOn;
        public final long estimatedPayloadSizeBytes;

        public OffloadCandidate(ModelVersion modelVersion, long estimatedPayloadSizeBytes) {
            this.createdOn = modelVersion.createdOn;
            this.fmi = modelVersion.fullModelId;
            this.estimatedPayloadSizeBytes = estimatedPayloadSizeBytes;
        }
    }

    /**
     * Filled by findCandidatesInReadTransaction. Candidates appear in scan order: project order,
     * then saved model order, then version order.
     */
    public static class OffloadFindReport {
        public final ScanCounters scanCounters = new ScanCounters();
        public final SkipCounters skipCounters = new SkipCounters();
        public final List<OffloadCandidate> candidates = new ArrayList<>();
    }

    /**
     * Outcome of a single-version check: an overall status plus every reason the evaluation
     * reported.
     */
    public static class CronEligibility {
        public enum Status {
            ELIGIBLE,
            INELIGIBLE,
            UNKNOWN
        }

        public enum Reason {
            FEATURE_DISABLED,
            OFFLOAD_DISABLED,
            PROJECT_NOT_ELIGIBLE,
            MODEL_NOT_FOUND,
            VERSION_NOT_FOUND,
            MISSING_CREATION_DATE,
            UNSUPPORTED_MODEL,
            ACTIVE_VERSION,
            LAST_CREATED_VERSION,
            TOO_RECENT,
            CONFIGURED_IN_RECIPE,
            RECENT_USAGE,
            EXECUTING_IN_RECIPE,
            TOO_SMALL,
            ALREADY_OFFLOADED,
            /**
             * The only reason whose status is UNKNOWN; every other constant uses the no-argument
             * constructor and so maps to INELIGIBLE.
             */
            REMOTE_STATE_UNAVAILABLE(Status.UNKNOWN);

            private final Status status;

            Reason() {
                this(Status.INELIGIBLE);
            }

            Reason(Status status) {
                this.status = status;
            }

            public Status status() {
                return status;
            }
        }

        public final Status status;
        public final Reason reason;
        public final List<Reason> reasons;

        private CronEligibility(
            final Status status,
            final List<Reason> reasons
        ) {
            this.status = status;
            // reasons is an immutable copy; reason is its first element, or null when the list is
            // empty, as it is for eligible().
            this.reasons = List.copyOf(reasons);
            this.reason = this.reasons.isEmpty() ? null : this.reasons.get(0);
        }

        static CronEligibility eligible() {
            return new CronEligibility(
                Status.ELIGIBLE,
                List.of()
            );
        }

        static CronEligibility ineligible(final Reason reason) {
            return new CronEligibility(
                Status.INELIGIBLE,
                List.of(reason)
            );
        }
    }

    /**
     * Counters are incremented before any version is skipped, so they include skipped items. If
     * the scan stops at the cap, they cover only what was reached.
     */
    public static class ScanCounters {
        public int projects;
        public int models;
        public int modelVersion;
    }

    /**
     * alreadyUploadedVersions counts versions that were still added as candidates. The map counts
     * one reason per skipped version, plus one per version that lacks a creation date.
     */
    public static class SkipCounters {
        public int alreadyUploadedVersions;
        public final EnumMap<CronEligibility.Reason, Integer> ineligibilityReasonCounts = new EnumMap<>(CronEligibility.Reason.class);

        public void increment(final CronEligibility.Reason reason) {
            increment(reason, 1);
        }

        public void increment(final CronEligibility.Reason reason, final int count) {
            // merge inserts count for a new key or adds it to the existing total; for example, two
            // calls with 1 and 3 leave 4.
            ineligibilityReasonCounts.merge(reason, count, Integer::sum);
        }
    }

    /**
     * A supported version paired with its training end time, which stands in for its creation
     * time.
     */
    public static class ModelVersion {
        final FullModelId fullModelId;
        final long createdOn;

        public ModelVersion(FullModelId fullModelId, long createdOn) {
            this.fullModelId = fullModelId;
            this.createdOn = createdOn;
        }
    }

    /**
     * Source of "now" for the creation cutoff; the package-private constructor lets callers
     * replace it with a fixed clock.
     */
    private LongSupplier nowSupplier = () -> System.currentTimeMillis();

    public OffloadCandidateFinder() {
    }

    OffloadCandidateFinder(
        final TransactionService transactionService,
        final GeneralSettingsDAO generalSettingsDAO,
        final ProjectsDAO projectsDAO,
        final SavedModelsDAO savedModelsDAO,
        final PredictionSMMgmtService predictionSMMgmtService,
        final ClusteringSMMgmtService clusteringSMMgmtService,
        final RecipeModelUsageService recipeModelUsageService,
        final OffloadService offloadService,
        final OffloadCandidateEvaluationService candidateEvaluationService,
        final LongSupplier nowSupplier
    ) {
        this.transactionService = transactionService;
        this.generalSettingsDAO = generalSettingsDAO;
        this.projectsDAO = projectsDAO;
        this.savedModelsDAO = savedModelsDAO;
        this.predictionSMMgmtService = predictionSMMgmtService;
        this.clusteringSMMgmtService = clusteringSMMgmtService;
        this.recipeModelUsageService = recipeModelUsageService;
        this.offloadService = offloadService;
        this.candidateEvaluationService = candidateEvaluationService;
        this.nowSupplier = nowSupplier;
    }

    /**
     * Gates are checked in order, and the first one that fails is returned as the single reason.
     * The feature flag is checked before any transaction is opened. requestedFmi must be non-null
     * because its project key is read directly.
     */
    public CronEligibility inspectCronEligibility(final FullModelId requestedFmi) throws IOException {
        if (!FeatureFlags.isEnabled("modelOffload")) {
            return CronEligibility.ineligible(CronEligibility.Reason.FEATURE_DISABLED);
        }
        try (Transaction ignored = this.transactionService.retrieveOrBeginRead()) {
            final var generalSettings = this.generalSettingsDAO.getUnsafe();
            // Missing general settings or offload settings are treated the same as offload being
            // switched off.
            if (generalSettings == null || generalSettings.offloadSettings == null || !this.offloadService.isOffloadModeActivated(generalSettings.offloadSettings)) {
                return CronEligibility.ineligible(CronEligibility.Reason.OFFLOAD_DISABLED);
            }

            final var offloadSettings = generalSettings.offloadSettings;
            final List<String> projectKeys = listEligibleProjectKeys(offloadSettings);
            // The project must be among the valid keys that remain after the allowlist filter.
            if (!projectKeys.contains(requestedFmi.getProjectKey())) {
                return CronEligibility.ineligible(CronEligibility.Reason.PROJECT_NOT_ELIGIBLE);
            }

            final SavedModel savedModel = this.savedModelsDAO.getOrNullUnsafe(requestedFmi.getProjectKey(), requestedFmi.getSavedModelID());
            if (savedModel == null) {
                return CronEligibility.ineligible(CronEligibility.Reason.MODEL_NOT_FOUND);
            }

            // Saved models with no task, or a task type other than prediction or clustering, yield
            // no versions, so they end in VERSION_NOT_FOUND.
            final List<FullModelId> usableVersions = listSupportedVersions(savedModel);
            final FullModelId requestedVersion = usableVersions.stream()
                .filter(fmi -> StringUtils.equals(fmi.getSavedModelVersionID(), requestedFmi.getSavedModelVersionID()))
                .findFirst()
                .orElse(null);
            if (requestedVersion == null) {
                return CronEligibility.ineligible(CronEligibility.Reason.VERSION_NOT_FOUND);
            }
            // This check guarantees that the requested version survives findModelVersions, so the
            // orElseThrow below cannot fail.
            if (getCreationTime(requestedVersion).isEmpty()) {
                return CronEligibility.ineligible(CronEligibility.Reason.MISSING_CREATION_DATE);
            }

            final List<ModelVersion> modelVersions = findModelVersions(savedModel, usableVersions);
            final ModelVersion requestedModelVersion = modelVersions.stream()
                .filter(modelVersion -> StringUtils.equals(modelVersion.fullModelId.getSavedModelVersionID(), requestedFmi.getSavedModelVersionID()))
                .findFirst()
                .orElseThrow();
            // The newest version is chosen among all of the model's versions that have a creation
            // time, not only the requested one.
            final ModelVersion lastCreatedVersion = findLastCreatedVersion(modelVersions);
            final long minCreationTime = getMinCreationTime(offloadSettings);
            final long minPayloadSizeBytes = getMinPayloadSizeBytes(offloadSettings);
            // Configured recipe usage is gathered across every eligible project, matching what the
            // full scan uses.
            final var configuredUsage = this.recipeModelUsageService.getConfiguredUsage(projectKeys);

            final var candidateEvaluation = this.candidateEvaluationService.evaluate(
                savedModel,
                requestedModelVersion,
                lastCreatedVersion,
                configuredUsage,
                minCreationTime,
                minPayloadSizeBytes,
                false
            );
            return toCronEligibility(candidateEvaluation);
        }
    }

    /**
     * Public entry point that uses DEFAULT_MAX_CANDIDATE_SIZE (10,000) as the cap.
     */
    public OffloadFindReport findCandidates(GeneralSettingsDAO.OffloadSettings offloadSettings) throws IOException {
        return findCandidates(offloadSettings, DEFAULT_MAX_CANDIDATE_SIZE);
    }

    OffloadFindReport findCandidates(GeneralSettingsDAO.OffloadSettings offloadSettings, int maxCandidateSize) throws IOException {
        // The cap is validated before the transaction is opened. Zero or a negative value fails
        // immediately.
        if (maxCandidateSize <= 0) {
            throw new IllegalArgumentException("maxCandidateSize must be positive");
        }
        // One read transaction spans the whole scan, and try-with-resources closes it on both
        // return and exception.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return findCandidatesInReadTransaction(offloadSettings, maxCandidateSize);
        }
    }

    private OffloadFindReport findCandidatesInReadTransaction(GeneralSettingsDAO.OffloadSettings offloadSettings, int maxCandidateSize) throws IOException {
        OffloadFindReport report = new OffloadFindReport();
        // The cutoff and size threshold are computed once, so every version in the scan is
        // compared against the same instant.
        long minCreationTime = getMinCreationTime(offloadSettings);
        final long minPayloadSizeBytes = getMinPayloadSizeBytes(offloadSettings);

        List<String> projectKeys = listEligibleProjectKeys(offloadSettings);
        report.scanCounters.projects = projectKeys.size();
        // Usage is fetched once for all projects rather than once per project.
        final var configuredUsage = this.recipeModelUsageService.getConfiguredUsage(projectKeys);

        for (String projectKey : projectKeys) {
            List<SavedModel> savedModels = savedModelsDAO.listUnsafe(projectKey);
            report.scanCounters.models += savedModels.size();
            for (SavedModel savedModel : savedModels) {
                List<FullModelId> supportedVersions = listSupportedVersions(savedModel);
                report.scanCounters.modelVersion += supportedVersions.size();
                List<ModelVersion> usableVersions = findModelVersions(savedModel, supportedVersions);
                // Versions without a training end time are counted here. For example, 5 supported
                // versions with 3 that have times add 2 to MISSING_CREATION_DATE.
                final int missingCreatedOnVersionsCount = supportedVersions.size() - usableVersions.size();
                if (missingCreatedOnVersionsCount > 0) {
                    report.skipCounters.increment(CronEligibility.Reason.MISSING_CREATION_DATE, missingCreatedOnVersionsCount);
                }
                final ModelVersion lastCreatedVersion = findLastCreatedVersion(usableVersions);
                // A null result means no version of this model has a creation time, so there is
                // nothing to evaluate.
                if (lastCreatedVersion == null) {
                    continue;
                }
                for (ModelVersion modelVersion : usableVersions) {
                    final var candidateEvaluation = this.candidateEvaluationService.evaluate(
                        savedModel,
                        modelVersion,
                        lastCreatedVersion,
                        configuredUsage,
                        minCreationTime,
                        minPayloadSizeBytes,
                        true
                    );
                    // An ineligible version is counted under its first reason only and is never
                    // added as a candidate.
                    if (!candidateEvaluation.isEligible()) {
                        recordSkip(report, modelVersion, candidateEvaluation);
                        continue;
                    }
                    // An already-uploaded eligible version is both counted here and still added to
                    // the candidates below.
                    if (candidateEvaluation.isAlreadyUploaded()) {
                        report.skipCounters.alreadyUploadedVersions++;
                    }
                    report.candidates.add(new OffloadCandidate(modelVersion, candidateEvaluation.getEstimatedPayloadSizeBytes()));
                    // Returns mid-scan, leaving later versions, models and projects unvisited.
                    // With a cap of 1, the first eligible version ends the scan.
                    if (report.candidates.size() >= maxCandidateSize) {
                        return report;
                    }
                }
            }
        }
        return report;
    }

    /**
     * Records nothing when the reason list is empty. Otherwise it counts and logs only the first
     * reason.
     */
    private void recordSkip(
        final OffloadFindReport report,
        final ModelVersion modelVersion,
        final OffloadCandidateEvaluationService.CandidateEvaluation candidateEvaluation
    ) {
        if (candidateEvaluation.ineligibilityReasons.isEmpty()) {
            return;
        }
        final var reason = candidateEvaluation.ineligibilityReasons.get(0);
        report.skipCounters.increment(reason);
        // REMOTE_STATE_UNAVAILABLE is logged at error with the evaluation's remote exception
        // attached. All other reasons are logged at debug.
        if (reason.status == CronEligibility.Status.UNKNOWN) {
            if (reason == CronEligibility.Reason.REMOTE_STATE_UNAVAILABLE) {
                logger.error(String.format("Skipping model version %s because %s", modelVersion.fullModelId, reason), candidateEvaluation.getRemoteStateException());
            } else {
                logger.debug(String.format("Skipping model version %s because %s", modelVersion.fullModelId, reason));
            }
        } else {
            logger.debug(String.format("Skipping model version %s because %s", modelVersion.fullModelId, reason));
        }
    }

    /**
     * Picks the highest createdOn and breaks ties by comparing version IDs as strings. For
     * example, two versions both at 1000 with IDs "a" and "b" give "b". An empty list gives null.
     */
    private ModelVersion findLastCreatedVersion(final List<ModelVersion> modelVersions) {
        return modelVersions.stream()
            .max(Comparator
                .comparingLong((ModelVersion data) -> data.createdOn)
                .thenComparing(data -> data.fullModelId.getSavedModelVersionID()))
            .orElse(null);
    }

    /**
     * A null or empty allowlist keeps all valid projects. Otherwise only allowlisted keys remain,
     * in the order projectsDAO returned them.
     */
    private List<String> listEligibleProjectKeys(final GeneralSettingsDAO.OffloadSettings offloadSettings) throws IOException {
        List<String> projectKeys = this.projectsDAO.listValidProjectKeys();
        if (offloadSettings.projectKeysAllowlist != null && !offloadSettings.projectKeysAllowlist.isEmpty()) {
            projectKeys = projectKeys.stream().filter(offloadSettings.projectKeysAllowlist::contains).toList();
        }
        return projectKeys;
    }

    /**
     * Only prediction and clustering models have versions listed. A null task or any other task
     * type gives an empty list.
     */
    private List<FullModelId> listSupportedVersions(final SavedModel savedModel) {
        if (savedModel.miniTask == null) {
            return List.of();
        }
        if (savedModel.miniTask.taskType == MLTask.MLTaskType.PREDICTION) {
            return this.predictionSMMgmtService.listUsableVersions(savedModel);
        }
        if (savedModel.miniTask.taskType == MLTask.MLTaskType.CLUSTERING) {
            return this.clusteringSMMgmtService.listUsableVersions(savedModel);
        }
        return List.of();
    }

    /**
     * Keeps the versions that have a training end time, in input order, and logs each dropped
     * version at info.
     */
    private List<ModelVersion> findModelVersions(SavedModel savedModel, List<FullModelId> usableVersions) {
        List<ModelVersion> modelVersions = new ArrayList<>(usableVersions.size());
        for (FullModelId fullModelId : usableVersions) {
            OptionalLong createdOn = getCreationTime(fullModelId);
            if (createdOn.isEmpty()) {
                logger.info(String.format(
                    "Skipping usable version %s of saved model %s.%s because no train end time is available",
                    fullModelId.getSavedModelVersionID(),
                    savedModel.projectKey,
                    savedModel.id
                ));
                continue;
            }
            modelVersions.add(new ModelVersion(fullModelId, createdOn.getAsLong()));
        }
        return modelVersions;
    }

    /**
     * UNKNOWN applies only when every reason has UNKNOWN status. [REMOTE_STATE_UNAVAILABLE] gives
     * UNKNOWN, while [TOO_SMALL, REMOTE_STATE_UNAVAILABLE] gives INELIGIBLE. An ineligible
     * evaluation with no reasons also gives UNKNOWN, since allMatch on an empty stream is true,
     * and its reason is null.
     */
    CronEligibility toCronEligibility(final OffloadCandidateEvaluationService.CandidateEvaluation candidateEvaluation) {
        if (candidateEvaluation.isEligible()) {
            return CronEligibility.eligible();
        }
        final boolean allUnknownReasons = candidateEvaluation.ineligibilityReasons.stream()
            .allMatch(reason -> reason.status() == CronEligibility.Status.UNKNOWN);
        final CronEligibility.Status eligibilityStatus = allUnknownReasons
            ? CronEligibility.Status.UNKNOWN
            : CronEligibility.Status.INELIGIBLE;
        return new CronEligibility(
            eligibilityStatus,
            candidateEvaluation.ineligibilityReasons
        );
    }

    private long getMinCreationTime(final GeneralSettingsDAO.OffloadSettings offloadSettings) {
        // Versions created after this instant are younger than the configured age. For example,
        // with minCreationAgeDays = 30, the cutoff is now minus 2,592,000,000 ms.
        return this.nowSupplier.getAsLong() - (offloadSettings.minCreationAgeDays * ONE_DAY_IN_MILLIS);
    }

    private long getMinPayloadSizeBytes(final GeneralSettingsDAO.OffloadSettings offloadSettings) {
        // For example, minModelSizeMB = 50 gives 52,428,800 bytes.
        return offloadSettings.minModelSizeMB * ONE_MB_IN_BYTES;
    }

    private OptionalLong getCreationTime(FullModelId fullModelId) {
        // Creation time is the training end time. A version without training info gives an empty
        // value.
        return fullModelId.getTrainModelInfo()
            .map(trainInfo -> OptionalLong.of(trainInfo.endTime))
            .orElseGet(OptionalLong::empty);
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");
}
