/*
 * Static helpers for ML tasks: they check prediction and clustering settings before saving or
 * training, find a Hive database from the datasets a task reads, and write a session's settings to
 * disk as JSON. checkPredictionTaskBeforeTraining runs a GPU check and then the save-time checks.
 * The save-time checks cover preprocessing and split settings, then dispatch on the task's
 * concrete subclass to a checkPredictionTask overload, and most overloads call
 * checkPerFeaturePreprocessing. Every check stops at the first problem by throwing. The only
 * shared state is the logger.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClustersFacts;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DKUMLUtils {

    private static final Logger logger = Logger.getLogger("dku.ml.utils");

    /**
     * Hands each listed class to DKUtils.forceInit. For the pre- and post-train modeling params,
     * the nested JsonAdapterInit classes are listed rather than the outer classes.
     */
    public static void loadClasses() {
        DKUtils.forceInit(ScriptStep.class);
        DKUtils.forceInit(FeaturePreprocessingParams.class);
        DKUtils.forceInit(AbstractPredictionTrainingRecipePayloadParams.class);
        DKUtils.forceInit(CustomMetricResult.class);
        DKUtils.forceInit(AbstractPredictionScoringRecipePayloadParams.class);

        DKUtils.forceInit(DeepHubPreTrainModelingParams.class);

        DKUtils.forceInit(MLTask.class);
        DKUtils.forceInit(PreTrainModelingParams.JsonAdapterInit.class);
        DKUtils.forceInit(PostTrainModelingParams.JsonAdapterInit.class);

        DKUtils.forceInit(ClustersFacts.ClusterFact.class);

        DKUtils.forceInit(ResolvedCoreParams.class);
        DKUtils.forceInit(ResolvedPreprocessingParams.class);
    }

    /**
     * The training-only GPU check runs first, so a bad GPU config fails before any of the
     * save-time checks are reached.
     */
    public static void checkPredictionTaskBeforeTraining(PredictionMLTask task) throws Exception {
        checkOnlyBeforeTraining(task);
        checkPredictionTaskBeforeSaving(task);
    }

    private static void checkOnlyBeforeTraining(PredictionMLTask task) throws IllegalArgumentException {
        // checkPredictionTaskBeforeSaving never calls this, so the GPU config is only checked
        // against the backend type on the training path.
        task.gpuConfig.validate(task.backendType);
    }

    public static void checkPredictionTaskBeforeSaving(PredictionMLTask task) throws Exception {
        // The preprocessing params must be non-null here because per_feature is read from them
        // further down when checking the rebalance column.
        ErrorContext.checkNotNull(task.getPreprocessingParams(), "No preprocessing settings");

        if (task.splitParams == null) {
            throw ErrorContext.iae("No split params");
        }
        // Only the two-dataset explicit filtering policy needs eftdTest; under any other policy it
        // may be null.
        if (task.splitParams.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS) {
            if (task.splitParams.eftdTest == null) {
                throw ErrorContext.iae("Test set is not specified, please change the settings.");
            }
        }
        // This matches on the start of the enum name, so every sampling method whose name begins
        // with CLASS_REBALANCE needs its column to be a key of per_feature. ssdSelection and
        // samplingMethod are used without null checks.
        if (task.splitParams.ssdSelection.samplingMethod.toString().startsWith("CLASS_REBALANCE")) {
            String col = task.splitParams.ssdSelection.column;
            if (!task.getPreprocessingParams().per_feature.containsKey(col)) {
                throw ErrorContext.iae("The column chosen for class rebalancing does not exist !");
            }
        }

        // The casts make the compiler pick the matching checkPredictionTask overload. Any
        // PredictionMLTask subclass not listed here is rejected with its simple class name.
        if (task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            checkPredictionTask((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task);
        } else if (task instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
            checkPredictionTask((SingleTargetPredictionMLTask.DeepHubPredictionMLTask) task);
        } else if (task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
            checkPredictionTask((SingleTargetPredictionMLTask.CausalPredictionMLTask) task);
        } else if (task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            checkPredictionTask((SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task);
        } else if (task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            checkPredictionTask((MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) task);
        } else {
            throw ErrorContext.iae("Unsupported PredictionMLTask: " + task.getClass().getSimpleName());
        }
    }

    /**
     * The DeepHub check needs only non-null modeling settings and the DEEP_HUB backend. It does no
     * per-feature preprocessing check.
     */
    public static void checkPredictionTask(SingleTargetPredictionMLTask.DeepHubPredictionMLTask task)
            throws Exception {

        ErrorContext.checkNotNull(task.modeling, "No modeling settings");
        if (task.backendType != MLTask.BackendType.DEEP_HUB) {
            throw ErrorContext.iae("Unsupported backend for DeepHub: " + task.backendType);
        }
    }

    /**
     * Per-feature checks run first, so a feature error is reported before a missing modeling
     * setting or a wrong backend. Only PY_MEMORY is accepted.
     */
    public static void checkPredictionTask(SingleTargetPredictionMLTask.CausalPredictionMLTask task) throws Exception {
        checkPerFeaturePreprocessing(task.preprocessing.per_feature, task);
        ErrorContext.checkNotNull(task.modeling, "No modeling settings");
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw ErrorContext.iae("Unsupported backend for Causal prediction: " + task.backendType);
        }
    }

    /**
     * Every backend except VERTICA passes. VERTICA fails with a coded exception that names the
     * task and its id.
     */
    public static void checkPredictionTask(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task)
            throws Exception {
        checkPerFeaturePreprocessing(task.preprocessing.per_feature, task);
        ErrorContext.checkNotNull(task.modeling, "No modeling settings");

        if (task.backendType == MLTask.BackendType.VERTICA) {
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED,
                    "ML Task \"" + task.name + "\" (id=" + task.id + ") check failed");
        }
    }

    /**
     * Timeseries forecasting skips the per-feature check and accepts only the PY_MEMORY backend.
     */
    private static void checkPredictionTask(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task)
            throws Exception {
        ErrorContext.checkNotNull(task.modeling, "No modeling settings");
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw ErrorContext.iae("Unsupported backend for timeseries forecasting:" + task.backendType);
        }
    }

    /**
     * Multi-target regression adds two checks on top of the usual ones: a whitelist of feature
     * reduction methods, and a ban on IMPACT category handling for input features.
     */
    private static void checkPredictionTask(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task)
            throws Exception {
        checkPerFeaturePreprocessing(task.preprocessing.per_feature, task);
        ErrorContext.checkNotNull(task.modeling, "No modeling settings");
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw ErrorContext.iae("Unsupported backend for multi-target regression:" + task.backendType);
        }
        // feature_selection_params is used without a null check. NONE, PCA and ICA are the only
        // methods that pass.
        TabularPredictionPreprocessingParams.FeatureSelectionMethod featureReductionMethod = task.preprocessing.feature_selection_params.method;
        if (featureReductionMethod != TabularPredictionPreprocessingParams.FeatureSelectionMethod.NONE
                && featureReductionMethod != TabularPredictionPreprocessingParams.FeatureSelectionMethod.PCA
                && featureReductionMethod != TabularPredictionPreprocessingParams.FeatureSelectionMethod.ICA) {
            throw ErrorContext
                    .iae("Unsupported feature reduction for multi-target regression: " + featureReductionMethod
                            + ". Supported methods are NONE, PCA and ICA.");
        }

        for (Map.Entry<String, FeaturePreprocessingParams> featurePreprocessing : task.preprocessing.per_feature
                .entrySet()) {
            String featureName = featurePreprocessing.getKey();
            FeaturePreprocessingParams preprocessingParams = featurePreprocessing.getValue();

            // Only input features are checked, so a categorical feature with IMPACT handling but a
            // non-input role is accepted.
            if (!preprocessingParams.role.isInput()) {
                continue;
            }

            if (preprocessingParams instanceof CatFeaturePreprocessingParams) {
                CatFeaturePreprocessingParams catFeatureParams = (CatFeaturePreprocessingParams) preprocessingParams;
                // The first offending feature in the map's iteration order is the one named in the
                // error.
                if (catFeatureParams.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT) {
                    throw ErrorContext.iae("Unsupported category handling for multi-target regression on feature "
                            + featureName + ": Target encoding. Please choose another category handling.");
                }
            }
        }
    }

    /**
     * Unlike the prediction path, a null preprocessing is reported here by an explicit check. The
     * per-feature checks then run before the VERTICA rejection.
     */
    public static void checkClusteringTask(ClusteringMLTask task) throws Exception {
        if (task.preprocessing == null) {
            throw ErrorContext.iae("No preprocessing settings");
        }

        checkPerFeaturePreprocessing(task.preprocessing.per_feature, task);

        if (task.backendType == MLTask.BackendType.VERTICA) {
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED,
                    "ML Task \"" + task.name + "\" (id=" + task.id + ") check failed");
        }
    }

    /**
     * Runs every feature's own check in map order and requires at least one feature with an input
     * role. An empty map therefore fails with "No input feature". On any failure it logs the
     * settings as pretty JSON and rethrows the same exception.
     */
    private static void checkPerFeaturePreprocessing(Map<String, FeaturePreprocessingParams> fpps, MLTask task)
            throws Exception {
        try {
            boolean hasInputs = false;

            for (Map.Entry<String, FeaturePreprocessingParams> featurePreprocessing : fpps.entrySet()) {
                FeaturePreprocessingParams preprocessingParams = featurePreprocessing.getValue();
                String featureName = featurePreprocessing.getKey();

                if (preprocessingParams.role.isInput())
                    hasInputs = true;

                // The check runs on every feature, inputs or not, so a non-input feature with
                // invalid settings still fails the task.
                preprocessingParams.check(featureName, task);
            }

            if (!hasInputs) {
                throw ErrorContext.iae("No input feature is selected, please edit the settings");
            }
        } catch (Exception e) {
            logger.error("Invalid ML task (feature settings)");
            // Catching Throwable here means a failure while printing fpps cannot replace the
            // original exception, which is rethrown below.
            try {
                logger.info(JSON.prettyLog(fpps));
            } catch (Throwable t) {
                logger.error("Failed to print feature settings");
            }
            throw e;
        }

    }

    /**
     * The split policy decides which dataset names are searched. For two datasets the train set is
     * tried before the test set. An unknown policy throws an Error.
     */
    public static String getHiveDb(AnalysisCoreParams acp, MLTask task, DatasetsDAO datasetsDAO, SplitParams params)
            throws IOException {
        switch (params.ttPolicy) {
        case EXPLICIT_FILTERING_SINGLE_DATASET:
            return getHiveDb(acp, task, datasetsDAO, params.efsdDatasetSmartName);
        case EXPLICIT_FILTERING_TWO_DATASETS:
            return getHiveDb(acp, task, datasetsDAO, params.eftdTrain.datasetSmartName,
                    params.eftdTest.datasetSmartName);
        case SPLIT_SINGLE_DATASET:
            return getHiveDb(acp, task, datasetsDAO, params.ssdDatasetSmartName);
        default:
            throw new Error("Unreachable (unknown split policy)");
        }
    }

    public static String getHiveDb(AnalysisCoreParams acp, MLTask task, DatasetsDAO datasetsDAO,
            ClusteringMLTask.ClusterSampling params) throws IOException {
        return getHiveDb(acp, task, datasetsDAO, params.datasetSmartName);
    }

    /**
     * Returns null when sparkUseGlobalMetastore is off. Otherwise it walks the names in order and
     * returns the first non-blank database found. For example, with ("train", "test"), where train
     * cannot use Hive and test resolves to "db1", the result is "db1". hiveDb is not reset between
     * names, so when none is non-blank the last value assigned is returned, which may be blank or
     * null.
     */
    public static String getHiveDb(AnalysisCoreParams acp, MLTask task, DatasetsDAO datasetsDAO, String... smartNames)
            throws IOException {
        String hiveDb = null;
        if (task.sparkParams.sparkUseGlobalMetastore) {
            for (String smartName : smartNames) {

                // Each name is resolved against acp.projectKey, and a dataset that is not found
                // makes getMandatory fail.
                SerializedDataset sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(acp.projectKey, smartName));
                if (DatasetInspector.canHive(sd)) {
                    hiveDb = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(Dataset.fromSerialized(sd));
                }
                if (StringUtils.isNotBlank(hiveDb)) {
                    return hiveDb;
                }
            }
        }
        return hiveDb;
    }

    /**
     * Builds the resolved core params from the task for the project, then delegates to the
     * overload that writes the files.
     */
    public static void dumpParamsOnDisk(AnalysisCoreParams acp, MLTaskLoc taskLoc, MLTask task, String sessionId)
            throws IOException {
        ResolvedCoreParams rccp = task.buildResolvedCoreParams(acp.projectKey);
        dumpParamsOnDisk(acp, taskLoc, task, sessionId, rccp);
    }

    /**
     * Writes the task, the resolved core params and acp.script into the session folder given by
     * MLPaths, as mltask.json, core_params.json and script.json.
     */
    public static void dumpParamsOnDisk(AnalysisCoreParams acp, MLTaskLoc taskLoc, MLTask task, String sessionId,
            ResolvedCoreParams rccp) throws IOException {
        File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);

        JSON.prettyToFile(task, new File(sessionFolder, "mltask.json"));

        JSON.prettyToFile(rccp, new File(sessionFolder, "core_params.json"));

        JSON.prettyToFile(acp.script, new File(sessionFolder, "script.json"));
    }
}
