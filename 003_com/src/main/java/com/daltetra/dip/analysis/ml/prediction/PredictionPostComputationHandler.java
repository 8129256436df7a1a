/*
 * Runs post-training computations (partial dependence, subpopulation analysis, learning curves,
 * explanations, retraining and timeseries metrics) on a trained model or a model evaluation.
 * PostComputationCommand records, for each command, which backends and prediction types it accepts
 * and which feature roles and types it allows, and it builds the command string. A work-thread
 * subclass per command is built with the model-like id. Its execute method takes a per-model named
 * lock, restores the underlying model if needed, picks a concrete handler through from, grants
 * filesystem ACLs and runs compute. getResult builds the result through the subclass's
 * getActualResults, but only once the run finished and was not aborted.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.PythonPostModelEvaluationComputationHandler;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.threads.BaseProgressingWorkThread;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class PredictionPostComputationHandler {

    public String jobId;

    /**
     * Each constant holds four lists: the backends and prediction types accepted by
     * checkCompatible, and the feature roles and feature types queried by the containsAuthorized
     * methods. Constants built with null role and type lists must not be passed to those two
     * methods, because contains on a null list throws NullPointerException.
     */
    public enum PostComputationCommand {
        /**
         * Accepts only the in-memory Python backend and binary or regression tasks, and allows
         * features with either the INPUT or the REJECT role. from sends this command to the
         * model-evaluation handler whatever the model-like type.
         */
        MODELLESS_SUBPOPULATION(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                                Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.REGRESSION),
                                Arrays.asList(FeaturePreprocessingParams.Role.INPUT, FeaturePreprocessingParams.Role.REJECT),
                                Arrays.asList(FeaturePreprocessingParams.FeatureType.NUMERIC, FeaturePreprocessingParams.FeatureType.CATEGORY)),
        /**
         * Unlike the subpopulation commands, this one allows only INPUT features, and it also
         * accepts multiclass and multi-target regression on both Python backends.
         */
        PDP(Arrays.asList(MLTask.BackendType.PY_MEMORY, MLTask.BackendType.KERAS),
            Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION, PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION),
            Collections.singletonList(FeaturePreprocessingParams.Role.INPUT),
            Arrays.asList(FeaturePreprocessingParams.FeatureType.NUMERIC, FeaturePreprocessingParams.FeatureType.CATEGORY)),
        /**
         * The null role and type lists mean this command has no feature allowlist, so the
         * containsAuthorized methods cannot be used with it.
         */
        LEARNING_CURVE(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                       Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION),
                       null, null),
        SUBPOPULATION(Arrays.asList(MLTask.BackendType.PY_MEMORY, MLTask.BackendType.KERAS),
                      Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.REGRESSION),
                      Arrays.asList(FeaturePreprocessingParams.Role.INPUT, FeaturePreprocessingParams.Role.REJECT),
                      Arrays.asList(FeaturePreprocessingParams.FeatureType.NUMERIC, FeaturePreprocessingParams.FeatureType.CATEGORY)),
        GLOBAL_EXPLANATIONS(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                            Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION, PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION),
                            null, null),
        INDIVIDUAL_EXPLANATIONS(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                                Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION),
                                null, null),
        RETRAINING(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                   Arrays.asList(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION),
                   null, null),
        /**
         * This constant and the next two accept only timeseries forecasting on the in-memory
         * Python backend, so any classification or regression model fails checkCompatible.
         */
        INFORMATION_CRITERIA(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                             Collections.singletonList(PredictionMLTask.PredictionType.TIMESERIES_FORECAST),
                             null, null),
        TIMESERIES_PERMUTATION_IMPORTANCE_COMPUTATION(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                                                      Collections.singletonList(PredictionMLTask.PredictionType.TIMESERIES_FORECAST),
                                                      null, null),
        TIMESERIES_RESIDUALS(Collections.singletonList(MLTask.BackendType.PY_MEMORY),
                             Collections.singletonList(PredictionMLTask.PredictionType.TIMESERIES_FORECAST),
                             null, null);

        private final List<MLTask.BackendType> supportedBackends;
        private final List<PredictionMLTask.PredictionType> supportedPredictionTypes;
        private final List<FeaturePreprocessingParams.Role> authorizedFeatureRoles;
        private final List<FeaturePreprocessingParams.FeatureType> authorizedFeatureTypes;

        PostComputationCommand(List<MLTask.BackendType> supportedBackends,
                               List<PredictionMLTask.PredictionType> supportedPredictionTypes,
                               List<FeaturePreprocessingParams.Role> authorizedFeatureRoles,
                               List<FeaturePreprocessingParams.FeatureType> authorizedFeatureTypes) {
            this.supportedBackends = supportedBackends;
            this.supportedPredictionTypes = supportedPredictionTypes;
            this.authorizedFeatureRoles = authorizedFeatureRoles;
            this.authorizedFeatureTypes = authorizedFeatureTypes;
        }

        /**
         * Only meaningful for commands built with a non-null role list: MODELLESS_SUBPOPULATION,
         * PDP and SUBPOPULATION.
         */
        public boolean containsAuthorizedFeatureRoles(FeaturePreprocessingParams.Role role) {
            return authorizedFeatureRoles.contains(role);
        }

        public boolean containsAuthorizedFeatureTypes(FeaturePreprocessingParams.FeatureType featureType) {
            return authorizedFeatureTypes.contains(featureType);
        }

        /**
         * The backend is checked before the prediction type, so only the first mismatch is
         * reported. For example, LEARNING_CURVE on a KERAS model fails on the backend even if its
         * prediction type is accepted. Feature roles and types are not checked here.
         */
        public void checkCompatible(ModelLikeId mle) throws CodedException, IOException {
            if (!supportedBackends.contains(mle.getBackendType())) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG, "Cannot run '" + this.name() + "' computation with backend '" + mle.getBackendType() + "'");
            }
            if (!supportedPredictionTypes.contains(mle.getPredictionType())) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG, "Cannot run '" + this.name() + "' computation with prediction type '" + mle.getPredictionType() + "'");
            }
        }

        /**
         * Lower-cases the constant name behind a fixed prefix. For example, PDP becomes
         * "compute_pdp" and TIMESERIES_RESIDUALS becomes "compute_timeseries_residuals".
         */
        String toCmd() {
            return "compute_" + name().toLowerCase();
        }

    }

    /**
     * Picks the concrete handler. MODELLESS_SUBPOPULATION, RETRAINING and LEARNING_CURVE are
     * routed by command alone, with no backend check. Every other command is routed by model-like
     * type, then by backend. For example, PDP on a DOCTOR_MODEL with the KERAS backend gets a
     * PythonPostTrainComputationHandler, and any other backend throws IllegalArgumentException.
     * Command compatibility is not checked here.
     */
    static PredictionPostComputationHandler from(AuthCtx authCtx, String jobId, ModelLikeId mle, PostComputationCommand computationCommand, JsonObject computationParameters) throws IOException {
        if (PostComputationCommand.MODELLESS_SUBPOPULATION == computationCommand) {
            return new PythonPostModelEvaluationComputationHandler(authCtx, jobId, mle, computationCommand, computationParameters);
        } else if (PostComputationCommand.RETRAINING == computationCommand) {
            return new PythonPostTrainRetrainingComputationHandler(authCtx, jobId, mle, computationCommand, computationParameters);
        } else if (PostComputationCommand.LEARNING_CURVE == computationCommand) {
            return new PythonPostTrainComputationHandler(authCtx, jobId, mle, computationCommand, computationParameters);
        } else {
            // A model-like type other than MODEL_EVALUATION or DOCTOR_MODEL ends in
            // NotImplementedException.
            switch (mle.getModelLikeType()) {
                case MODEL_EVALUATION:
                case DOCTOR_MODEL:
                    MLTask.BackendType backend = mle.getBackendType();
                    switch (backend) {
                        case PY_MEMORY:
                        case KERAS:
                            return new PythonPostTrainComputationHandler(authCtx, jobId, mle, computationCommand, computationParameters);
                        default:
                            throw new IllegalArgumentException("Post Training computation not available on backend " + backend);
                    }

                default:
                    throw new NotImplementedException("Unknown model like type");
            }
        }
    }

    /**
     * Runs the computation itself. execute calls it while holding the per-model lock, with the
     * abort hook installed and the resource-usage context set on the thread.
     */
    protected abstract void compute() throws Exception;

    /**
     * Called from the abort hook that execute installs; any exception thrown here is logged and
     * swallowed by that hook.
     */
    protected abstract void abort();

    /**
     * Base work thread for one post-training computation on one model-like id. Subclasses fix the
     * command and turn the finished computation into a typed result in getActualResults.
     */
    public abstract static class PostComputationWorkThread<T> extends BaseProgressingWorkThread<T> {
        final ModelLikeId mle;
        private final FuturePayload futurePayload;
        private final PostComputationCommand computationCommand;
        private final JsonObject computationParameters;
        /**
         * Set only after compute returns normally. getResult reads it to tell a finished run from
         * one still running or one that failed.
         */
        private boolean done = false;
        protected MLTaskLoc loc;
        protected AnalysisCoreParams cp;

        public PostComputationWorkThread(DSSAuthCtx user, ModelLikeId mle, PostComputationCommand computationCommand, JsonObject computationParameters) {
            super(user);
            this.mle = mle;
            // The future payload is built once from the model-like id and returned unchanged by
            // getPayload.
            this.futurePayload = mle.buildPostComputationFuturePayload();
            this.computationCommand = computationCommand;
            this.computationParameters = computationParameters;
        }

        /**
         * Gson type token for the FutureResponse that wraps this thread's result type.
         */
        public TypeToken<FutureResponse<T>> getTypeToken() {
            return new TypeToken<FutureResponse<T>>() {};
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * The default yields no result; each subclass overrides it to assemble its result once the
         * computation is done.
         */
        T getActualResults() throws Exception {
            return null;
        }

        /**
         * Returns null while the run is unfinished, after an abort, or when building the result
         * throws. In that last case the exception is logged as a warning rather than propagated,
         * so a caller cannot tell it apart from an empty result.
         */
        @Override
        public T getResult() {
            if (done && !isAborted()) {
                try {
                    return getActualResults();
                } catch (Exception e) {
                    logger.warn("Failed to read posttrain computation results", e);
                    return null;
                }
            }
            return null;
        }


        /**
         * The lock is acquired inside a short-lived progress state, so users see a waiting message
         * while another post-training computation holds the lock for the same model. Only that
         * state is closed at the end of the first block; the lock stays held until the finally
         * clause. If acquisition is interrupted, the exception leaves before the guarded block, so
         * nothing is closed.
         */
        public void execute() throws Exception {
            AutoCloseableLock lock;
            try (FutureProgress.AutocloseableFutureProgressState waiting = FutureProgress.pushAutoCloseableState("Waiting completion of other post training computation on this model")) {
                // The lock name embeds the model-like id string, so computations on one model run
                // one at a time while different models proceed in parallel.
                String lockName = "analysis.ml.prediction.posttraining." + mle.toString();
                lock = NamedLock.acquireInterruptibly(lockName);

            }
            // A 100-unit progress state is published through the inherited percentageProgressState
            // field so the computation can report percentage progress.
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("post-train-computation", 100, FutureProgressState.StateUnit.NONE)) {
                percentageProgressState = state;

                // Restoration runs before the handler is built and the ACLs are granted, so both
                // see the underlying model's files in place.
                OffloadRestorationService offloadRestorationService = SpringUtils.getBean(OffloadRestorationService.class);
                offloadRestorationService.restoreIfNeeded(mle.getUnderlyingModel());

                // jobId and owner come from the enclosing work-thread context, not from a handler
                // instance, since this nested class is static.
                final PredictionPostComputationHandler handler = PredictionPostComputationHandler.from(owner, jobId, mle, computationCommand, computationParameters);
                // The abort hook exists only for the duration of this block. An abort request
                // calls handler.abort, and any error from it is logged instead of reaching the
                // aborter.
                try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.abort();
                            } catch (Exception e) {
                                logger.warn("Error white aborting the post training task", e);
                            }
                        }
                    })) {
                    // Grants run before compute so the computation can read the model folders and
                    // write into the session and post-operations folders.
                    grantRequiredACLs();
                    final ComputeResourceUsageContext cruContext = mle.getComputeResourceUsageContext(owner);
                    // The resource-usage context is bound to the current thread around compute and
                    // cleared right after it. If compute throws, done stays false and the
                    // exception leaves execute once the lock is released.
                    CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                    handler.compute();
                    CurrentComputeResourceUsageContext.clear();
                    done = true;
                }
            } finally {
                lock.close();
            }
        }

        /**
         * Grants read access on the underlying model's folder only when that model exists and is a
         * different object from mle (a reference comparison). It then grants read access on mle's
         * own folder and full access on its session folder. The post-operations folder gets full
         * access only if it already exists.
         */
        protected void grantRequiredACLs() throws IOException, DKUSecurityException, InterruptedException {
            final FullModelId underlyingModel = mle.getUnderlyingModel();
            if (underlyingModel != null && underlyingModel.exists() && underlyingModel != mle) {
                FilesystemACLUtils.grantFSReadACLs(owner, underlyingModel.getProjectKey(), underlyingModel.getFolderEnsuringSecurity());
            }

            FilesystemACLUtils.grantFSReadACLs(owner, mle.getProjectKey(), mle.getFolderEnsuringSecurity());
            FilesystemACLUtils.grantFSFullACLs(owner, mle.getProjectKey(), mle.getSessionFolder());

            if (mle.getPostOperationsFolder().exists()) {
                FilesystemACLUtils.grantFSFullACLs(owner, mle.getProjectKey(), mle.getPostOperationsFolder());
            }
        }
    }

    /**
     * Subpopulation analysis on a saved model for the given feature names. The flag decides
     * whether the results reader includes performance metrics.
     */
    public static class SubpopulationPTCWorkThread extends PostComputationWorkThread<PredictionResultsReader.PredictionSubpopulationResults> {
        private final List<String> features;

        private boolean computePerformanceMetrics;

        public SubpopulationPTCWorkThread(DSSAuthCtx user, FullModelId fmi, List<String> features, JsonObject computationParameters, boolean computePerformanceMetrics) {
            super(user, fmi, PostComputationCommand.SUBPOPULATION, computationParameters);
            this.features = features;
            this.computePerformanceMetrics = computePerformanceMetrics;
        }

        @Override
        public PredictionResultsReader.PredictionSubpopulationResults getActualResults() throws IOException {
            return PredictionResultsReader.makeSubpopulationResults(mle, features, computePerformanceMetrics);
        }
    }

    /**
     * Passes null computation parameters; the result is just the id string of the model-like id,
     * not data read from the run.
     */
    public static class RetrainingPTCWorkThread extends PostComputationWorkThread<String> {
        public RetrainingPTCWorkThread(DSSAuthCtx user, FullModelId mle) {
            super(user, mle, PostComputationCommand.RETRAINING, null);
        }

        @Override
        public String getActualResults() {
            return mle.toString();
        }
    }


    /**
     * Reads the partial-dependence results from the model-like id's main folder.
     */
    public static class PartialDependenciesPTCworkThread extends PostComputationWorkThread<PredictionResultsReader.PartialDependenciesResult> {
        public PartialDependenciesPTCworkThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParameters) {
            super(user, mle, PostComputationCommand.PDP, computationParameters);
        }

        @Override
        public PredictionResultsReader.PartialDependenciesResult getActualResults() throws IOException {
            return PredictionResultsReader.makePartialDependenceResults(mle.getMainFolder());
        }
    }

    public static class LearningCurvePTCWorkThread extends PostComputationWorkThread<PredictionResultsReader.LearningCurveResults<?>> {
        public LearningCurvePTCWorkThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParameters) {
            super(user, mle, PostComputationCommand.LEARNING_CURVE, computationParameters);
        }

        @Override
        public PredictionResultsReader.LearningCurveResults<?> getActualResults() throws IOException {
            return PredictionResultsReader.makeLearningCurveResults(mle);
        }
    }

    /**
     * An empty global-explanations value becomes null, and a present value is cast to the
     * prediction-specific type.
     */
    public static class GlobalExplanationsPTCWorkThread extends PostComputationWorkThread<PredictionGlobalExplanations> {

        public GlobalExplanationsPTCWorkThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParameters) {
            super(user, mle, PostComputationCommand.GLOBAL_EXPLANATIONS, computationParameters);
        }

        @Override
        public PredictionGlobalExplanations getActualResults() throws IOException {
            // The cast assumes the explanations stored for this id are prediction explanations.
            return (PredictionGlobalExplanations) mle.getGlobalExplanations().orElse(null);
        }
    }

    public static class IndividualExplanationsPTCWorkThread extends PostComputationWorkThread<PredictionIndividualExplanations> {

        public IndividualExplanationsPTCWorkThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParameters) {
            super(user, mle, PostComputationCommand.INDIVIDUAL_EXPLANATIONS, computationParameters);
        }

        @Override
        public PredictionIndividualExplanations getActualResults() throws IOException {
            return PredictionResultsReader.getIndividualExplanations(mle);
        }
    }


    /**
     * Timeseries permutation importance, read back through the results reader once the computation
     * is done.
     */
    public static class TSPermutationImportanceWorkThread extends PostComputationWorkThread<TimeseriesPredictionPermutationImportance> {

        public TSPermutationImportanceWorkThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParameters) {
            super(user, mle, PostComputationCommand.TIMESERIES_PERMUTATION_IMPORTANCE_COMPUTATION, computationParameters);
        }

        @Override
        public TimeseriesPredictionPermutationImportance getActualResults() throws IOException {
            return PredictionResultsReader.getTsPermutationImportance(mle);
        }
    }


    /**
     * Subpopulation analysis on a model evaluation. Its command sends it to the model-evaluation
     * handler, and performance metrics are never requested.
     */
    public static class SubpopulationMEWorkThread extends PostComputationWorkThread<PredictionResultsReader.PredictionSubpopulationResults> {
        private final List<String> features;

        public SubpopulationMEWorkThread(DSSAuthCtx user, FullModelEvaluationId fme, List<String> features, JsonObject computationParameters) {
            super(user, fme, PostComputationCommand.MODELLESS_SUBPOPULATION, computationParameters);
            this.features = features;
        }

        @Override
        public PredictionResultsReader.PredictionSubpopulationResults getActualResults() throws IOException {
            return PredictionResultsReader.makeSubpopulationResults(mle, features, false);
        }
    }

    /**
     * Runs with empty JSON parameters. Information criteria are fetched from the underlying
     * model's details.
     */
    public static class TimeseriesInformationCriteriaWorkThread extends PostComputationWorkThread<List<TimeseriesForecastingModelIntrinsicPerf.InformationCriterion>> {
        public TimeseriesInformationCriteriaWorkThread(DSSAuthCtx user, ModelLikeId mle) {
            super(user, mle, PostComputationCommand.INFORMATION_CRITERIA, new JsonObject());
        }

        @Override
        public List<TimeseriesForecastingModelIntrinsicPerf.InformationCriterion> getActualResults() throws IOException {
            // The cast assumes the underlying model is a timeseries forecasting model, as the
            // INFORMATION_CRITERIA command requires.
            final TimeseriesForecastingModelDetails timeseriesForecastingModelDetails = (TimeseriesForecastingModelDetails) PredictionResultsReader.makeModelDetails(mle.getUnderlyingModel());
            // Criteria already stored in the model details are returned as they are, before any
            // algorithm check.
            if (timeseriesForecastingModelDetails.iperf.informationCriteria != null) {
                logger.warn("Information criteria already retrieved for model. Returning it.");
                return timeseriesForecastingModelDetails.iperf.informationCriteria;
            }
            // Only AUTO_ARIMA and SEASONAL_LOESS are accepted. For any other algorithm the
            // exception below is caught by getResult, which logs it and returns null.
            if (!Arrays.asList(PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA, PreTrainPredictionModelingParams.Algorithm.SEASONAL_LOESS).contains(timeseriesForecastingModelDetails.modeling.algorithm)) {
                throw new IllegalArgumentException("Information criteria not available for this model");
            }
            return mle.getUnderlyingModel().getTimeseriesForecastingIPerf().informationCriteria;
        }
    }

    /**
     * Timeseries residuals, keyed by string, computed with empty JSON parameters.
     */
    public static class TimeseriesResidualsWorkThread extends PostComputationWorkThread<Map<String, TimeseriesResiduals>> {
        public TimeseriesResidualsWorkThread(DSSAuthCtx user, ModelLikeId mle) {
            super(user, mle, PostComputationCommand.TIMESERIES_RESIDUALS, new JsonObject());
        }

        @Override
        public Map<String, TimeseriesResiduals> getActualResults() throws IOException {
            // Passes an empty list to the parser and unwraps the value with get. The raw Map cast
            // is unchecked, and any exception here is caught and logged by getResult, which then
            // returns null.
            return (Map) mle.parseTimeseriesResiduals(new ArrayList<>()).get();
        }
    }


    /**
     * Shared by all nested classes for warnings about failed result reads and abort errors.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.ml.prediction.posttraining");
}
