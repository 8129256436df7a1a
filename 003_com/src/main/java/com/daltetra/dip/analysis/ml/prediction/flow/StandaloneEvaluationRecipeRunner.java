/*
 * Runs a standalone evaluation recipe that scores an already-predicted dataset, with an optional
 * reference dataset for drift, and records the result as a new tabular evaluation in the recipe's
 * output evaluation store. run needs desc from setPayload and authCtx from init. run derives
 * metric settings, sets up the evaluation run, and guesses per-column preprocessing from a sample
 * of up to 10000 rows. It writes the JSON files the Python side reads, then launches a Python
 * module locally or in a Docker or Kubernetes container. Afterwards it merges diagnostics, may
 * copy the optimised threshold into the evaluation, and finalises the run; any failure inside the
 * Python step deletes the evaluation folder and rethrows.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.guess.DefaultPredictionGuesser;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.mlflow_project.apachecommons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Acts as a flow runnable, a recipe runner and a payload receiver; the payload carries the whole
 * evaluation description, and the recipe model supplies only the code env and container
 * selections.
 */
public class StandaloneEvaluationRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload {

    /**
     * Services below are injected by Spring autowiring and are used throughout run and by the
     * Python runner built inside it.
     */
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private KernelsModelEvaluationStoresService modelEvaluationStoresService;
    @Autowired private VariablesService variablesService;

    /**
     * Parsed in setPayload; run changes several of its fields (metrics, and the cleared lists when
     * there is no model) before writing it to desc.json, so the Python module sees the adjusted
     * values.
     */
    private StandaloneEvaluationRecipePayloadParams desc;
    private ResourcesGatherer gatherer = new ResourcesGatherer();

    /**
     * Captured in init and used for reading the input sample and for granting filesystem ACLs on
     * the evaluation and temp folders.
     */
    private AuthCtx authCtx;

    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;

    static {
        // Runs once when the class is loaded, before any instance is built.
        DKUMLUtils.loadClasses();
    }
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");

    /**
     * The cast requires the activity's subgraph to be a RecipeRunnableSubgraph; any other kind
     * throws ClassCastException here.
     */
    public StandaloneEvaluationRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();

        activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        // Replaces any previously parsed description; run reads only this field for the evaluation
        // settings.
        this.desc = JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
    }

    @Override
    public void init() {
        // The gatherer is created with the instance but gets its dependencies only here.
        SpringUtils.getInstance().autowire(gatherer);
        authCtx = authCtxService.getAuthCtx();
    }

    @Override
    public void run() throws Exception {
        // The "main" role is the data being evaluated; the "reference" role is optional and only
        // its first dataset is used, for drift.
        FlowDataset inputFDS = ((RecipeRunnableSubgraph)activity.getSubgraph()).getSingleSourceDatasetForRole("main");
        List<FlowDataset> referenceFDSs = ((RecipeRunnableSubgraph)activity.getSubgraph()).getSourceDatasetsForRole("reference");
        FlowDataset referenceFDS = referenceFDSs.isEmpty() ? null : referenceFDSs.get(0);
        // Checked before any dataset lookup so a missing main input fails with a clear message.
        if (inputFDS == null) {
            throw ErrorContext.iae("Missing input dataset in standalone evaluation recipe");
        }
        Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);
        // getOrNull lets a dangling reference behave like no reference, so later drift-related
        // steps are skipped.
        Dataset referenceDataset = referenceFDS != null ? referenceFDS.getOrNull(datasetsDAO) : null;

        String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
        String referenceDatasetSmartName = referenceDataset == null ? null : referenceDataset.getSmartName(recipe.getProjectKey());
        // Either folder id may be null; null ids are sent as empty strings to the local module and
        // omitted from the container payload.
        String managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        String referenceManagedFolderSmartId = PredictionRecipesUtils.getReferenceManagedFolderSmartNameOrNull(recipe);

        // Only the first custom-metric problem is reported; the run stops before anything is
        // written to the evaluation store.
        List<InfoMessage> customMetricsErrors = PredictionService.checkCustomMetricParams(desc.customEvaluationMetrics);
        if (!customMetricsErrors.isEmpty()) {
            throw new IllegalArgumentException(customMetricsErrors.get(0).toString());
        }

        variablesService.getForProject(recipe.getProjectKey());

        // The input dataset schema is used as-is and written as preparation_output_schema.json for
        // the Python side.
        Schema preparationOSchemaToUse = inputDataset.getSchema();

        // The evaluation store is the recipe's single "main" output, resolved relative to the
        // recipe's project.
        SerializedRecipe.RecipeOutput evaluationStoreRole = recipe.getModel().getSingleOutput("main");

        AnyLoc evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), evaluationStoreRole.ref);


        // Without a model only drift is computed; emptying classes and probas makes the
        // proba-column and target-remapping loops below add nothing.
        if (!desc.hasModel) {
            logger.info("No model was selected, only drift will be computed.");
            desc.dontComputePerformance = true;
            desc.classes = Lists.newArrayList();
            desc.probas = Lists.newArrayList();
            desc.isProbaAware = false;
        }

        // Picks the evaluation metric from the prediction type. For example, a binary task with
        // probabilities gets ROC_AUC and without them ACCURACY; regression always gets R2. Only
        // binary gets F1 as the threshold metric, and only when none was set.
        switch (desc.predictionType) {
            case BINARY_CLASSIFICATION:
                desc.metricParams.evaluationMetric = desc.isProbaAware ? MetricParams.EvaluationMetric.ROC_AUC : MetricParams.EvaluationMetric.ACCURACY;
                if (desc.metricParams.thresholdOptimizationMetric == null) {
                    desc.metricParams.thresholdOptimizationMetric = MetricParams.ThresholdOptimizationMetric.F1;
                }
                break;
            case MULTICLASS:
                desc.metricParams.evaluationMetric = desc.isProbaAware ? MetricParams.EvaluationMetric.ROC_AUC : MetricParams.EvaluationMetric.ACCURACY;
                break;
            case REGRESSION:
                desc.metricParams.evaluationMetric = MetricParams.EvaluationMetric.R2;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        // Partition lists are passed on for label computation and data typing; the reference list
        // stays null when there is no reference dataset.
        List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFDS);
        List<Partition> referencePartitions = referenceFDS != null ? subgraph.getSourcePartitions(referenceFDS) : null;

        // Model, input data and train data descriptors come mostly straight from the payload; only
        // the input data descriptor is computed from the dataset and its partitions.
        KernelsModelEvaluationStoresService.ModelTypeAndParams modelTypeAndParams = new KernelsModelEvaluationStoresService.ModelTypeAndParams();
        modelTypeAndParams.type = desc.modelType;
        modelTypeAndParams.params = desc.modelParams;
        KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);
        KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams = new KernelsModelEvaluationStoresService.DataTypeAndParams();
        trainDataTypeAndParams.type = desc.trainDataType;
        trainDataTypeAndParams.params = desc.trainDataParams;
        // Collects everything the evaluation record stores about the run; it is passed to
        // setupTabularRun below.
        KernelsModelEvaluationStoresService.TabularEvaluationModelInfo evaluationModelInfo = new KernelsModelEvaluationStoresService.TabularEvaluationModelInfo();
        evaluationModelInfo.evaluationId = desc.evaluationId;
        evaluationModelInfo.name = desc.name;
        evaluationModelInfo.thresholdAutoOptimized = desc.autoOptimizeThreshold;
        evaluationModelInfo.activeClassifierThreshold = desc.activeClassifierThreshold;
        evaluationModelInfo.metricParams = desc.metricParams;
        evaluationModelInfo.predictionType = desc.predictionType;
        evaluationModelInfo.predictionVariable = desc.predictionVariable;
        evaluationModelInfo.targetVariable = desc.targetVariable;
        evaluationModelInfo.weightsVariable = desc.weightsVariable;
        evaluationModelInfo.outputProbabilities = desc.isProbaAware;
        evaluationModelInfo.limitSampling = desc.limitSampling;
        evaluationModelInfo.hasModel = desc.hasModel;
        evaluationModelInfo.hasTextDrift = desc.hasTextDrift;
        evaluationModelInfo.textDriftParams = desc.textDriftParams;
        evaluationModelInfo.hasImageDrift = desc.hasImageDrift;
        evaluationModelInfo.imageDriftParams = desc.imageDriftParams;
        evaluationModelInfo.managedFolderSmartId = managedFolderSmartId;
        evaluationModelInfo.evaluateRecipeParams = new KernelsModelEvaluationStoresService.EvaluateRecipeParams(desc.dontComputePerformance, desc.probas, desc.classes, desc.features, desc.isProbaAware);
        // Proba columns are indexed by position in desc.probas, and each entry's value is the
        // column name. For example, probas [(a, p_a), (b, p_b)] gives index 0 for column p_a and
        // index 1 for column p_b.
        if (desc.isProbaAware && (desc.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION || desc.predictionType == PredictionMLTask.PredictionType.MULTICLASS)) {
            evaluationModelInfo.probaColumns = Lists.newArrayList();
            for (SimpleKeyValue proba: desc.probas) {
                evaluationModelInfo.probaColumns.add(new TabularModelEvaluation.EvaluationModelInfoProba(evaluationModelInfo.probaColumns.size(), proba.value));
            }
        }

        // Serialised only when a reference exists; null tells the label helper there is no
        // reference.
        SerializedDataset serializedReferenceDataset = referenceDataset == null ? null : referenceDataset.serialize();

        // Per-column drift handling is forwarded only when treatDataDriftColumnHandling is set;
        // otherwise null is passed.
        evaluationModelInfo.labels = EvaluationLabelsHelper.getEvaluationTimeLabels_T(recipe.getProjectKey(), null, inputDataset.serialize(), serializedReferenceDataset, desc.labels, inputPartitions,
                desc.treatDataDriftColumnHandling ? desc.dataDriftColumnHandling : null);

        // The store must already exist; setupTabularRun creates the new evaluation whose main
        // folder receives all JSON files written below.
        ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
        TabularModelEvaluation modelEvaluation = modelEvaluationStoresService.setupTabularRun(mes, modelTypeAndParams, datasetTypeAndParams, trainDataTypeAndParams, evaluationModelInfo, referenceDatasetSmartName);
        File evaluationStoreFolder = modelEvaluation.ref.getMainFolder();

        // Loads at most the first 10000 rows sequentially into memory; these rows drive type
        // inference and feature guessing only, while the Python side reads the dataset itself.
        MemTable table = new MemTable();
        SingleThreadPusherToMemTable pusher = new SingleThreadPusherToMemTable(authCtx, inputDataset, table, false);

        DatasetSelectionToMemTable ret = new DatasetSelectionToMemTable();
        ret.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        ret.maxRecords = 10000L;
        pusher.setDatasetSelection(ret);
        pusher.push();
        TypeInferrer2 inferrer = new TypeInferrer2();
        // Infers column types on the sample so the guesser below works from detected meanings
        // rather than raw strings.
        inferrer.processForExplore(inputDataset.getFullName(), table, inputDataset.getSchema());

        // A throwaway task used only to configure the guesser; the target name is a placeholder
        // string, and target and weight roles are set per column below from desc.
        SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
        task.backendType = MLTask.BackendType.PY_MEMORY;
        task.taskType = MLTask.MLTaskType.PREDICTION;
        task.predictionType = desc.predictionType;
        task.targetVariable = "__not_a_column__";
        DefaultPredictionGuesser guesser = new DefaultPredictionGuesser(task, table);

        Map<String, FeaturePreprocessingParams> features = Maps.newHashMap();
        // Iterates over a copy of the column list.
        for (MemColumn column: Lists.newArrayList(table.columnsList)) {
            // Columns skipped here get no entry in per_feature at all.
            if (evaluationModelInfo.probaColumns != null && evaluationModelInfo.probaColumns.stream()
                    .anyMatch(probaCol -> StringUtils.equals(probaCol.column, column.getName()))
                    || column.getName().equals(desc.predictionVariable)) {
                // proba and prediction columns are not treated like regular features
                continue;
            }
            // The default guess comes from the sampled values; the target and weights columns are
            // then marked by name.
            FeaturePreprocessingParams guessed = guesser.guessSingleFeature(column);
            if (column.getName().equals(desc.targetVariable)) {
                guessed.role = FeaturePreprocessingParams.Role.TARGET;
            } else if (column.getName().equals(desc.weightsVariable)) {
                guessed.role = FeaturePreprocessingParams.Role.WEIGHT;
            }

            // When several entries in desc.features share a name, the last one wins.
            FeaturePreprocessingParams guessOverride = null;
            for (FeaturePreprocessingParams feature: desc.features) {
                if (column.getName().equals(feature.name)) {
                    guessOverride = feature;
                }
            }

            // A type override re-guesses the column with that type. The new object replaces the
            // earlier guess, so a TARGET or WEIGHT role set above is kept only if the override
            // also gives a role.
            if (guessOverride != null) {
                if (guessOverride.type != null) {
                    switch(guessOverride.type) {
                        case NUMERIC:
                            guessed = guesser.guessNumerical(column);
                            break;
                        case CATEGORY:
                            guessed = guesser.guessCategorical(column);
                            break;
                        // Text and image overrides are forced to INPUT with no auto reason, so
                        // they take part in drift instead of being rejected.
                        case TEXT:
                            guessed = guesser.guessText(column);
                            guessed.role = FeaturePreprocessingParams.Role.INPUT;
                            guessed.autoReason = null;
                            break;
                        case IMAGE:
                            guessed = guesser.guessImage(column, desc.imageDriftParams.embeddingModelId);
                            guessed.role = FeaturePreprocessingParams.Role.INPUT;
                            guessed.autoReason = null;
                            break;
                        // Any other override type falls back to a categorical guess with a
                        // warning.
                        default:
                            logger.warnV("Column %s has a feature type %s. Only Numeric, Categorical and Text are supported. It will be treated as Categorical.", column.getName(), guessOverride.type.name());
                            guessed = guesser.guessCategorical(column);
                            break;
                    }
                }
                // An explicit role override is applied last and beats every role set earlier for
                // this column.
                if (guessOverride.role != null) {
                    guessed.role = guessOverride.role;
                }
            }

            // Per-column drift settings come from the payload map, keyed by column name; a missing
            // entry means no special handling.
            DriftParams.PerColumnDriftParam driftHandling = desc.dataDriftColumnHandling.get(column.getName());
            // A text column becomes an INPUT when text drift is on globally or when its own
            // handling is enabled as TEXT.
            if (guessed.type.equals(FeaturePreprocessingParams.FeatureType.TEXT) && (desc.hasTextDrift || driftHandling != null && driftHandling.enabled && driftHandling.handling.equals(DriftParams.ColumnHandling.TEXT))) {
                guessed.role = FeaturePreprocessingParams.Role.INPUT;
                guessed.autoReason = null;
            }

            // Enabled IMAGE handling re-guesses the column as an image whatever its earlier type,
            // using the configured embedding model.
            if (driftHandling != null && driftHandling.enabled && driftHandling.handling.equals(DriftParams.ColumnHandling.IMAGE)) {
                guessed = guesser.guessImage(column, desc.imageDriftParams.embeddingModelId);
                guessed.role = FeaturePreprocessingParams.Role.INPUT;
                guessed.autoReason = null;
            }

            features.put(column.getName(), guessed);
        }

        // The target remapping numbers classes by position. For example, classes [no, yes] map no
        // to 0 and yes to 1. With probabilities the proba keys are used instead of desc.classes.
        // Regression keeps an empty list.
        ResolvedClassicalPredictionPreprocessingParams rppp = new ResolvedClassicalPredictionPreprocessingParams();
        rppp.per_feature = features;
        rppp.target_remapping = Lists.newArrayList();
        switch (desc.predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                if (desc.isProbaAware) {
                    for (SimpleKeyValue c: desc.probas) {
                        rppp.target_remapping.add(new PredictionPreprocessingParams.MappingValue(c.key, rppp.target_remapping.size(), 1));
                    }
                } else {
                    for (String c: desc.classes) {
                        rppp.target_remapping.add(new PredictionPreprocessingParams.MappingValue(c, rppp.target_remapping.size(), 1));
                    }
                }
                break;
            case REGRESSION:
                // Nothing to do here
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        // Written into the evaluation folder, where the Python step expects the resolved
        // preprocessing.
        JSON.prettyToFile(rppp, new File(evaluationStoreFolder, "rpreprocessing_params.json"));

        // Only the classification perf records whether probabilities are available; regression
        // perf gets no extra field.
        PredictionModelIntrinsicPerf iperf = null;
        switch (desc.predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                iperf = new ClassificationModelIntrinsicPerf();
                ((ClassificationModelIntrinsicPerf)iperf).probaAware = desc.isProbaAware;
                break;
            case REGRESSION:
                iperf = new RegressionModelIntrinsicPerf();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        // In error mode these checks throw IllegalArgumentException; otherwise they only log
        // warnings and the run goes on.
        checkTextDriftConfig();
        checkImageDriftConfig(managedFolderSmartId, referenceManagedFolderSmartId);

        JSON.prettyToFile(iperf, new File(evaluationStoreFolder, "iperf.json"));

        // Grants access on the evaluation folder before the Python process writes into it.
        FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true, evaluationStoreFolder);

        // The temp folder is removed when the try block exits; the catch deletes the evaluation
        // folder on any failure inside it and rethrows.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
            // Written after every change to desc above, so the Python module reads the final
            // settings.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            // The reference schema file exists only when a reference dataset was resolved,
            // matching the empty path sent otherwise.
            if (referenceDatasetSmartName != null) {
                JSON.prettyToFile(referenceDataset.getSchema(), new File(outputTmpDir, "reference_dataset_schema.json"));
            }

            // Reports the Python engine on the current activity summary.
            JobContext.getCurrentActivitySummary().engineType = "PYTHON";
            // Anonymous runner that reuses the base class's Python launching helpers; it captures
            // the smart names, folders and temp dir computed above.
            AbstractPythonRecipeRunner runner = new AbstractPythonRecipeRunner(activity) {
                @Override
                public void run() throws Exception {
                    // Some files are written in the output temp dir
                    FilesystemACLUtils.grantFSFullACLs(StandaloneEvaluationRecipeRunner.this.authCtx, projectKey, outputTmpDir);

                    // The additional logs dir is passed only to the Kubernetes launch; the main
                    // log file is used for both container kinds.
                    File additionalLogsDir = FlowJobUtils.getJobMadeDir("evaluation-recipe", "additional-logs");
                    File mainLogFile = FlowJobUtils.getJobTouchedFile("evaluation-recipe", "python.log");

                    // Code env and container choices are read from the recipe's own params, not
                    // from the payload; a null container config means local execution.
                    StandaloneEvaluationRecipeParams params = recipe.getModel().getParamsAs(StandaloneEvaluationRecipeParams.class);
                    String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), params.envSelection);
                    CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
                    ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), params.containerSelection);
                    StandaloneEvaluationRecipeRunner.logger.info( "Run standalone evaluation in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " and container " + (containerConfig == null ? "local" : containerConfig.name));

                    // Local run: the module receives nine positional arguments whose order it
                    // depends on; absent optional values are passed as empty strings to keep the
                    // positions fixed.
                    if (containerConfig == null) {
                        executeModule(envName, outputTmpDir, "daltetra.doctor.evaluation.reg_standalone_evaluation_recipe", new String[]{
                            inputDatasetSmartName,
                            managedFolderSmartId == null ? "" : managedFolderSmartId,
                            referenceManagedFolderSmartId == null ? "" : referenceManagedFolderSmartId,
                            new File(outputTmpDir, "desc.json").getAbsolutePath(),
                            new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                            evaluationStoreFolder.getAbsolutePath(),
                            referenceDatasetSmartName == null ? "" : referenceDatasetSmartName,
                            referenceDatasetSmartName == null ? "" : new File(outputTmpDir, "reference_dataset_schema.json").getAbsolutePath(),
                            outputTmpDir.getAbsolutePath()});

                    } else {
                        // Both the evaluation folder and the temp folder are given as readable and
                        // writable paths, since the container reads inputs from one and writes
                        // results to both.
                        ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                        List<String> readableAndWritablePaths = Arrays.asList(
                            evaluationStoreFolder.getAbsolutePath(),
                            outputTmpDir.getAbsolutePath());
                        // In container mode optional values are left out of the payload instead of
                        // being sent as empty strings.
                        JsonObject payload = new JsonObject();
                        payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
                        if (managedFolderSmartId != null) {
                            payload.addProperty("managedFolderSmartId", managedFolderSmartId);
                        }
                        if (referenceManagedFolderSmartId != null) {
                            payload.addProperty("referenceManagedFolderSmartId", referenceManagedFolderSmartId);
                        }
                        if (referenceDatasetSmartName != null) {
                            payload.addProperty("referenceDatasetSmartName", referenceDatasetSmartName);
                        }
                        payload.addProperty("evaluationStoreFolder", evaluationStoreFolder.getAbsolutePath());
                        // The launch depends on the container kind; the same payload and path
                        // lists are used for DOCKER and KUBERNETES.
                        switch(containerConfig.type) {
                            case DOCKER:
                                executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, evaluationStoreFolder, mainLogFile,
                                    outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON,
                                    payload.toString(), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths);
                                break;
                            case KUBERNETES:
                                executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, evaluationStoreFolder, mainLogFile,
                                    additionalLogsDir, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON,
                                    payload.toString(), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths,
                                    new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                        // Lets a Kubernetes out-of-memory kill be reported with
                                        // the evaluation-specific error code.
                                        @Override
                                        public InfoMessage.MessageCode codeForOOMKilled() {
                                            return RecipeCodes.ERR_RECIPE_ML_EVALUATION_K8S_OOM;
                                        }
                                    });
                                break;
                        }
                    }
                }

                @Override
                public void init() throws Exception {
                    // Nothing to do
                }
            };
            // The runner is autowired, initialised and run synchronously, so the code after it
            // sees the Python results already on disk.
            SpringUtils.getInstance().autowire(runner);
            runner.init();
            runner.run();

            // Diagnostics are optional; when present they are merged into the activity warnings
            // and copied into the evaluation's files.
            File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, "ml_diagnostics.json");
            if (diagnosticsFile.exists()) {
                MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
                mlDiagnostics.mergeIntoWarnings(activity.warnContext);
                FileUtils.copyFile(diagnosticsFile, modelEvaluation.ref.getEvaluationFile("ml_diagnostics.json"));
            }
        } catch (Exception e) {
            // Deleting the folder keeps a failed evaluation out of the store before the exception
            // is rethrown.
            if (evaluationStoreFolder != null) {
                logger.warn("Fail to evaluate model, cleaning up evaluation store folder");
                DKUFileUtils.forceDelete(evaluationStoreFolder);
            }
            throw e;
        }
        // For probability-aware binary runs with auto-optimised threshold, the threshold actually
        // used by the Python side is copied from perf.json into _evaluation.json. This step is
        // skipped when perf.json was not produced.
        if (desc.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION && desc.isProbaAware && desc.autoOptimizeThreshold) {
            File perfFile = new File(evaluationStoreFolder, "perf.json");
            if (perfFile.exists()) {
                BinaryClassificationModelPerf perf = JSON.parseFile(perfFile, BinaryClassificationModelPerf.class);
                File evaluationFile = new File(evaluationStoreFolder, "_evaluation.json");
                TabularModelEvaluation evaluation = JSON.parseFile(evaluationFile, TabularModelEvaluation.class);
                evaluation.activeClassifierThreshold = perf.usedThreshold;
                JSON.prettyToFile(evaluation, evaluationFile);
            }
        }
        // Records the new evaluation id on the output's target status.
        activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;

        // If a reference was given but no data drift metrics came out, the run warns rather than
        // fails, unless drift failures are errors.
        if (referenceDataset != null && !desc.treatDriftFailureAsError && !modelEvaluation.ref.hasDataEvaluationMetrics()) {
            activity.warnContext.addWarning(WarningsContext.WarningType.DATA_DRIFT_COMPUTATION_ERROR, "Failed to compute input data drift", logger);
        }
        // Finalised only after all files in the evaluation folder are written and adjusted.
        modelEvaluationStoresService.finaliseRun(modelEvaluation);
    }

    /**
     * Checks text drift settings only when text drift is on; a missing params object and a missing
     * embedding model are reported separately.
     */
    private void checkTextDriftConfig() {
        if (desc.hasTextDrift) {
            if (desc.textDriftParams == null) {
                handleDriftFailure("The text drift parameters cannot be null with the text drift enabled. Please review your recipe configuration.");
            } else if (desc.textDriftParams.embeddingModelId == null) {
                handleDriftFailure("No text embedding model is selected, whereas the text drift is enabled. Please review your recipe configuration.");
            }
        }
    }

    /**
     * All image checks run independently, so in warning mode several problems can be logged
     * together, while in error mode the first failing check throws.
     */
    private void checkImageDriftConfig(String managedFolderSmartId, String referenceManagedFolderSmartId) {
        if (desc.hasImageDrift) {
            if (desc.imageDriftParams == null) {
                handleDriftFailure("The image drift parameters cannot be null with the image drift enabled. Please review your recipe configuration.");
            } else if (desc.imageDriftParams.embeddingModelId == null) {
                handleDriftFailure("No image embedding model is selected, whereas the image drift is enabled. Please review your recipe configuration.");
            }
            if (StringUtils.isBlank(managedFolderSmartId)) {
                handleDriftFailure("Image drift can not be computed: No Evaluation Data folder is found. Please review your recipe configuration.");
            }
            if (StringUtils.isBlank(referenceManagedFolderSmartId)) {
                handleDriftFailure("Image drift can not be computed: No Reference Data folder is found. Please review your recipe configuration.");
            }
        }
    }

    /**
     * Central switch between the two drift-failure modes: logs an error and throws
     * IllegalArgumentException when treatDriftFailureAsError is set, otherwise logs a warning and
     * returns.
     */
    private void handleDriftFailure(String customErrMessage) throws IllegalArgumentException {
        if (desc.treatDriftFailureAsError) {
            logger.error(customErrMessage);
            throw new IllegalArgumentException(customErrMessage);
        } else {
            logger.warn(customErrMessage);
        }
    }
}
