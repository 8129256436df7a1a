/*
 * Runs data drift computations between a reference and a current model-like item as background
 * futures, and helps callers pick a reference. The caller's thread first checks compatibility and
 * data presence. A work thread then reads the thresholds and looks in the result cache. On a miss
 * it takes a drift runner from the kernel cache, computes the result and stores it. Other methods
 * find a default reference, list compatible references up to a cap, clear both caches, and
 * schedule their periodic cleanup after startup.
 */
package com.daltetra.dip.mec.drift;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsService;
import com.daltetra.dip.mec.ModelEvaluationCodes;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.mec.engine.DriftKernelCachingService;
import com.daltetra.dip.mec.engine.DriftRunner;
import com.daltetra.dip.mec.engine.ModelComparisonCodes;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DriftService {
    @Autowired
    private FutureService futureService;

    @Autowired
    private ModelComparisonsService modelComparisonsService;

    @Autowired
    private ModelEvaluationStoresCRUDService mesService;

    @Autowired
    private DriftResultCachingService resultCachingService;

    @Autowired
    private DriftKernelCachingService kernelCachingService;

    @Autowired
    private TransactionService transactionService;

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.mec.drift");

    /**
     * Returns a future handle at once; the drift itself is computed later by the work thread.
     */
    public FutureResponse<DriftResult> startDriftComputation(DSSAuthCtx owner, String projectKey,
                                      ModelLikeId referenceModelLikeId, ModelLikeId currentModelLikeId,
                                      DriftParams params) throws Exception {
        // Check compatibility, and input data presence first to fail fast.
        if (!checkDriftCompatibility(referenceModelLikeId, currentModelLikeId)) {
            // checkDriftCompatibility also returns false when looking up either item throws, so an
            // unresolvable id lands here too.
            throw new CodedException(ModelEvaluationCodes.ERR_DRIFT_UNSUPPORTED_INCOMPATIBILITY,
                    referenceModelLikeId + " is not compatible with " + currentModelLikeId);
        }
        // Check input samples availability ahead of time
        if (!currentModelLikeId.hasDataToStreamCSV()) {
            // Checked before the thread starts, so a missing sample fails the request at once
            // instead of inside the job. Current is checked before reference, so when both lack
            // data the error names the current one.
            throw new CodedException(ModelEvaluationCodes.ERR_DRIFT_NO_DATA_SAMPLE,
                                     currentModelLikeId + " has no data sample");
        }
        if (!referenceModelLikeId.hasDataToStreamCSV()) {
            throw new CodedException(ModelEvaluationCodes.ERR_DRIFT_NO_DATA_SAMPLE,
                                     referenceModelLikeId + " has no data sample");
        }
        // The anonymous thread keeps its result in a field that execute fills and getResult reads
        // back.
        BaseProgressingWorkThread<DriftResult> workThread = new BaseProgressingWorkThread<DriftResult>(owner) {
            DriftResult result;

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("data_drift_compute", "Compute data drift");
                // The target label is built from DriftParams.toString.
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, params.toString(), "Data drift with " + params, null));
                return payload;
            }

            @Override
            public double getDangerosity() {
                return 0;
            }

            @Override
            public DriftResult getResult() {
                return result;
            }

            public void execute() throws Exception {
                // The progress state is closed by try-with-resources even when the computation
                // throws. It is stored in the inherited percentageProgressState field while the
                // work runs.
                try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Drift computation", 100, FutureProgressState.StateUnit.NONE)) {
                    percentageProgressState = state;

                    // owner and jobId come from the work thread itself; the other arguments are
                    // captured from startDriftComputation.
                    result = DriftService.this.computeDrift_NT(this.owner, projectKey, params, referenceModelLikeId, currentModelLikeId, jobId);
                }
            }
        };

        return futureService.runFuture(workThread, 0, new TypeToken<FutureResponse<DriftResult>>() {
        });
    }

    /**
     * Non-transactional part of the drift computation
     */
    private DriftResult computeDrift_NT(DSSAuthCtx owner, String projectKey,
                                        DriftParams params,
                                        ModelLikeId referenceModelLikeId, ModelLikeId currentModelLikeId,
                                        String jobId) throws Exception {
        logger.info("Compute the data drift of " + currentModelLikeId + " with " + referenceModelLikeId + " with " + params);

        // Thresholds are read before the cache lookup because they are part of the key. Changing a
        // model's active classifier threshold gives a new key and so a fresh computation.
        double referenceThreshold = getThreshold(referenceModelLikeId);
        double currentThreshold = getThreshold(currentModelLikeId);

        // First check if these results are in cache
        DriftResult cachedResults = resultCachingService.get(params, referenceModelLikeId.toString(), currentModelLikeId.toString(),
                referenceThreshold, currentThreshold);
        // A hit returns the stored object itself, not a copy.
        if (cachedResults != null) {
            logger.info("Using cached results for data drift computation");
            return cachedResults;
        }

        // The runner is closed by try-with-resources after compute, also when compute throws. put
        // runs only after compute succeeds, so nothing is cached on failure.
        try (DriftRunner driftRunner = kernelCachingService.getCachedDriftRunner(owner, projectKey)) {
            // Prediction drift is optional: incompatibility, or an error while checking, only
            // turns it off rather than failing the run.
            boolean computePredictionDrift = checkPredictionDriftCompatibility(referenceModelLikeId, currentModelLikeId);

            DriftResult results = driftRunner.compute(params, referenceModelLikeId, currentModelLikeId, jobId,
                                                      computePredictionDrift, referenceThreshold, currentThreshold);
            resultCachingService.put(params, referenceModelLikeId.toString(), currentModelLikeId.toString(),
                    referenceThreshold, currentThreshold, results);
            return results;
        }
    }

    /**
     * Returns 0 when there is no threshold to read: a DOCTOR_MODEL id without user meta, a
     * non-tabular evaluation, or any other type. Example: a MODEL_EVALUATION whose tabular
     * evaluation has activeClassifierThreshold 0.4 yields 0.4.
     */
    private double getThreshold(ModelLikeId mli) throws IOException {
        double threshold = 0d;
        switch (mli.getModelLikeType()) {
            case DOCTOR_MODEL:
                // The casts rely on each model-like type being backed by its matching id class.
                FullModelId fmi = (FullModelId)mli;
                ModelUserMeta mum = fmi.getUserMetaOpt().orElse(null);
                if (mum != null) {
                    threshold = mum.activeClassifierThreshold;
                }
                break;
            case MODEL_EVALUATION:
                FullModelEvaluationId fme = (FullModelEvaluationId)mli;
                AbstractModelEvaluation me = fme.getModelEvaluation();
                if (me.isTabular()) {
                    TabularModelEvaluation tabularModelEvaluation = (TabularModelEvaluation)me;
                    threshold = tabularModelEvaluation.activeClassifierThreshold;
                }
                break;
            default:
                break;
        }

        return threshold;
    }

    /**
     * Any exception while resolving either item is logged as an error and treated as incompatible.
     */
    public boolean checkDriftCompatibility(ModelLikeId referenceId, ModelLikeId currentId) {
        try {
            ModelComparisonsService.ComparableModelItem reference = modelComparisonsService.comparableItemFromId(referenceId);
            ModelComparisonsService.ComparableModelItem current = modelComparisonsService.comparableItemFromId(currentId);
            return reference.canBeUsedToComputeDataDriftAgainst(current);
        } catch (Exception e) {
            logger.error("Could not compute drift compatibility between " + referenceId + " and " + currentId, e);
            return false;
        }
    }

    /**
     * Same lookup as checkDriftCompatibility, but it asks about prediction drift and logs failures
     * at warn level. A false result only skips prediction drift in computeDrift_NT.
     */
    public boolean checkPredictionDriftCompatibility(ModelLikeId referenceId, ModelLikeId currentId) {
        try {
            ModelComparisonsService.ComparableModelItem reference = modelComparisonsService.comparableItemFromId(referenceId);
            ModelComparisonsService.ComparableModelItem current = modelComparisonsService.comparableItemFromId(currentId);
            return reference.canBeUsedToComputePredictionDriftAgainst(current);
        } catch (Exception e) {
            logger.warn("Could not compute prediction drift compatibility between " + referenceId + " and " + currentId, e);
            return false;
        }
    }

    /**
     * Get the reference for drift computations of `currentId`, if this reference has not been explicitly set
     */
    public ModelLikeId getReferenceForDrift(ModelLikeId currentId) throws IOException {
        // Only model evaluations get a default. Every other type yields null, and so do evaluation
        // kinds other than SAVED_MODEL and EXTERNAL. A null modelType throws NullPointerException
        // from requireNonNull.
        if (currentId.getModelLikeType() == ModelLikeId.ModelLikeType.MODEL_EVALUATION) {
            FullModelEvaluationId currentMeId = (FullModelEvaluationId)currentId;
            TabularModelEvaluation modelEvaluation = currentMeId.getTabularModelEvaluation();
            switch (Objects.requireNonNull(modelEvaluation.modelType)) {
                case SAVED_MODEL:
                    // Special case for ModelEvaluationStore wrapping a saved model: use the backing
                    // model as the default.
                    return modelEvaluation.getBackingFullModelId();
                case EXTERNAL:
                    // By default, use the first evaluation as a reference
                    TaggableObjectsService.TaggableObjectRef mesRef = currentMeId.getUnderlyingStore();
                    ModelEvaluationStore mes = null;
                    // The store is read inside a read transaction, retrieved or begun here and
                    // closed at the end of the block, before evaluations are listed.
                    try (Transaction t = transactionService.retrieveOrBeginRead()) {
                        mes = mesService.getMandatory(mesRef.projectKey, mesRef.id);
                    }
                    // The evaluation with the earliest created time wins, and an empty store gives
                    // null. Long.signum keeps the comparator's sign right even when the long
                    // difference is outside int range. Example: evaluations created at 100 and 50
                    // pick the one at 50.
                    return mesService.listEvaluations(mes, null, -1).stream().map(meh -> meh.evaluation)
                            .min((me1, me2) -> Long.signum(me1.created - me2.created))
                            .map(me -> me.ref).orElse(null);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * List all compatible comparable models that the given current model can be compared to.
     * Include drift compatibility in the returned items.
     *
     * @param currentId Id of the current model.
     * @param maxComparables If > 0, will return at most this many items, including the current model itself.
     * @throws InvalidParameterException If the current model was not found in the available models
     */
    public List<ModelComparisonsService.ComparableModelItem> getCompatibleReferences(String projectKey, ModelLikeId currentId,
                                                                InfoMessage.InfoMessages infoMessages, int maxComparables) throws IOException, DKUSecurityException {
        // Candidates come from stores, saved models and analyses, filtered to the current item's
        // task type.
        List<ModelComparisonsService.ComparableModelItem> availableModels =
                modelComparisonsService.listFilteredComparableItems(
                        projectKey,
                        ImmutableList.of(ModelComparisonsService.MELikesSource.FROM_MES, ModelComparisonsService.MELikesSource.FROM_SAVED_MODELS, ModelComparisonsService.MELikesSource.FROM_ANALYSIS),
                        ModelComparison.ModelTaskType.from(currentId.getPredictionType()),
                        false,
                        null,
                        null,
                        -1);

        // The current item must be among the candidates, matched by id equality; otherwise the
        // call fails before any compatibility work.
        Optional<ModelComparisonsService.ComparableModelItem> currentModel = availableModels.stream().filter(cm -> Objects.equals(cm.mli, currentId)).findAny();
        if (!currentModel.isPresent()) {
            throw new InvalidParameterException("Model evaluation " + currentId + " not found");
        }

        // peek sets isCompatibleReference on every candidate, the current one included, before the
        // current item is filtered out. The listed items are changed in place.
        List<ModelComparisonsService.ComparableModelItem> res = currentModel.map(comparableModelItem -> availableModels.stream()
                        // Evaluate whether each item can be used as reference against current
                        .peek(cm -> cm.isCompatibleReference = cm.canBeUsedToComputeDriftAgainst(comparableModelItem))
                        // Remove current itself before returning
                        .filter(cm -> !Objects.equals(cm.mli, currentId))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        // Truncate comparable list if it is too large. Keep the first items.
        if (maxComparables > 0 && res.size() > maxComparables - 1) {
            // The limit keeps one slot for the current model: with maxComparables 5, more than 4
            // other items triggers truncation. The warning reports the count before truncation.
            if (null != infoMessages) {
                infoMessages.withWarningV(ModelComparisonCodes.WARN_TRUNCATED_COMPARABLE_LIST,
                    "Too many comparables (%d) found. The list was truncated to the %d first items.", res.size(), maxComparables);
            }
            // Keeps the first maxComparables - 1 items in listing order. With maxComparables 1,
            // none remain and only the current model is returned.
            res = res.subList(0, maxComparables - 1);
        }

        // Add the current model itself at the end of the list.
        res.add(currentModel.get());

        // The current model always ends the list, so with a positive cap the caller receives at
        // most maxComparables items.
        return res;
    }

    public void clearCaches() {
        logger.info("Clearing computation results and kernel caches");
        // The kernel cache is cleared first, then the results. Results are dropped for every key,
        // whichever project produced them.
        kernelCachingService.invalidateAll();
        resultCachingService.invalidateAll();
    }

    @PostConstruct
    public void postConstruct() {
        // Start a parallel thread to clean up caches periodically
        final int CLEANUP_PERIOD_MN = 10;
        logger.infoV("Scheduling periodic cleanup of kernel and result cache every %d minutes, starting in %d minutes", CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN);
        // scheduleWithFixedDelay waits ten minutes before the first run, then ten minutes after
        // each run finishes, so runs do not overlap.
        DKUExecutors.newNamedSingleDaemonThreadExecutor("DriftKernels-cleanup").scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Kernel cleanup runs before result cleanup, on the same thread.
                kernelCachingService.cleanUp();
                resultCachingService.cleanUp();
            }
        }, CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
    }
}
