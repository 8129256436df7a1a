/*
 * Runs a flow job step that evaluates a saved prediction model on an input dataset. It reads a
 * JSON payload of evaluation settings, resolves the model version and the input, output and
 * metrics datasets, infers the schema that the model's preparation script produces, and then
 * scores and evaluates with a Python or a Spark-based backend. The expected call order is
 * constructor, setPayload, init, then run: run reads desc from setPayload and authCtx from init.
 * When the recipe has an evaluationStore output, run first creates a run folder in the model
 * evaluation store and fills it with a sample and model artifacts. If the backend throws, that
 * folder is deleted; on success its name is recorded in the activity status.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLFlowUtils;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves as the flow runnable, the recipe runner and the payload receiver of one job activity.
 * executionParams and usedPlugins are set inside run and read later by the anonymous runner
 * subclasses built there, so they are only valid once run has reached the backend stage.
 */
public class EvaluationRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload {

    /**
     * Expands project variables in the requested model version id and, on the Spark path, in the
     * preparation script.
     */
    @Autowired
    private VariablesService variablesSevice;

    /**
     * Source of the job's auth context, fetched once in init.
     */
    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Lists the plugins the model depends on and adds their setup to the Python environment stash.
     */
    @Autowired
    private MLPluginsService mlPluginsService;

    /**
     * Builds the metadata of an evaluation-store run, creates its folder and writes the input
     * sample into it.
     */
    @Autowired
    private KernelsModelEvaluationStoresService modelEvaluationStoresService;

    /**
     * Null until setPayload. run may overwrite forcedClassifierThreshold before writing desc.json,
     * so the backend reads the effective threshold, not necessarily the one in the payload.
     */
    private EvaluationRecipePayloadParams desc;

    /**
     * Taken from the model details in run. Its envName selects the Python code env in runPython.
     */
    private TrainExecutionParams executionParams;

    /**
     * Created with new, so it only gets its dependencies when init autowires it. Only the Spark
     * path uses it, to gather resources for the expanded script steps.
     */
    private ResourcesGatherer gatherer = new ResourcesGatherer();

    /**
     * Null until init has run, and used for schema inference, ACL grants and container selection.
     */
    private AuthCtx authCtx;

    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;


    /**
     * Filled in run from the model id and read later by the Python runner's environment stash and
     * container payload.
     */
    private Map<String, MLPluginsService.PluginInfo> usedPlugins;

    static {
        // Runs the class-loading hooks of DKUMLUtils and ScriptStep once, when this class is first
        // initialized, before any payload or script is parsed.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    /**
     * The activity's subgraph must be a RecipeRunnableSubgraph; any other kind fails the cast
     * here. The activity status is initialized before any other method runs.
     */
    public EvaluationRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        // Must be called before run, because every later step reads desc.
        desc = JSON.parse(payload, EvaluationRecipePayloadParams.class);
    }

    @Override
    public void init() {
        // authCtx is captured here, so run must not be called before init.
        SpringUtils.getInstance().autowire(gatherer);
        authCtx = authCtxService.getAuthCtx();
    }

    private static DKULogger logger;

    static {
        logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");
    }

    /**
     * Returns "" when the recipe has no metrics output, so callers can pass it positionally. With
     * two or more metrics outputs it throws, e.g. "Expecting a single output for role metrics but
     * 2 outputs found."
     */
    private String getMetricsDatasetSmartName() {
        List<SerializedRecipe.RecipeOutput> outputsForRole = recipe.getModel().getOutputsForRole("metrics");

        if (outputsForRole.isEmpty()) {
            return "";
        }
        if (outputsForRole.size() > 1) {
            throw ErrorContext.iaef("Expecting a single output for role %s but %d outputs found.", "metrics", outputsForRole.size());
        }

        // The location is resolved, and its smart name built, against the recipe's own project
        // key.
        return outputsForRole.get(0).getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());
    }

    @Override
    public void run() throws Exception {
        // Only the presence of an input is checked here. The first source dataset is also the one
        // whose partitions feed the evaluation store.
        List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
        if (inputFDS.size() == 0) {
            throw ErrorContext.iae("Missing input dataset in scoring recipe");
        }

        // Built from the desc JSON as it was parsed, before any threshold override below.
        MLFlowUtils.PredictionScoringRecipeStatusComputer computer = new MLFlowUtils.PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));

        VariablesContext vc = variablesSevice.getContext(recipe.getProjectKey());
        // A null or blank modelVersionId becomes "", and any project variables in it are expanded
        // before the model version is resolved.
        String versionIdOverride = vc.expand(StringUtils.defaultIfBlank(desc.modelVersionId, ""));
        // Provides the input dataset, an optional output dataset, the saved model, its full id and
        // the active model folder used for the rest of the run.
        MLFlowUtils.PredictionScoringRecipeScorability scorability = computer.getScorability_T(authCtx, activity, versionIdOverride);
        Dataset inputDataset = scorability.inputDataset;
        String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
        // Defaults the output type to the input's type, so schema inference still gets a type when
        // there is no scored output dataset.
        String outputDatasetType = inputDataset.getType();

        String outputDatasetSmartName;
        if (scorability.outputDataset != null) {
            Dataset outputDataset = scorability.outputDataset;
            outputDatasetSmartName = outputDataset.getSmartName(recipe.getProjectKey());
            outputDatasetType = outputDataset.getType();
        } else {
            // Null is later replaced by "" for command-line and Spark job arguments. The container
            // payload passes it through as is.
            outputDatasetSmartName = null;
        }
        String metricsDatasetSmartName = getMetricsDatasetSmartName();

        SavedModel sm = scorability.model;
        FullModelId fmi = scorability.fmi;

        // Loads the model's stored details: core params, preprocessing, split description,
        // training info and origin.
        PredictionModelDetails details = PredictionResultsReader.makeDetails(fmi);

        executionParams = details.coreParams.executionParams;

        File activeModelFolder = scorability.activeModelFolder;
        // The model's preparation script, read from the active model folder. Assertion mask steps
        // may be appended to it below.
        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);

        // Steps in this script are resolved against the saved model's project, which may differ
        // from the recipe's project.
        script.contextProjectKey = sm.projectKey;

        // dummy run the preparation
        Schema inferredPreparedSchema = null;
        // The current single write transaction is stashed while the preparation output schema is
        // inferred. The finally block restores it even when inference throws.
        SingleWriteTransactionTransactionService txnService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        txnService.stashTheSingleTransaction();
        try {
            inferredPreparedSchema = MLFlowUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDatasetType, authCtx);
        } finally {
            txnService.unstashTheSingleTransaction();
        }

        // Chooses the schema the prepared input is expected to have from the preprocessing params,
        // the training split schema and the inferred schema. This object is then extended in place
        // with mask columns and written to preparation_output_schema.json.
        Schema preparationOSchemaToUse = MLFlowUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema, inferredPreparedSchema);

        // Masks are added only when assertions are requested and the model has an assertions file.
        // Otherwise the evaluation goes on without them.
        if (desc.computeAssertions) {
            if (fmi.getAssertionsFile().exists()) {
                // Add mask columns to script
                enrichScriptWithMLAssertionsMasks(fmi, script, preparationOSchemaToUse);
            } else {
                logger.info("No assertion found, skipping their computation");
            }
        }

        // Runs against the final schema, after any mask columns have been added.
        details.coreParams.weight.checkHasSampleWeightColumn(preparationOSchemaToUse);

        // For binary classification without overrideModelSpecifiedThreshold, the model's active
        // threshold replaces the payload value. For example, a payload threshold of 0.5 with a
        // user meta threshold of 0.4 gives 0.4 in desc.json. Other prediction types keep the
        // payload value.
        if (details.coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            if (!desc.overrideModelSpecifiedThreshold) {
                ModelUserMeta mum = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);
                desc.forcedClassifierThreshold = mum.activeClassifierThreshold;
            }
            logger.info("Will predict with threshold = " + desc.forcedClassifierThreshold);
        }

        // Computed before either backend runs, because both the Python env stash and the container
        // payload read it.
        usedPlugins = mlPluginsService.getUsedPlugins(fmi);
        // Only the first evaluationStore output is used; the list is only checked for emptiness.
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        AnyLoc evaluationStoreLoc = null;
        File evaluationStoreFolder = null;
        if (!evaluationStoreRole.isEmpty()) {
            // MLLIB and H2O fail here, before any store folder is created, so nothing needs
            // cleaning up.
            if (desc.backendType != MLTask.BackendType.PY_MEMORY && desc.backendType != MLTask.BackendType.KERAS) {
                throw new NotImplementedException("Writing to model evaluation stores is only possible in python");
            }

            ModelUserMeta mum = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);

            // Resolves the store reference relative to the recipe's project; its project key and
            // id then identify the store.
            evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), evaluationStoreRole.get(0).ref);
            // Partitions of the first input dataset, used both for the data description and for
            // the sample.
            List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFDS.get(0));
            KernelsModelEvaluationStoresService.ModelTypeAndParams modelTypeAndParams = modelEvaluationStoresService.makeModelTypeAndParams(recipe.getProjectKey(), sm, fmi, details.trainInfo);
            KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);
            // Uses a null model id when the model has no recorded origin.
            KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams = modelEvaluationStoresService.makeTrainDataTypeAndParams(details.splitDesc, details.smOrigin == null ? null : details.smOrigin.fullModelId);
            // Records the effective threshold, after the binary-classification override above.
            KernelsModelEvaluationStoresService.EvaluationModelInfo evaluationModelInfo = modelEvaluationStoresService.makeEvaluationInfo(details, desc.forcedClassifierThreshold);
            evaluationModelInfo.runId = desc.runId;
            // The prediction column name is fixed as "prediction" for every evaluation run.
            evaluationModelInfo.predictionVariable = "prediction";

            // Labels are computed from the model's user meta, the serialized input dataset and the
            // payload labels.
            evaluationModelInfo.labels = EvaluationLabelsHelper.getEvaluationTimeLabels_T(recipe.getProjectKey(), mum, inputDataset.serialize(), desc.labels);
            ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
            // Returns the new run folder. Its name later becomes the evaluationRunId in the
            // activity status.
            evaluationStoreFolder = modelEvaluationStoresService.setupRun(authCtx, mes, modelTypeAndParams, datasetTypeAndParams, trainDataTypeAndParams, evaluationModelInfo);
            // Samples the raw input with desc.selection and an empty shaker script, so no
            // preparation steps are applied. It writes sample.csv.gz and sample_schema.json into
            // the run folder.
            modelEvaluationStoresService.createInputSample(authCtx, inputDataset, desc.selection, inputDataset.getSchema(), new SerializedShakerScript(), evaluationStoreFolder, inputPartitions, "sample.csv.gz", "sample_schema.json");
            // We also save the preprocessing params in the evaluation store folder
            File preprocessingFile = fmi.getPreprocessingFile("rpreprocessing_params.json");
            if (preprocessingFile.exists()) {
                FileUtils.copyFile(preprocessingFile, new File(evaluationStoreFolder, "rpreprocessing_params.json"));
            }

            File iperfFile = fmi.getModelFile("iperf.json");
            if (iperfFile.exists()) {
                FileUtils.copyFile(iperfFile, new File(evaluationStoreFolder, "iperf.json"));
            }

            File collectorFile = fmi.getPreprocessingFile("collector_data.json");
            if (collectorFile.exists()) {
                FileUtils.copyFile(collectorFile, new File(evaluationStoreFolder, "collector_data.json"));
            }

            File columnImportanceFile = fmi.getModelFile("column_importance.json");
            if (columnImportanceFile.exists()) {
                FileUtils.copyFile(columnImportanceFile, new File(evaluationStoreFolder, "column_importance.json"));
            }
            if (desc.computeAssertions) {
                // The assertions file is stored in the run folder under the name rassertions.json.
                File assertionParamsFile = fmi.getAssertionsFile();
                if (assertionParamsFile.exists()) {
                    FileUtils.copyFile(assertionParamsFile, new File(evaluationStoreFolder, "rassertions.json"));
                }
            }
            // Grants full filesystem ACLs on the run folder for the job's auth context, after all
            // files have been written into it.
            FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true, evaluationStoreFolder);
        }

        // The temporary folder is an AutoDelete resource that is closed when this block ends,
        // whether the backend returns or throws.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {

            // Written after the threshold override, so the backend sees the effective threshold.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            JSON.prettyToFile(sm.conditionalOutputs, new File(outputTmpDir, "conditional_outputs.json"));

            // PY_MEMORY and KERAS differ only in execution type and Python module. MLLIB and H2O
            // share the Spark path. Any other type throws, which the catch below handles like a
            // backend failure.
            switch (desc.backendType) {
                case PY_MEMORY:
                    JobContext.getCurrentActivitySummary().engineType = "PYTHON";
                    runPython(fmi, script, inputDatasetSmartName, outputDatasetSmartName, metricsDatasetSmartName, activeModelFolder, outputTmpDir,
                            RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_PYTHON, "daltetra.doctor.prediction.reg_evaluation_recipe", evaluationStoreFolder);
                    break;
                case KERAS:
                    JobContext.getCurrentActivitySummary().engineType = "PYTHON";
                    runPython(fmi, script, inputDatasetSmartName, outputDatasetSmartName, metricsDatasetSmartName, activeModelFolder, outputTmpDir,
                            RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_KERAS, "daltetra.doctor.prediction.keras_evaluation_recipe", evaluationStoreFolder);
                    break;
                case MLLIB:
                case H2O:
                    JobContext.getCurrentActivitySummary().engineType = "SPARK";
                    // Looked up before the Spark runner is built and passed as
                    // spark.dku.ml.hiveDb, with "" when blank.
                    String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
                    // Anonymous runner whose init does nothing and whose run prepares files and
                    // submits the Spark job.
                    AbstractSparkBasedRecipeRunner runner = new AbstractSparkBasedRecipeRunner(activity) {
                        @Override
                        public void init() throws Exception {
                            // nothing
                        }

                        @Override
                        public void run() throws Exception {
                            // Variables are expanded into a deep copy for the runner's project, so
                            // the shared script object stays unexpanded.
                            SerializedShakerScript expandedScript = script.expandedDeepCopy(EvaluationRecipeRunner.this.variablesSevice.getContext(projectKey));

                            // Gather and compute the resources needed by the script steps
                            EvaluationRecipeRunner.this.gatherer.gatherAndCompute(EvaluationRecipeRunner.this.authCtx, projectKey, expandedScript.steps);

                            JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
                            JSON.prettyToFile(EvaluationRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));

                            // Submits the Spark job using the engine chosen in the payload's Spark
                            // params.
                            runSpark("evaluate", EvaluationRecipeRunner.this.desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                                @Override
                                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                                    // Arguments are positional, so blank output or metrics names
                                    // become "" to keep later positions in place. The boolean
                                    // argument is true only for the H2O backend.
                                    return helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(),
                                            effectiveConf,
                                            EvaluationRecipeRunner.this.gatherer.getResourceFiles(), EvaluationRecipeRunner.this.desc.backendType == MLTask.BackendType.H2O,
                                            "com.daltetra.dip.spark.MLLibEvaluationJob",
                                            activeModelFolder.getAbsolutePath(), recipe.getProjectKey(), inputDatasetSmartName,
                                            StringUtils.defaultIfBlank(outputDatasetSmartName, ""),
                                            StringUtils.defaultIfBlank(metricsDatasetSmartName, ""),
                                            outputTmpDir.getAbsolutePath());
                                }

                                @Override
                                public SparkOverrideConfig getRecipeOverrideConf() {
                                    // Recipe-level Spark configuration overrides come straight
                                    // from the payload.
                                    return EvaluationRecipeRunner.this.desc.sparkParams.sparkConf;
                                }

                                @Override
                                public List<File> getExtraRecursiveFolders() {
                                    // Both the model folder and the temporary folder holding desc,
                                    // schema and script files are shipped recursively to the job.
                                    return Lists.newArrayList(activeModelFolder, outputTmpDir);
                                }

                                @Override
                                public Map<String, String> getContextOverrideConf() {
                                    // Passes the payload's prepared-DataFrame storage level,
                                    // repartition and metastore flags, and the Hive database, as
                                    // context configuration.
                                    return CollectionUtils.appendableSSMap()
                                            .put("spark.dku.ml.preparedDF.storageLevel", EvaluationRecipeRunner.this.desc.sparkParams.sparkPreparedDFStorageLevel)
                                            .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(EvaluationRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS))
                                            .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(EvaluationRecipeRunner.this.desc.sparkParams.sparkUseGlobalMetastore))
                                            .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                            .get();
                                }
                            }, null);
                        }
                    };
                    // The runner is created with new, so it is autowired before init and run, and
                    // run only starts after init.
                    SpringUtils.getInstance().autowire(runner);
                    runner.init();
                    runner.run();
                    break;
                default:
                    throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
            }
        } catch (Exception e) {
            if (evaluationStoreFolder != null) {
                logger.warn("Fail to evaluate model, cleaning up evaluation store folder");
                DKUFileUtils.removeDirectoryRecursive(evaluationStoreFolder);
            }
            throw e;
        }

        // Expose newly created run in activity status
        if (evaluationStoreFolder != null) {
            // Reached only after the backend succeeds. It stores the run folder's name under the
            // store's full name in the activity status.
            activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationRunId = evaluationStoreFolder.getName();
        }
    }

    // Adds one flag column per ML assertion to the script and to the schema
    private void enrichScriptWithMLAssertionsMasks(FullModelId fmi, SerializedShakerScript script, Schema schema) throws Exception {
        // Appends one flag step per assertion after the existing preparation steps, and mutates
        // both the script and the schema in place. For example, an assertion named "high_value"
        // adds the TINYINT column "__dku__ml_assertion_mask_high_value".
        MLAssertionsParams assertionsParams = fmi.getAssertionsParams();
        for (MLAssertionsParams.MLAssertion assertion : assertionsParams.assertions) {
            FilterAndFlagOnCustomFormulaResult.Parameter stepParam = new FilterAndFlagOnCustomFormulaResult.Parameter();
            stepParam.flagColumn = "__dku__ml_assertion_mask_" + assertion.name;
            // The assertion's filter is turned into a GREL expression, and rows matching it get
            // flagged in the mask column.
            stepParam.expression = FilterDescUtils.getGrelExpression(assertion.filter);
            stepParam.action = FilterAndFlagProcessor.Action.FLAG;
            logger.info("Adding mask column '" + stepParam.flagColumn + "' to script to compute ml assertion '"+assertion.name+"'");
            script.steps.add(ProcessorScriptStep.ofType(FilterAndFlagOnCustomFormulaResult.META_FLAG).withParams(stepParam));
            schema.addColumn(stepParam.flagColumn, Type.TINYINT);
        }
    }

    /**
     * Runs the evaluation as Python, either as a local module or in a container. The caller
     * chooses the remote execution type and the module to run, e.g. the keras evaluation recipe
     * module for KERAS.
     */
    private void runPython(FullModelId fmi, SerializedShakerScript script, String inputDatasetSmartName, String outputDatasetSmartName,
                           String metricsDatasetSmartName, File activeModelFolder, AutoDelete outputTmpDir, RemoteRunsRegistry.ExecutionType executionType, String cmd, File evaluationStoreFolder) throws Exception {

        AbstractPythonRecipeRunner runner = new AbstractPythonRecipeRunner(activity) {

            @Override
            protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig)
                    throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
                // The base stash is built first, then extended with the setup of the plugins the
                // model uses.
                EnvironmentStash envStash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig);
                EvaluationRecipeRunner.this.mlPluginsService.prepareEnvStashForMLPlugins(envStash, EvaluationRecipeRunner.this.usedPlugins, containerConfig, outputTmpDir);
                return envStash;
            }

            @Override
            public void run() throws Exception {
                // Writes the script unexpanded, unlike the Spark path. It must exist before the
                // module or container reads script.json.
                JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
                // Both folders get full ACLs for the job's auth context before any process is
                // started on them.
                FilesystemACLUtils.grantFSFullACLs(EvaluationRecipeRunner.this.authCtx, projectKey, activeModelFolder);
                FilesystemACLUtils.grantFSFullACLs(EvaluationRecipeRunner.this.authCtx, projectKey, outputTmpDir);

                // A blank env name is logged as "built-in".
                String envName = EvaluationRecipeRunner.this.executionParams.envName;
                CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

                EvaluationRecipeRunner.logger.info("Run evaluation in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

                ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
                // A null config means no container is selected, and the module runs locally.
                ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(EvaluationRecipeRunner.this.authCtx, recipe.getProjectKey(), containerSelection, EvaluationRecipeRunner.this.desc.backendType);

                if (containerConfig == null) {
                    // Local run: the files written earlier are passed as absolute paths. The store
                    // folder argument is "" when there is no evaluation store.
                    executeModule(envName, outputTmpDir, cmd, activeModelFolder.getAbsolutePath(), inputDatasetSmartName,
                            StringUtils.defaultIfBlank(outputDatasetSmartName, ""),
                            StringUtils.defaultIfBlank(metricsDatasetSmartName, ""),
                            new File(outputTmpDir, "desc.json").getAbsolutePath(),
                            new File(outputTmpDir, "script.json").getAbsolutePath(),
                            new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                            new File(outputTmpDir, "conditional_outputs.json").getAbsolutePath(),
                            evaluationStoreFolder != null ? evaluationStoreFolder.getAbsolutePath() : "");
                } else {
                    // Container run: the JSON payload carries the dataset names, the model id and
                    // the used plugins. The store folder is added only when one exists.
                    JsonObject payload = new JsonObject();
                    payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
                    payload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
                    payload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
                    if (evaluationStoreFolder != null) {
                        payload.addProperty("evaluationStoreFolder", evaluationStoreFolder.getAbsolutePath());
                    }
                    payload.addProperty("inputModel", fmi.toString());
                    payload.add("usedPlugins", JSON.toJsonObject(EvaluationRecipeRunner.this.usedPlugins));
                    // Only the DOCKER and KUBERNETES types launch a recipe here.
                    switch (containerConfig.type) {
                        case DOCKER:
                            executeDockerCodeRecipe(codeEnvRef, containerConfig, activeModelFolder, outputTmpDir, executionType, payload.toString(), Collections.emptyMap(), null);
                            break;
                        case KUBERNETES:
                            executeKubernetesCodeRecipe(codeEnvRef, containerConfig, activeModelFolder, outputTmpDir, executionType, payload.toString(), Collections.emptyMap(), null);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void init() throws Exception {
                // nothing
            }
        };
        // The runner is created with new, so it is autowired before init and run are called in
        // that order.
        SpringUtils.getInstance().autowire(runner);
        runner.init();
        runner.run();
    }
}
