/*
 * Builds an anonymized summary of each finished ML training and publishes it as an
 * "ml-training-finished" reflected event. Two pub/sub subscriptions registered at startup feed it.
 * One handles finished jobs that ran prediction or clustering training recipes and reports per
 * saved model; the other handles lab ML tasks whose session stopped running and reports per
 * analysis. Each payload starts as a TrainingDetails with hashed identifiers and is filled first
 * from the resolved core params, which set the task and prediction types that later enrichers
 * branch on, then from the model's files and per-algorithm timings. The registered serializer
 * flattens nested maps and sub-objects into prefixed top-level keys, and since every enricher
 * catches its own exceptions, an unreadable file leaves only its own fields unset.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.coreservices.TrainingSessionDetailsService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.JobDoneEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MLTrainingTrackingService {

    @Autowired
    private PubSubService pubSubService;

    /**
     * Only these package names are copied from the train info's package versions; any other
     * installed package is left out of the payload, and a listed package that is absent is simply
     * skipped.
     */
    private static final String[] LIBRARIES_TO_REPORT = {"gluonts", "lightgbm", "pandas", "scikit-learn", "scipy", "statsmodels", "torch", "tensorflow", "xgboost", "catboost"};

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.tracking");

    /**
     * Mutable payload filled in place by the enrich methods and turned into JSON by
     * TrainingDetailsSerializer; the boxed field types let an unknown value stay null instead of
     * defaulting to zero or false.
     */
    public static class TrainingDetails {
        /**
         * MD5 hex of the project key, so the project is identified without its name.
         */
        String projecth;
        /**
         * MD5 hex of projectKey + "." + objectId, e.g. project P and model m1 hash the string
         * "P.m1"; the same key and id give the same hash on every report.
         */
        String objecth;
        String objectType;

        MLTask.MLTaskType taskType;
        PredictionMLTask.PredictionType predictionType;
        MLTask.BackendType backendType;
        Map<String, Integer> algorithms = new HashMap<>(); // Algo -> count across all trained models

        ExecutionLocation executionLocation;
        CodeEnvironmentKind codeEnvKind;

        String pythonVersion;
        Map<String, String> libraries = new HashMap<>(); // Libraries name -> version

        TrainingSessionDetailsService.TrainingSessionResultSummary results;

        /**
         * Counts input features per "type__handling" key built by buildFeatureHandlingCounts;
         * stays empty for deep-hub prediction types.
         */
        Map<String, Integer> featureHandlingCounts = new HashMap<>();

        /**
         * These four maps sum milliseconds per algorithm slug across the models passed to
         * enrichPayloadWithAlgorithmAndTimings; the first three get an entry only once the running
         * sum is positive, while the total map gets one for every model with a slug and train
         * info.
         */
        Map<String, Long> algorithmsTrainingTimeMs = new HashMap<>();
        Map<String, Long> algorithmsPreprocessingTimeMs = new HashMap<>();
        Map<String, Long> algorithmsHyperparamSearchTimeMs = new HashMap<>();
        Map<String, Long> algorithmsTotalTimeMs = new HashMap<>();

        /**
         * Set only from classical and time series prediction core params.
         */
        Boolean isPartitioned;

        Boolean isKFold;
        /**
         * Copied from the split params only when isKFold is true; otherwise null.
         */
        Integer nFolds;

        String evaluationMetric;

        String featureReductionMethod;

        Integer overridesCount;

        Boolean skipExpensiveReports;

        String weightingMethod;
        String weightingClassAveraging;
        String probabilityCalibrationMethod;

        /**
         * Row counts come from the split descriptor first and fall back to the model train info
         * only while a value is still null or zero.
         */
        Long trainRows;
        Long testRows;
        Long fullRows;

        /**
         * Sub-objects stay null unless an enricher creates them through a getOrCreate helper, and
         * the serializer then emits no prefixed keys for them.
         */
        TrainingDetailsTimeseries timeseriesDetails;
        TrainingDetailsHyperparameterSearch hyperparameterSearchDetails;
        TrainingDetailsClustering clusteringDetails;
        TrainingDetailsCausal causalDetails;

        /**
         * Hashes the identifiers, records the object type by its enum name and leaves every other
         * field to the enrichers; the caller must still set results, which the serializer reads
         * unconditionally.
         */
        public static TrainingDetails forObject(String projectKey, String objectId, ObjectType objectType) {
            TrainingDetails details = new TrainingDetails();
            details.projecth = DigestUtils.md5Hex(projectKey);
            details.objecth = DigestUtils.md5Hex(projectKey + "." + objectId);
            details.objectType = String.valueOf(objectType);
            return details;
        }
    }

    /**
     * Recorded by its enum name: "SAVED_MODEL" in the job flow, "ANALYSIS" for lab tasks.
     */
    private enum ObjectType { ANALYSIS, SAVED_MODEL}

    /**
     * Chosen from the code env name in enrichPayloadFromCoreParams: no name, an "INTERNAL_"
     * prefix, or any other name.
     */
    private enum CodeEnvironmentKind { BUILTIN, INTERNAL, CUSTOM }

    /**
     * Chosen from the container selection mode or, when the mode is neither explicit nor none,
     * from the project's containerized-execution setting.
     */
    private enum ExecutionLocation { BACKEND, CONTAINER }

    /**
     * Time series settings: lengths and identifier count from core params, external feature counts
     * from preprocessing, permutation importance flags from modeling params.
     */
    public static class TrainingDetailsTimeseries {
        Long predictionLength;
        Long evaluationGapSize;
        Long evaluationTestSize;
        Integer identifiersCount;
        Integer externalFeaturesCount;
        Integer kiaExternalFeaturesCount;
        Integer pastOnlyExternalFeaturesCount;
        /**
         * When true, enrichPayloadFromSplitDesc reports isKFold as false whatever the split params
         * say.
         */
        Boolean customTrainTestSplit;

        Boolean skipPermutationImportance;
        Boolean perIdentifierPermutationImportance;
    }

    /**
     * Filled only from the grid search params of non-deep-hub prediction models; nFolds stays null
     * unless the mode is one of the two K-fold modes.
     */
    public static class TrainingDetailsHyperparameterSearch {
        String strategy;
        String mode;
        Integer nFolds;
    }

    public static class TrainingDetailsClustering {
        Boolean dimensionalityReductionEnabled;
        Float dimensionalityReductionKeptVariance;
        String outlierDetectionMethod;
    }

    public static class TrainingDetailsCausal {
        String weighting;
        Boolean enableMultiTreatment;
    }

    /**
     * Turns a TrainingDetails into one flat JSON object: map fields become "prefix__key"
     * properties with the key lower-cased, sub-detail objects become "prefix__field" properties,
     * and the original nested members are removed.
     */
    public static class TrainingDetailsSerializer implements JSON.Adapter<TrainingDetails> {
        @Override
        public JsonElement serialize(TrainingDetails t, Type type, JsonSerializationContext jsonSerializationContext) {
            // Plain Gson ignores the registered adapter and omits null fields, so ret starts with
            // the set scalar fields plus the nested members that the steps below replace.
            JsonObject ret = JSON.parse(new Gson().toJson(t), JsonObject.class); // Use default serializer to avoid recursion

            // For example a count of 3 under key "A__B" becomes the property "features__a__b": 3.
            for (Map.Entry<String, Integer> featureHandling : t.featureHandlingCounts.entrySet()) {
                ret.addProperty("features__" + featureHandling.getKey().toLowerCase(), featureHandling.getValue());
            }
            ret.remove("featureHandlingCounts");

            // Sub-object field names keep their case, e.g. an nFolds of 5 in the search details
            // becomes "hpsearch__nFolds": 5.
            flattenSubDetails(ret, t.hyperparameterSearchDetails, "hpsearch__", "hyperparameterSearchDetails");
            flattenSubDetails(ret, t.timeseriesDetails, "timeseries__", "timeseriesDetails");
            flattenSubDetails(ret, t.clusteringDetails, "clustering__", "clusteringDetails");
            flattenSubDetails(ret, t.causalDetails, "causal__", "causalDetails");

            // A slug counted on two models becomes "algorithms__" plus the lower-cased slug, with
            // value 2.
            for (Map.Entry<String, Integer> algorithm : t.algorithms.entrySet()) {
                ret.addProperty("algorithms__" + algorithm.getKey().toLowerCase(), algorithm.getValue());
            }
            ret.remove("algorithms");

            // Timing keys carry the phase and then the slug, e.g. 1500 ms of training under one
            // slug gives "duration__training__" plus that slug, with value 1500.
            for (Map.Entry<String, Long> algorithmTiming : t.algorithmsPreprocessingTimeMs.entrySet()) {
                ret.addProperty("duration__preprocessing__" + algorithmTiming.getKey().toLowerCase(), algorithmTiming.getValue());
            }
            ret.remove("algorithmsPreprocessingTimeMs");

            for (Map.Entry<String, Long> algorithmTiming : t.algorithmsHyperparamSearchTimeMs.entrySet()) {
                ret.addProperty("duration__hpsearch__" + algorithmTiming.getKey().toLowerCase(), algorithmTiming.getValue());
            }
            ret.remove("algorithmsHyperparamSearchTimeMs");

            for (Map.Entry<String, Long> algorithmTiming : t.algorithmsTrainingTimeMs.entrySet()) {
                ret.addProperty("duration__training__" + algorithmTiming.getKey().toLowerCase(), algorithmTiming.getValue());
            }
            ret.remove("algorithmsTrainingTimeMs");

            for (Map.Entry<String, Long> algorithmTiming : t.algorithmsTotalTimeMs.entrySet()) {
                ret.addProperty("duration__total__" + algorithmTiming.getKey().toLowerCase(), algorithmTiming.getValue());
            }
            ret.remove("algorithmsTotalTimeMs");

            for (Map.Entry<String, String> library : t.libraries.entrySet()) {
                ret.addProperty("libraries__" + library.getKey().toLowerCase(), library.getValue());
            }
            ret.remove("libraries");

            // The nested summary is replaced by three counters; results must be non-null here or
            // serialization throws.
            ret.addProperty("results__aborted", t.results.aborted);
            ret.addProperty("results__done", t.results.done);
            ret.addProperty("results__failed", t.results.failed);
            ret.remove("results");

            return ret;
        }

        /**
         * Removes the nested member first so it disappears even when the sub-object is null, then
         * copies each non-null field of the sub-object to the top level under the given prefix.
         */
        private static void flattenSubDetails(JsonObject ret, Object subDetails, String flattenedSubKeyPrefix, String subDetailsKeyInRet) {
            ret.remove(subDetailsKeyInRet);
            if (subDetails == null) return;
            JsonObject subObject = JSON.parse(new Gson().toJson(subDetails), JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : subObject.entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    ret.add(flattenedSubKeyPrefix + entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public TrainingDetails deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            assert false : "Not implemented";
            return null;
        }

    }

    static {
        // Registered when the class is loaded, so JSON.toJsonObject in
        // publishTrainingTrackingEvent uses the flattening serializer for every payload.
        JSON.registerAdapter(TrainingDetails.class, new TrainingDetailsSerializer());
    }

    /**
     * Runs once after dependency injection, which is when pubSubService is available for
     * subscribing.
     */
    @PostConstruct
    public void init() {
        // Groups the job's training recipe activities by target saved model, then builds and
        // publishes one payload per saved model.
        pubSubService.subscribe("job-done", event -> {
            // Visual ML flow: triggered when a job running training recipes is done
            JobDoneEvent evt = (JobDoneEvent) event;

            Map<String, List<SerializedJobActivityStatus>> activitiesPerModel = new HashMap<>();
            for (SerializedJobActivityStatus activity : evt.status.activities.values()) {
                // Since && binds tighter than ||, an activity is skipped when it is not a recipe,
                // when its recipe type is neither prediction nor clustering training, or when it
                // has no target.
                if (activity.activityType != SerializedJobActivityStatus.ActivityType.RECIPE
                        || !Objects.equals(activity.recipeType, "prediction_training")
                        && !Objects.equals(activity.recipeType, "clustering_training")
                        || activity.targets.isEmpty()) continue;

                // Only the first target names the model; activities with the same target id share
                // one list, e.g. two trainings of one saved model in the same job give one payload
                // with two results.
                SerializedJobActivityStatus.SerializedTargetDS target = activity.targets.get(0);
                List<SerializedJobActivityStatus> activities = activitiesPerModel.getOrDefault(target.id, new ArrayList<>());
                activities.add(activity);
                activitiesPerModel.put(target.id, activities);
            }

            if (activitiesPerModel.isEmpty()) {
                return;
            }

            for (List<SerializedJobActivityStatus> activities : activitiesPerModel.values()) {
                TrainingSessionDetailsService.TrainingSessionResultSummary results = new TrainingSessionDetailsService.TrainingSessionResultSummary();

                // fmi ends up as the last version trained successfully; if none succeeded, it
                // falls back to the saved model's active version, taken from the first failed
                // activity that finds one.
                FullModelId fmi = null;
                // Set when any activity produced a version, so Python and library versions are
                // only reported for models trained in this job.
                boolean includeVersions = false;
                for (SerializedJobActivityStatus activity : activities) {
                    SerializedJobActivityStatus.SerializedTargetDS target = activity.targets.get(0);
                    // The target id is split at dots into project key and saved model id, e.g.
                    // "P.m1" gives "P" and "m1".
                    String[] idParts = target.id.split("\\.");
                    if (target.modelVersionId != null) { // Keep the last successfully trained version
                        results.done++;
                        includeVersions = true;
                        fmi = new FullModelId(idParts[0], idParts[1], target.modelVersionId);
                    } else {
                        results.failed++;
                        // A failed activity reads the saved model inside a read transaction to
                        // find its active version; the continue closes the transaction and moves
                        // to the next activity when the model or its active version is missing.
                        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                            SavedModelsDAO savedModelsDAO = SpringUtils.getBean(SavedModelsDAO.class);
                            SavedModel sm = savedModelsDAO.getOrNullUnsafe(idParts[0], idParts[1]);
                            if (sm == null || sm.activeVersion == null) continue;
                            if (fmi == null) fmi = new FullModelId(idParts[0], idParts[1], sm.activeVersion);
                        }
                    }
                }

                // With neither a trained nor an active version there are no model files to read,
                // so this model is not reported.
                if (fmi == null) continue;

                TrainingDetails payload = TrainingDetails.forObject(fmi.getProjectKey(), fmi.smId, ObjectType.SAVED_MODEL);
                payload.results = results;
                // Core params must come first: they set taskType and predictionType, which the
                // file-based enrichers use to choose what to read.
                enrichPayloadFromCoreParams(payload, fmi);
                if (payload.taskType == null) continue; // If we don't get ml task type, something's wrong: skip

                // Split data is read before train info, so the split descriptor's non-zero row
                // counts take precedence.
                enrichPayloadFromModelFiles(payload, fmi, includeVersions);
                // Only this one model contributes here, so its algorithm gets a count of 1.
                enrichPayloadWithAlgorithmAndTimings(payload, fmi);
                publishTrainingTrackingEvent(payload);
            }
        });

        // Reports one payload per lab ML task session once the task stops running.
        pubSubService.subscribe("mltask-state-change", event -> {
            // Lab ML tasks: only reported once the training session is no longer running
            MLTaskStateChangedEvent evt = (MLTaskStateChangedEvent) event;
            if (evt.isRunning) return;

            TrainingDetails payload = TrainingDetails.forObject(evt.projectKey, evt.analysisId, ObjectType.ANALYSIS);
            // The session summary comes from the event itself rather than from counting job
            // activities.
            payload.results = evt.results;

            MLTaskLoc loc = new MLTaskLoc(evt.projectKey, evt.analysisId, evt.taskId);
            // Partition sub-models are dropped so a partitioned model is counted once.
            List<FullModelId> modelIds = loc.listModelIds(evt.sessionId).stream().filter((modelId) -> !modelId.isModelPartition()).toList();

            // Task-wide settings are read from the first model only; with no model, the payload is
            // still published with just the hashed ids, object type and results.
            if (!modelIds.isEmpty()) {
                FullModelId fmi = modelIds.get(0);
                enrichPayloadFromCoreParams(payload, fmi);
                enrichPayloadFromModelFiles(payload, fmi, true);
            }

            // Every model adds to algorithm counts and timings, e.g. three models of which two
            // share an algorithm give that algorithm a count of 2.
            for (FullModelId fmi : modelIds) {
                enrichPayloadWithAlgorithmAndTimings(payload, fmi);
            }

            publishTrainingTrackingEvent(payload);
        });

        logger.debug("Done initializing ML usage tracking service");
    }

    /**
     * Serializes through the registered adapter and wraps the flat JSON under the event name
     * "ml-training-finished" for the pub/sub service.
     */
    private void publishTrainingTrackingEvent(TrainingDetails payload) {
        IReflectedEventsService.ReflectedEvent evt = new IReflectedEventsService.ReflectedEvent("ml-training-finished", JSON.toJsonObject(payload));
        logger.info("Publishing ml-training-finished reflected event");
        pubSubService.publish(new ReflectedEventEvent(evt));
    }

    /**
     * Each of these steps has its own try/catch, so a failure in one step does not stop the ones
     * after it.
     */
    private static void enrichPayloadFromModelFiles(TrainingDetails payload, FullModelId fmi, boolean includeVersions) {
        enrichPayloadFromModelingParams(payload, fmi);
        enrichPayloadFromPreprocessingParams(payload, fmi);
        enrichPayloadFromSplitDesc(payload, fmi);
        enrichPayloadFromOverrides(payload, fmi);
        enrichPayloadFromModelTrainInfo(payload, fmi, includeVersions);
    }

    /**
     * Sets backend and task type, then prediction specifics by params subclass, then the code env
     * kind and execution location; an exception stops the remaining steps, and if it comes before
     * taskType is set, the job flow skips the model.
     */
    private static void enrichPayloadFromCoreParams(TrainingDetails payload, FullModelId fmi) {
        try {
            ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();

            payload.backendType = coreParams.backendType;
            payload.taskType = coreParams.taskType;

            if (coreParams.taskType == MLTask.MLTaskType.PREDICTION) {
                // The cast assumes PREDICTION task params are prediction core params; the
                // instanceof checks below then pick the classical, time series or causal fields.
                ResolvedPredictionCoreParams resolvedPredictionCoreParams = (ResolvedPredictionCoreParams) coreParams;
                payload.predictionType = resolvedPredictionCoreParams.prediction_type;

                if (resolvedPredictionCoreParams instanceof ResolvedClassicalPredictionCoreParams classicalPredictionCoreParams) {
                    payload.isPartitioned = resolvedPredictionCoreParams.isPartitioned();

                    if (classicalPredictionCoreParams.weight != null && classicalPredictionCoreParams.weight.weightMethod != null) {
                        payload.weightingMethod = classicalPredictionCoreParams.weight.weightMethod.name();
                    }

                    if (classicalPredictionCoreParams.calibration != null && classicalPredictionCoreParams.calibration.calibrationMethod != null) {
                        payload.probabilityCalibrationMethod = classicalPredictionCoreParams.calibration.calibrationMethod.name();
                    }
                }

                if (resolvedPredictionCoreParams instanceof ResolvedTimeseriesForecastingCoreParams timeseriesForecastingCoreParams) {
                    payload.isPartitioned = resolvedPredictionCoreParams.isPartitioned();

                    TrainingDetailsTimeseries timeseriesDetails = getOrCreateTimeseriesDetails(payload);
                    timeseriesDetails.predictionLength = timeseriesForecastingCoreParams.predictionLength;

                    if (timeseriesForecastingCoreParams.evaluationParams != null) {
                        timeseriesDetails.evaluationGapSize = timeseriesForecastingCoreParams.evaluationParams.gapSize;
                        timeseriesDetails.evaluationTestSize = timeseriesForecastingCoreParams.evaluationParams.testSize;
                    }

                    // A missing identifier list counts as 0 identifiers.
                    timeseriesDetails.identifiersCount = timeseriesForecastingCoreParams.timeseriesIdentifiers == null ? 0 : timeseriesForecastingCoreParams.timeseriesIdentifiers.size();
                    timeseriesDetails.customTrainTestSplit = timeseriesForecastingCoreParams.customTrainTestSplit;
                }

                if (resolvedPredictionCoreParams instanceof ResolvedCausalPredictionCoreParams causalPredictionCoreParams) {
                    TrainingDetailsCausal causalDetails = getOrCreateCausalDetails(payload);
                    causalDetails.enableMultiTreatment = causalPredictionCoreParams.enable_multi_treatment;
                }
            }

            // A null env name maps to BUILTIN, a name starting with "INTERNAL_" to INTERNAL, and
            // any other name to CUSTOM.
            if (coreParams.executionParams.envName == null) {
                payload.codeEnvKind = CodeEnvironmentKind.BUILTIN;
            } else if (coreParams.executionParams.envName.startsWith("INTERNAL_")) {
                payload.codeEnvKind = CodeEnvironmentKind.INTERNAL;
            } else {
                payload.codeEnvKind = CodeEnvironmentKind.CUSTOM;
            }

            switch (coreParams.executionParams.containerSelection.containerMode) {
                case EXPLICIT_CONTAINER:
                    payload.executionLocation = ExecutionLocation.CONTAINER;
                    break;
                case NONE:
                    payload.executionLocation = ExecutionLocation.BACKEND;
                    break;
                // Any other mode defers to the project: the selector decides whether user code
                // workloads in this project run in containers.
                default:
                    if (new ContainerExecConfigSelector().workloadRunsContainerized_autoTXN(fmi.getProjectKey(), WorkloadType.USER_CODE))
                        payload.executionLocation = ExecutionLocation.CONTAINER;
                    else
                        payload.executionLocation = ExecutionLocation.BACKEND;
            }
        } catch (IOException e) {
            logger.warn("Could not read resolved core params", e);
        } catch (Exception e) {
            logger.warn("Could not enrich core params details for tracking payload", e);
        }
    }

    /**
     * Reads rmodeling_params.json with the class matching the task type; for other task types
     * nothing is read.
     */
    private static void enrichPayloadFromModelingParams(TrainingDetails payload, FullModelId fmi) {
        try {
            if (payload.taskType == MLTask.MLTaskType.PREDICTION) {
                PreTrainPredictionModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                if (modeling == null) return;

                // The name from getEvaluationMetricName is only a starting value: when metrics are
                // present it is replaced by metrics.evaluationMetric, even if that is null.
                payload.evaluationMetric = modeling.getEvaluationMetricName();
                if (modeling.metrics != null) {
                    payload.evaluationMetric = modeling.metrics.evaluationMetric != null ? modeling.metrics.evaluationMetric.name() : null;

                    // Class averaging applies only to binary and multiclass prediction.
                    if (isClassification(payload)) {
                        payload.weightingClassAveraging = modeling.metrics.classAveragingMethod != null ? modeling.metrics.classAveragingMethod.name() : null;
                    }

                    if (isCausal(payload)) {
                        String causalWeighting = modeling.metrics.causalWeighting != null ? modeling.metrics.causalWeighting.name() : null;
                        // Causal details are created only when a weighting is set, so an unset
                        // weighting adds no causal__ key here.
                        if (causalWeighting != null) {
                            getOrCreateCausalDetails(payload).weighting = causalWeighting;
                        }
                    }
                }

                // Deep-hub prediction types report neither search settings nor
                // skipExpensiveReports.
                if (!isDeepHub(payload)) {
                    if (modeling.grid_search_params != null) {
                        TrainingDetailsHyperparameterSearch hpSearchDetails = getOrCreateHyperparameterSearchDetails(payload);
                        hpSearchDetails.strategy = modeling.grid_search_params.strategy != null ? modeling.grid_search_params.strategy.name() : null;
                        hpSearchDetails.mode = modeling.grid_search_params.mode != null ? modeling.grid_search_params.mode.name() : null;

                        // Folds are reported only for K-fold search modes, e.g. KFOLD with 5 folds
                        // gives nFolds 5, while any other mode leaves it null and so out of the
                        // output.
                        boolean isHyperSearchKFold = modeling.grid_search_params.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD || modeling.grid_search_params.mode == PredictionModelingParams.GridSearchCrossValidationMode.TIME_SERIES_KFOLD;
                        hpSearchDetails.nFolds = isHyperSearchKFold ? modeling.grid_search_params.nFolds : null;
                    }

                    payload.skipExpensiveReports = modeling.skipExpensiveReports;
                }

                if (isTimeseriesPrediction(payload)) {
                    TrainingDetailsTimeseries timeseriesDetails = getOrCreateTimeseriesDetails(payload);
                    timeseriesDetails.skipPermutationImportance = modeling.skipPermutationImportance;
                    // The per-identifier flag is recorded only when permutation importance is not
                    // skipped.
                    if (!timeseriesDetails.skipPermutationImportance) {
                        timeseriesDetails.perIdentifierPermutationImportance = modeling.perIdentifierPermutationImportance;
                    }
                }
            } else if (payload.taskType == MLTask.MLTaskType.CLUSTERING) {
                PreTrainClusteringModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainClusteringModelingParams.class);
                if (modeling != null && modeling.metrics != null) {
                    payload.evaluationMetric = modeling.metrics.evaluationMetric != null ? modeling.metrics.evaluationMetric.name() : null;
                }
            }
        } catch (IOException e) {
            // Read failures log at debug level, while any other failure logs a warning.
            logger.debug("Could not read modeling details for tracking payload", e);
        } catch (Exception e) {
            logger.warn("Could not enrich modeling details for tracking payload", e);
        }
    }

    /**
     * Counts feature handling for all but deep-hub types, then reads the feature reduction method,
     * time series feature roles or clustering settings according to the params subclass.
     */
    private static void enrichPayloadFromPreprocessingParams(TrainingDetails payload, FullModelId fmi) {
        try {
            ResolvedPreprocessingParams preprocessingParams = fmi.getResolvedPreprocessingParams();
            if (preprocessingParams == null) return;

            if (!isDeepHub(payload)) {
                payload.featureHandlingCounts = buildFeatureHandlingCounts(preprocessingParams.per_feature);
            }

            if (preprocessingParams instanceof ResolvedClassicalPredictionPreprocessingParams classicalParams) {
                if (classicalParams.feature_selection_params != null && classicalParams.feature_selection_params.method != null) {
                    payload.featureReductionMethod = classicalParams.feature_selection_params.method.name();
                }
            } else if (preprocessingParams instanceof ResolvedCausalPredictionPreprocessingParams causalParams) {
                if (causalParams.feature_selection_params != null && causalParams.feature_selection_params.method != null) {
                    payload.featureReductionMethod = causalParams.feature_selection_params.method.name();
                }
            } else if (preprocessingParams instanceof ResolvedTimeseriesForecastingPreprocessingParams timeseriesParams) {
                if (timeseriesParams.per_feature != null) {
                    // Null feature entries are dropped before counting roles.
                    Collection<FeaturePreprocessingParams> featuresPreprocessingParams = preprocessingParams.per_feature.values().stream().filter(Objects::nonNull).toList();

                    TrainingDetailsTimeseries timeseriesDetails = getOrCreateTimeseriesDetails(payload);
                    // INPUT features count toward kiaExternalFeaturesCount and INPUT_PAST_ONLY
                    // toward pastOnlyExternalFeaturesCount; e.g. 3 and 2 give an
                    // externalFeaturesCount of 5.
                    timeseriesDetails.kiaExternalFeaturesCount = (int) featuresPreprocessingParams.stream().filter(feature -> feature.role == FeaturePreprocessingParams.Role.INPUT).count();
                    timeseriesDetails.pastOnlyExternalFeaturesCount = (int) featuresPreprocessingParams.stream().filter(feature -> feature.role == FeaturePreprocessingParams.Role.INPUT_PAST_ONLY).count();
                    timeseriesDetails.externalFeaturesCount = timeseriesDetails.kiaExternalFeaturesCount + timeseriesDetails.pastOnlyExternalFeaturesCount;
                }
            } else if (preprocessingParams instanceof ResolvedClusteringPreprocessingParams clusteringParams) {
                // Clustering details are created for any clustering model, even when neither
                // reduction nor outlier settings are present.
                TrainingDetailsClustering clusteringDetails = getOrCreateClusteringDetails(payload);
                if (clusteringParams.reduce != null) {
                    clusteringDetails.dimensionalityReductionEnabled = clusteringParams.reduce.enabled;
                    // Kept variance is reported only when reduction is enabled, e.g. enabled with
                    // 0.9 gives 0.9, while disabled gives null.
                    clusteringDetails.dimensionalityReductionKeptVariance = clusteringDetails.dimensionalityReductionEnabled ? clusteringParams.reduce.kept_variance : null;
                }
                if (clusteringParams.outliers != null && clusteringParams.outliers.method != null) {
                    clusteringDetails.outlierDetectionMethod = clusteringParams.outliers.method.name();
                }
            }
        } catch (IOException e) {
            logger.debug("Could not read preprocessing details for tracking payload", e);
        } catch (Exception e) {
            logger.warn("Could not enrich preprocessing details for tracking payload", e);
        }
    }

    /**
     * Fills row counts that are still empty and records K-fold settings for clustering and for
     * prediction types other than deep hub and causal.
     */
    private static void enrichPayloadFromSplitDesc(TrainingDetails payload, FullModelId fmi) {
        try {
            SplitDesc splitDesc = fmi.getSplitDesc();
            if (splitDesc == null) return;

            // A row count is overwritten only while it is null or 0, so a value already set is
            // kept.
            if (payload.trainRows == null || payload.trainRows == 0) payload.trainRows = splitDesc.trainRows;
            if (payload.testRows == null || payload.testRows == 0) payload.testRows = splitDesc.testRows;
            if (payload.fullRows == null || payload.fullRows == 0) payload.fullRows = splitDesc.fullRows;

            if (splitDesc.params != null && !isDeepHub(payload) && !isCausal(payload)) {
                if (isTimeseriesPrediction(payload)) {
                    // A custom train/test split forces isKFold to false.
                    payload.isKFold = getOrCreateTimeseriesDetails(payload).customTrainTestSplit ? false : splitDesc.params.kfold;

                } else {
                    payload.isKFold = splitDesc.params.kfold;
                }
                // nFolds follows isKFold, e.g. kfold with 5 folds gives 5, otherwise null.
                payload.nFolds = payload.isKFold ? splitDesc.params.nFolds : null;
            }
        } catch (IOException e) {
            logger.debug("Could not read split details for tracking payload", e);
        } catch (Exception e) {
            logger.warn("Could not enrich split details for tracking payload", e);
        }
    }

    /**
     * The count is read only when the overrides file exists; a null params object or null
     * overrides list leaves overridesCount null.
     */
    private static void enrichPayloadFromOverrides(TrainingDetails payload, FullModelId fmi) {
        try {
            File overridesFile = fmi.getOverridesFile();
            if (!overridesFile.isFile()) return;

            MLOverridesParams overridesParams = fmi.getOverridesParams();
            payload.overridesCount = (overridesParams == null || overridesParams.overrides == null) ? null : overridesParams.overrides.size();
        } catch (IOException e) {
            logger.debug("Could not read overrides details for tracking payload", e);
        } catch (Exception e) {
            logger.warn("Could not enrich overrides details for tracking payload", e);
        }
    }

    /**
     * Python and library versions are copied only when the caller asks for them; row counts fill
     * any value still empty.
     */
    private static void enrichPayloadFromModelTrainInfo(TrainingDetails payload, FullModelId fmi, boolean includeVersions) {
        try {
            Optional<ModelTrainInfo> mti = fmi.getTrainModelInfo();
            if (mti.isEmpty()) return;

            ModelTrainInfo modelTrainInfo = mti.get();
            if (includeVersions) {
                payload.pythonVersion = modelTrainInfo.pythonVersion;
                payload.libraries = getLibrariesVersions(modelTrainInfo);
            }

            // Runs after enrichPayloadFromSplitDesc, so these fill only counts the split
            // descriptor left null or zero.
            if (payload.trainRows == null || payload.trainRows == 0) payload.trainRows = modelTrainInfo.trainRows;
            if (payload.testRows == null || payload.testRows == 0) payload.testRows = modelTrainInfo.testRows;
            if (payload.fullRows == null || payload.fullRows == 0) payload.fullRows = modelTrainInfo.fullRows;
        } catch (Exception e) {
            logger.warn("Could not enrich model train info details for tracking payload", e);
        }
    }

    /**
     * Counts the model's algorithm even when it has no train info; timings are added only when
     * train info exists.
     */
    private static void enrichPayloadWithAlgorithmAndTimings(TrainingDetails payload, FullModelId fmi) {
        try {
            String algorithm = fmi.getAlgorithmSlug();

            if (algorithm == null || algorithm.isEmpty()) return;

            // Increments the count, e.g. a second model with the same slug moves it from 1 to 2.
            payload.algorithms.put(algorithm, payload.algorithms.getOrDefault(algorithm, 0) + 1);

            Optional<ModelTrainInfo> mti = fmi.getTrainModelInfo();
            if (mti.isEmpty()) return;

            ModelTrainInfo modelTrainInfo = mti.get();

            // Phase times are summed per slug, e.g. 1200 and 800 ms of training give 2000; a
            // running sum of 0 stores nothing, so a phase that never took time produces no key.
            long preprocessingTime = payload.algorithmsPreprocessingTimeMs.getOrDefault(algorithm, 0L) + modelTrainInfo.preprocessingTime;
            if (preprocessingTime > 0) payload.algorithmsPreprocessingTimeMs.put(algorithm, preprocessingTime);

            long hyperparamsSearchTime = payload.algorithmsHyperparamSearchTimeMs.getOrDefault(algorithm, 0L) + modelTrainInfo.hyperparamsSearchTime;
            if (hyperparamsSearchTime > 0) payload.algorithmsHyperparamSearchTimeMs.put(algorithm, hyperparamsSearchTime);

            long trainingTime = payload.algorithmsTrainingTimeMs.getOrDefault(algorithm, 0L) + modelTrainInfo.trainingTime;
            if (trainingTime > 0) payload.algorithmsTrainingTimeMs.put(algorithm, trainingTime);

            // Total time is end minus start, or 0 when no end time is recorded, e.g. start 1000
            // and end 4500 give 3500; unlike the phase times it is stored even when 0.
            long totalTime = modelTrainInfo.endTime > 0 ? (modelTrainInfo.endTime - modelTrainInfo.startTime) : 0;
            payload.algorithmsTotalTimeMs.put(algorithm, payload.algorithmsTotalTimeMs.getOrDefault(algorithm, 0L) + totalTime);
        } catch (Exception e) {
            logger.warn("Could not enrich algorithms details for tracking payload", e);
        }
    }

    /**
     * Counts input features per "type__handling" key, both parts lower-cased, e.g. two input
     * features of one type with the same handling give that key 2; null, untyped, roleless or
     * non-input features and features without a recognized handling are skipped, and a null map
     * gives an empty result.
     */
    protected static Map<String, Integer> buildFeatureHandlingCounts(Map<String, FeaturePreprocessingParams> perFeature) {
        Map<String, Integer> counts = new HashMap<>();
        if (perFeature == null) return counts;

        for (FeaturePreprocessingParams feature : perFeature.values()) {
            if (feature == null || feature.type == null || feature.role == null || !feature.role.isInput()) {
                continue;
            }
            String handling = getFeatureHandlingKey(feature);
            if (handling == null) continue;

            String key = feature.type.name().toLowerCase() + "__" + handling;
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }

        return counts;
    }

    /**
     * Returns the lower-cased handling of the first matching feature subclass whose handling is
     * set, or null for any other subclass or an unset handling.
     */
    private static String getFeatureHandlingKey(FeaturePreprocessingParams feature) {
        if (feature instanceof CatFeaturePreprocessingParams catFeature && catFeature.category_handling != null) {
            return catFeature.category_handling.name().toLowerCase();
        }
        if (feature instanceof TextFeaturePreprocessingParams textFeature && textFeature.text_handling != null) {
            return textFeature.text_handling.name().toLowerCase();
        }
        if (feature instanceof NumFeaturePreprocessingParams numFeature && numFeature.numerical_handling != null) {
            return numFeature.numerical_handling.name().toLowerCase();
        }
        if (feature instanceof VectorFeaturePreprocessingParams vectorFeature && vectorFeature.vector_handling != null) {
            return vectorFeature.vector_handling.name().toLowerCase();
        }
        if (feature instanceof ImageFeaturePreprocessingParams imageFeature && imageFeature.image_handling != null) {
            return imageFeature.image_handling.name().toLowerCase();
        }
        return null;
    }

    /**
     * Keeps only listed packages present in the train info, each version read as a string; a null
     * package map gives an empty result.
     */
    private static Map<String, String> getLibrariesVersions(ModelTrainInfo modelTrainInfo) {
        Map<String, String> result = new HashMap<>();
        for (String library : LIBRARIES_TO_REPORT) {
            if (modelTrainInfo.packagesVersion != null && modelTrainInfo.packagesVersion.has(library)) {
                result.put(library, modelTrainInfo.packagesVersion.get(library).getAsString());
            }
        }
        return result;
    }

    /**
     * Lazily creates the sub-object so it exists only when an enricher needs it; the three helpers
     * below follow the same pattern for their own sub-objects.
     */
    private static TrainingDetailsTimeseries getOrCreateTimeseriesDetails(TrainingDetails payload) {
        if (payload.timeseriesDetails == null) payload.timeseriesDetails = new TrainingDetailsTimeseries();
        return payload.timeseriesDetails;
    }

    private static TrainingDetailsHyperparameterSearch getOrCreateHyperparameterSearchDetails(TrainingDetails payload) {
        if (payload.hyperparameterSearchDetails == null) payload.hyperparameterSearchDetails = new TrainingDetailsHyperparameterSearch();
        return payload.hyperparameterSearchDetails;
    }

    private static TrainingDetailsClustering getOrCreateClusteringDetails(TrainingDetails payload) {
        if (payload.clusteringDetails == null) payload.clusteringDetails = new TrainingDetailsClustering();
        return payload.clusteringDetails;
    }

    private static TrainingDetailsCausal getOrCreateCausalDetails(TrainingDetails payload) {
        if (payload.causalDetails == null) payload.causalDetails = new TrainingDetailsCausal();
        return payload.causalDetails;
    }

    /**
     * These four predicates compare predictionType only, so they are all false for clustering
     * tasks or while the type is still unknown.
     */
    private static boolean isDeepHub(TrainingDetails payload) {
        return payload.predictionType == PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION
                || payload.predictionType == PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION;
    }

    private static boolean isCausal(TrainingDetails payload) {
        return payload.predictionType == PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION
                || payload.predictionType == PredictionMLTask.PredictionType.CAUSAL_REGRESSION;
    }

    private static boolean isClassification(TrainingDetails payload) {
        return payload.predictionType == PredictionMLTask.PredictionType.MULTICLASS || payload.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION;
    }

    private static boolean isTimeseriesPrediction(TrainingDetails payload) {
        return payload.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST;
    }
}
