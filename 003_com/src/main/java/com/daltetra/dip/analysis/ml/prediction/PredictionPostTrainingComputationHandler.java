/*
 * Runs post-training computations (partial dependence, subpopulation analysis, individual
 * explanations) on a saved prediction model as background futures, then reads their results back.
 * A work thread takes a per-model named lock, pushes a 0 to 100 progress state, builds a
 * backend-specific handler through from, and registers that handler's abort as the future's abort
 * hook. It then grants filesystem ACLs on the model's folders and calls compute. Only after
 * compute returns normally is the thread marked done, which lets getResult hand off to the
 * subclass's results reader.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.PartialDependenciesResult;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.PredictionSubpopulationResults;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.utils.NamedLocks;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Base for backend-specific handlers: from picks the concrete subclass, and the work thread drives
 * it by calling compute once and abort if the future is cancelled.
 */
public abstract class PredictionPostTrainingComputationHandler {

    public String jobId;

    /**
     * Each constant records which backends and prediction types the computation accepts, plus the
     * feature roles and types it allows. INDIVIDUAL_EXPLANATIONS sets no role or type lists.
     */
    public enum PostTrainingComputationCommand {
        PDP(Arrays.asList(BackendType.PY_MEMORY, BackendType.KERAS),
                Arrays.asList(
                        PredictionType.BINARY_CLASSIFICATION,
                        PredictionType.MULTICLASS,
                        PredictionType.REGRESSION),
                Collections.singletonList(Role.INPUT),
                Arrays.asList(FeatureType.NUMERIC, FeatureType.CATEGORY)),
        SUBPOPULATION(Arrays.asList(BackendType.PY_MEMORY, BackendType.KERAS),
                Arrays.asList(
                        PredictionType.BINARY_CLASSIFICATION,
                        PredictionType.REGRESSION),
                Arrays.asList(Role.INPUT, Role.REJECT),
                Arrays.asList(FeatureType.NUMERIC, FeatureType.CATEGORY)),
        INDIVIDUAL_EXPLANATIONS(Collections.singletonList(BackendType.PY_MEMORY),
                Arrays.asList(
                        PredictionType.BINARY_CLASSIFICATION,
                        PredictionType.MULTICLASS,
                        PredictionType.REGRESSION),
                null, null),
        ;

        /**
         * Lists are kept as passed in; they come from Arrays.asList or Collections.singletonList
         * in the constants above.
         */
        private List<BackendType> supportedBackends;
        private List<PredictionType> supportedPredictionTypes;
        private List<Role> authorizedFeatureRoles;
        private List<FeatureType> authorizedFeatureTypes;

        PostTrainingComputationCommand(
                List<BackendType> backends,
                List<PredictionType> predictionTypes,
                List<Role> authorizedFeatureRoles,
                List<FeatureType> authorizedFeatureTypes
        ) {
            this.supportedBackends = backends;
            this.supportedPredictionTypes = predictionTypes;
            this.authorizedFeatureRoles = authorizedFeatureRoles;
            this.authorizedFeatureTypes = authorizedFeatureTypes;
        }

        /**
         * Plain membership test on the role list given to the constant, e.g. SUBPOPULATION accepts
         * both INPUT and REJECT while PDP accepts only INPUT.
         */
        public boolean containsAuthorizedFeatureRoles(Role featureRole) {
            return this.authorizedFeatureRoles.contains(featureRole);
        }

        public boolean containsAuthorizedFeatureTypes(FeatureType featureType) {
            return this.authorizedFeatureTypes.contains(featureType);
        }

        /**
         * Backend is checked before prediction type, so a model failing both reports only the
         * backend. For example, SUBPOPULATION on a MULTICLASS PY_MEMORY model passes the backend
         * check and fails on prediction type.
         */
        public void checkCompatible(ResolvedPredictionCoreParams rcp) throws CodedException {
            if (!this.supportedBackends.contains(rcp.backendType)) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG,
                        "Cannot run '" + name() + "' computation with backend '" + rcp.backendType + "'");
            }
            if (!this.supportedPredictionTypes.contains(rcp.prediction_type)) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG,
                        "Cannot run '" + name() + "' computation with prediction type '" + rcp.prediction_type + "'");
            }
        }

        /**
         * Derived from the constant name, e.g. SUBPOPULATION gives "compute_subpopulation" and
         * INDIVIDUAL_EXPLANATIONS gives "compute_individual_explanations".
         */
        String toCmd() {
            return "compute_" + name().toLowerCase();
        }
    }

    /**
     * Dispatch uses the backend of the model's head ML task. PY_MEMORY and KERAS share the Python
     * handler; any other backend throws IllegalArgumentException before any work starts.
     */
    static PredictionPostTrainingComputationHandler from(
            AuthCtx authCtx,
            String jobId,
            FullModelId fmid,
            PostTrainingComputationCommand computationCommand,
            JsonObject computationParameters) throws IOException {
        BackendType backend = fmid.getHeadMLTask().backendType;
        switch(backend) {
            case PY_MEMORY:
            case KERAS:
                return new PythonPredictionPostTrainingComputationHandler(authCtx, jobId, fmid, computationCommand, computationParameters);
            default:
                throw new IllegalArgumentException("Post Training computation not available on backend " + backend);
        }
    }

    /**
     * Performs the computation; runs while the per-model lock is held and the abort hook is
     * registered.
     */
    protected abstract void compute() throws Exception;
    /**
     * Invoked from the abort hook on another thread while compute may still be running; exceptions
     * it throws are logged, not propagated.
     */
    protected abstract void abort();

    private static Logger logger = Logger.getLogger("dku.analysis.ml.prediction.posttraining");

    /**
     * Generic future that runs one command on one model; subclasses only supply getActualResults
     * to read what compute wrote.
     */
    public static class PostTrainingComputationWorkThread<T> extends FutureThread<T> {
        final FullModelId fmi;
        private final FuturePayload futurePayload;
        private final PostTrainingComputationCommand computationCommand;
        private final JsonObject computationParameters;
        /**
         * Set only after compute returns without throwing; getResult checks it so a failed or
         * unfinished run yields null.
         */
        private boolean done = false;
        /**
         * Assigned at the start of execute and used by setPercentage; it stays null until then.
         */
        public FutureProgressState percentageProgressState;
        protected MLTaskLoc loc;
        protected AnalysisCoreParams cp;

        public PostTrainingComputationWorkThread(
                DSSAuthCtx user,
                FullModelId fmi,
                PostTrainingComputationCommand computationCommand,
                JsonObject computationParameters) {
            super(user);
            this.fmi = fmi;
            // The payload is built once from the model id and returned unchanged by getPayload.
            this.futurePayload = buildFuturePayload(fmi);
            this.computationCommand = computationCommand;
            this.computationParameters = computationParameters;
        }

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
         * Default yields null; each subclass overrides it to read its computation's output for
         * fmi.
         */
        T getActualResults() throws Exception {
            return null;
        }

        @Override
        public T getResult() {
            // No reading is attempted for runs that failed, did not finish or were aborted.
            if (!done || isAborted()) {
                return null;
            }
            try {
                return getActualResults();
            } catch (Exception e) {
                // Read failures are logged and turned into a null result rather than failing the
                // future.
                logger.warn("Failed to read posttrain computation results", e);
                return null;
            }
        }

        public void execute() throws Exception {
            // The lock name includes the full model id, so computations on the same model run one
            // at a time while different models proceed in parallel.
            ReentrantLock lock = NamedLocks.getLock("analysis.ml.prediction.posttraining." + fmi.toString());
            // The waiting state is shown only while blocked on the lock and closes once it is
            // acquired.
            try (AutocloseableFutureProgressState waiting = FutureProgress.pushAutoCloseableState("Waiting completion of other post training computation on this model")) {
                // Acquired outside the try/finally below: if interrupted here the lock is not
                // held, and the finally that unlocks is never entered.
                lock.lockInterruptibly();
            }

            try {
                // Total of 100 with no unit, so setPercentage values read as percentages of this
                // state.
                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("post-train-computation", 100, StateUnit.NONE)) {
                    this.percentageProgressState = state;

                    // Built after the lock is held, using the thread's owner and job id; it can
                    // throw IllegalArgumentException for unsupported backends.
                    final PredictionPostTrainingComputationHandler handler = PredictionPostTrainingComputationHandler.from(this.owner, this.jobId, this.fmi, this.computationCommand, this.computationParameters);
                    // While this hook is pushed, aborting the future calls handler.abort; the hook
                    // is removed when compute ends, normally or not.
                    try (AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.abort();
                            } catch (Exception e) {
                                logger.warn("Error white aborting the post training task", e);
                            }
                        }
                    })) {

                        // ACLs are granted before compute so the computation can use the session
                        // folder as the owner.
                        FilesystemACLUtils.grantFSFullACLs(this.owner, this.fmi.getProjectKey(), new File[] { this.fmi.getSessionFolder() });
                        // The post-train folder is optional; ACLs are granted on it only when it
                        // already exists.
                        if (this.fmi.getPostTrainFolder().exists()) {
                            FilesystemACLUtils.grantFSFullACLs(this.owner, this.fmi.getProjectKey(), new File[] { this.fmi.getPostTrainFolder() });
                        }

                        handler.compute();
                        // Reached only when compute completes without an exception; otherwise done
                        // stays false and getResult returns null.
                        done = true;
                    }
                }
            } finally {
                // Runs whether compute succeeds, fails or is aborted, so the next computation on
                // the same model can proceed.
                lock.unlock();
            }
        }

        /**
         * Only valid during compute, since percentageProgressState is assigned inside execute;
         * values are on the 0 to 100 scale pushed there.
         */
        public void setPercentage(double percentage) throws InterruptedException {
            percentageProgressState.set(percentage);
        }
    }

    /**
     * Carries the feature list and metrics flag only for reading results; they are not passed to
     * the handler, which receives computationParameters.
     */
    public static class SubpopulationPTCWorkThread extends PostTrainingComputationWorkThread<PredictionSubpopulationResults> {
        private final List<String> features;
        private final boolean computePerformanceMetrics;

        public SubpopulationPTCWorkThread(
                DSSAuthCtx user,
                FullModelId fmi,
                List<String> features,
                JsonObject computationParameters,
                boolean computePerformanceMetrics) {
            super(user, fmi, PostTrainingComputationCommand.SUBPOPULATION, computationParameters);
            this.features = features;
            this.computePerformanceMetrics = computePerformanceMetrics;
        }

        @Override
        public PredictionSubpopulationResults getActualResults() throws IOException {
            // Reads subpopulation results for the requested features, with performance metrics
            // only when the flag is set.
            return PredictionResultsReader.makeSubpopulationResults(fmi, this.features, this.computePerformanceMetrics);
        }
    }

    public static class PartialDependenciesPTCworkThread extends PostTrainingComputationWorkThread<PartialDependenciesResult> {

        public PartialDependenciesPTCworkThread(
                DSSAuthCtx user,
                FullModelId modelId,
                JsonObject computationParameters) {
            super(user, modelId, PostTrainingComputationCommand.PDP, computationParameters);
        }

        @Override
        public PartialDependenciesResult getActualResults() throws IOException {
            // Partial dependence results are read for the whole model; no feature selection is
            // held by this thread.
            return PredictionResultsReader.makePartialDependenceResults(fmi);
        }
    }

    public static class IndividualExplanationsPTCWorkThread extends PostTrainingComputationWorkThread<PredictionIndividualExplanations> {
        public IndividualExplanationsPTCWorkThread(
                DSSAuthCtx user,
                FullModelId fullModelId,
                JsonObject computationParameters) {
            super(user, fullModelId, PostTrainingComputationCommand.INDIVIDUAL_EXPLANATIONS, computationParameters);
        }

        @Override
        public PredictionIndividualExplanations getActualResults() throws IOException {
            // Reads the individual explanations produced for this model.
            return PredictionResultsReader.getIndividualExplanations(fmi);
        }
    }

    /**
     * Describes the future with a fixed action and display name, and one target derived from the
     * model id with a post-training part.
     */
    public static FuturePayload buildFuturePayload(FullModelId fmi) {
        FuturePayload fp = new FuturePayload();
        fp.action = "postraining-computation";
        fp.targets.add(DSSFuturePayloadUtils.forFMI(fmi).withPart("post-traning-computation"));
        fp.displayName = "Post training computation";
        return fp;
    }
}
