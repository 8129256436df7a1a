/*
 * Runs an evaluation recipe that scores a saved prediction model on an input dataset and, when the
 * recipe has an evaluation-store output, records the run as a new model evaluation. run()
 * validates the drift and metrics settings and resolves the model, its version and its folder. It
 * then builds prediction details for either an internal model or an imported MLflow model,
 * prepares the evaluation-store run, and hands off to a Python subprocess or a Spark job. The
 * `executionParams` set during model resolution supply the Python environment used later by
 * runPython(). finalCommit() relies on run() having stored the evaluation id on the activity's
 * target status, so it must be called after run().
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.AlgorithmDeprecation;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Evaluation recipe runner for classical (non-LLM, non-agent) prediction models, using the shared
 * evaluation-recipe plumbing of its parent class.
 */
public class ClassicalPredictionEvaluationRecipeRunner extends AbstractPredictionEvaluationRecipeRunner {


    /**
     * Binds the runner to one job activity; all recipe, desc and auth context come from the
     * parent.
     */
    public ClassicalPredictionEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }


    /**
     * Order matters: configuration checks come first, so a misconfigured drift setup fails before
     * any model files are read or evaluation-store folders are created.
     */
    @Override
    public void run() throws Exception {

        List<FlowDataset> inputFDS = getAndCheckInputFDS();

        // Fail fast if metrics configuration is incorrect
        checkMetricsConfiguration();
        checkTextDriftConfig();
        checkImageDriftConfig();

        // Check that all inputs are valid
        PredictionScoringRecipeStatusComputer computer = new PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));
        String versionIdOverride = getInputSavedModelVersionOverride();
        // Scorability resolves the saved model, the full model id and the active model folder,
        // honouring a version override from the input when there is one.
        PredictionScoringRecipeStatusComputer.PredictionScoringScorability scorability = computer.getScorability_T(authCtx, activity, versionIdOverride);

        // Compute all required physical output locations & input folder
        final Dataset inputDataset = scorability.context.inputDataset;
        final Dataset outputDataset = scorability.context.outputDataset;
        final String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
        // The output dataset is optional, so its smart name may be null; later steps turn a null
        // into an empty string before passing it on.
        final String outputDatasetSmartName = outputDataset != null ? outputDataset.getSmartName(recipe.getProjectKey()) : null;
        final String metricsDatasetSmartName = getMetricsDatasetSmartName();
        final String managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        SavedModel sm = scorability.context.model;
        FullModelId fmi = scorability.context.fmi;
        File activeModelFolder = scorability.context.activeModelFolder;

        // These assertions only fire when the JVM runs with assertions enabled; otherwise a null
        // here would first show up as a NullPointerException further down.
        assert(fmi != null);
        assert(sm != null);
        assert(activeModelFolder != null);

        // Runs before any model-type-specific parsing.
        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);

        ClassicalPredictionModelDetails details = null;
        KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams = null;
        SerializedShakerScript script = null;
        Schema preparationOSchemaToUse = null;

        // First pass over the model type builds `details`, `executionParams` and the train data
        // description. Every agent and LLM type throws here, so the later switch only has to
        // handle INTERNAL and EXTERNAL_MLFLOW.
        switch (sm.savedModelType.savedModelHandlingType) {
            case INTERNAL:
                details = PredictionResultsReader.makeDetails(fmi);
                // Stored in a field rather than a local because runPython() reads
                // `executionParams.envName` to choose the code environment.
                executionParams = details.coreParams.executionParams;
                AlgorithmDeprecation.addJobWarningIfDeprecatedAlgo(details.modeling.algorithm, activity.warnContext, logger);
                script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
                // Ties the preparation script to the saved model's project, which may differ from
                // the recipe's project used elsewhere in this method.
                script.contextProjectKey = sm.projectKey;
                // The schema computed here is also written to preparation_output_schema.json for
                // the Python run, and is used to check for the sample weight column.
                preparationOSchemaToUse = getPreparationOutputSchema(sm, script, inputDataset, outputDataset, details.splitDesc.schema, details.preprocessing);
                computeAssertionsIfRelevant(fmi, script, preparationOSchemaToUse);
                details.coreParams.weight.checkHasSampleWeightColumn(preparationOSchemaToUse, desc.evaluationDatasetType);
                // A model that has no origin record passes a null origin id instead of failing.
                trainDataTypeAndParams = modelEvaluationStoresService.makeTrainDataTypeAndParams(details.splitDesc, (details.smOrigin == null ? null : details.smOrigin.fullModelId));
                break;
            case EXTERNAL_MLFLOW:
                MLFlowModelVersionInfo mmvi = JSON.parseFile(new File(activeModelFolder, "mlflow_imported_model.json"), MLFlowModelVersionInfo.class);
                // Without a prediction type the minimal details filled below would not say whether
                // the model is a classifier or a regressor.
                if (mmvi.predictionType == null) {
                    throw new IllegalArgumentException("The MLflow model version does not declare a prediction type, cannot run evaluation on it");
                }
                // Drift needs reference performance that exists only if the imported model was
                // evaluated after import; this check is strict only when drift failures are
                // errors.
                if (desc.treatDriftFailureAsError) {
                    fmi.getClassicalPredictionPerf().orElseThrow(() -> new IllegalArgumentException(
                            "The MLflow model version was not evaluated after import." +
                                    " This is required to compute drift." +
                                    " You should either evaluate this model using the python API or uncheck the 'Fail on warnings' option in Advanced > Drift"));
                }
                // MLflow models get only minimal core and modeling params. `script` and
                // `preparationOSchemaToUse` stay null on this path, and the train data type is
                // marked EXTERNAL.
                details = new ClassicalPredictionModelDetails();
                mmvi.fillMinimalCoreParamsOfPredictionDetails(details);
                mmvi.fillMinimalModelingParamsOfPredictionDetails(details);
                executionParams = new TrainExecutionParams();
                executionParams.envName = mmvi.pythonCodeEnvName;
                trainDataTypeAndParams = new KernelsModelEvaluationStoresService.DataTypeAndParams();
                trainDataTypeAndParams.type = AbstractModelEvaluation.DataType.EXTERNAL;
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                throw new IllegalArgumentException("Agents are not supported in evaluation recipe");
            case LLM_GENERIC:
                throw new IllegalArgumentException("Fine-tuned LLMs are not supported in evaluation recipe");
            case RETRIEVAL_AUGMENTED_LLM:
                throw new IllegalArgumentException("Retrieval Augmented LLMs are not supported in evaluation recipe");
            // Reached only by a handling type that this switch does not list.
            default:
                throw new IllegalStateException("Unhandled saved model type: " + sm.savedModelType);
        }

        // Stays 0 for regression and multiclass models, where no threshold applies.
        double referenceClassifierThreshold = 0;

        if (details.coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            // read user meta according to target
            ModelUserMeta  mum = fmi.getUserMetaOpt().orElse(null);
            // Falls back to 0 when the model version has no user meta.
            referenceClassifierThreshold = mum == null ? 0 : mum.activeClassifierThreshold;
            // Example: model meta threshold 0.4. With no override, the forced threshold becomes
            // 0.4. With an override of 0.6, prediction uses 0.6 while 0.4 is still passed as the
            // reference to the evaluation info.
            if (!desc.overrideModelSpecifiedThreshold) {
                desc.forcedClassifierThreshold = referenceClassifierThreshold;
            }
            logger.info("Will predict with threshold = " + desc.forcedClassifierThreshold);
        }

        // Grants filesystem read access on the model folder to the running user's auth context
        // before the subprocess or Spark job reads it.
        FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());

        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        // The same resolved preprocessing file feeds the evaluation-store artifacts and the copy
        // placed in the temporary run folder.
        File preprocessingFile = fmi.getPreprocessingFile("rpreprocessing_params.json");

        AnyLoc evaluationStoreLoc = null;
        TabularModelEvaluation modelEvaluation = null;
        File evaluationStoreFolder = null;

        // An empty role means plain scoring to datasets. In that case `modelEvaluation`,
        // `evaluationStoreLoc` and `evaluationStoreFolder` stay null, and later steps check for
        // that.
        if (!evaluationStoreRole.isEmpty()) {
            // finalCommit() repeats this Spark check, so a Spark backend can never reach the store
            // registration call.
            if (desc.backendType.isSparkBased()) {
                throw new NotImplementedException("Writing to model evaluation stores is only possible in python");
            }
            if (sm.isPartitioned()) {
                throw new NotImplementedException("Output to an evaluation store is not possible for partitioned models");
            }
            KernelsModelEvaluationStoresService.TabularEvaluationModelInfo evaluationModelInfo = modelEvaluationStoresService.makeEvaluationInfo(details, referenceClassifierThreshold, desc.forcedClassifierThreshold);
            // Names the column the scoring code writes predictions into, as recorded in the
            // evaluation info.
            evaluationModelInfo.predictionVariable = "prediction";
            evaluationModelInfo.outputProbabilities = desc.outputProbabilities;
            evaluationModelInfo.hasTextDrift = desc.hasTextDrift;
            evaluationModelInfo.textDriftParams = desc.textDriftParams;
            evaluationModelInfo.hasImageDrift = desc.hasImageDrift;
            evaluationModelInfo.imageDriftParams = desc.imageDriftParams;

            // Creates the evaluation-store location, the evaluation record and its folder, which
            // are handed to the scoring run and the cleanup below.
            EvaluationStoreRunSetup evaluationStoreRunSetup = setupEvaluationStoreRun(evaluationStoreRole, inputFDS, inputDataset,
                    sm, fmi, details.trainInfo, trainDataTypeAndParams, evaluationModelInfo, managedFolderSmartId);

            evaluationStoreLoc = evaluationStoreRunSetup.loc;
            modelEvaluation = evaluationStoreRunSetup.modelEvaluation;
            evaluationStoreFolder = evaluationStoreRunSetup.folder;

            // Assertion artifacts are copied only when `desc.computeAssertions` is set.
            copyEvaluationStoreArtifacts(fmi, modelEvaluation, evaluationStoreFolder, preprocessingFile, desc.computeAssertions);
        }

        // Second pass over the model type launches the actual scoring; only the two types that
        // passed the first switch can reach it.
        switch (sm.savedModelType.savedModelHandlingType) {
            case INTERNAL:

                // The outer try deletes a half-written evaluation-store folder when scoring fails,
                // then rethrows so the job still fails. The temporary run folder is closed by the
                // inner try-with-resources first.
                try {
                    try (AutoDelete _outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
                        final AutoDelete outputTmpDir = _outputTmpDir;

                        // These files are read by the scoring process from paths passed on its
                        // command line or from the run folder, so their names must match those in
                        // runPython() and the Spark job.
                        JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
                        JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
                        JSON.prettyToFile(sm.conditionalOutputs, new File(outputTmpDir, "conditional_outputs.json"));
                        FileUtils.copyFile(preprocessingFile, DKUFileUtils.getWithinFollowLink(outputTmpDir,"rpreprocessing_params.json"));


                        // Python backends differ only in execution type and entry module. MLlib
                        // and H2O both go through a Spark job.
                        switch (desc.backendType) {
                            case PY_MEMORY: {
                                // Records the engine in the activity summary shown for the job.
                                JobContext.getCurrentActivitySummary().engineType = "PYTHON";
                                runPython(fmi, script, inputDatasetSmartName, managedFolderSmartId, outputDatasetSmartName,
                                        metricsDatasetSmartName, activeModelFolder, outputTmpDir,
                                        RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_PYTHON, "daltetra.doctor.evaluation.reg_evaluation_recipe",
                                        evaluationStoreFolder, desc.evaluationDatasetType, modelEvaluation, "");
                                break;
                            }
                            case KERAS: {
                                JobContext.getCurrentActivitySummary().engineType = "PYTHON";
                                runPython(fmi, script, inputDatasetSmartName, managedFolderSmartId, outputDatasetSmartName,
                                        metricsDatasetSmartName, activeModelFolder, outputTmpDir,
                                        RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_KERAS, "daltetra.doctor.evaluation.keras_evaluation_recipe",
                                        evaluationStoreFolder, desc.evaluationDatasetType, modelEvaluation, "");
                                break;
                            }
                            case MLLIB:
                            case H2O: {
                                // effectively final copy for the anonymous class
                                final SerializedShakerScript fScript = script;
                                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                                // Resolved eagerly so the value can be captured by the Spark conf
                                // override below.
                                String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

                                // An inner Spark runner reuses the Spark launch machinery while
                                // capturing this runner's desc, gatherer and temporary folder.
                                AbstractSparkBasedRecipeRunner runner = new AbstractSparkBasedRecipeRunner(activity) {
                                    @Override
                                    public void run() throws Exception {
                                        // Variable expansion happens inside run(), so project
                                        // variables are read when the Spark runner executes; the
                                        // expanded copy, not the original script, is written to
                                        // script.json.
                                        SerializedShakerScript expandedScript =
                                                fScript.expandedDeepCopy(ClassicalPredictionEvaluationRecipeRunner.this.variablesService.getForProject(projectKey));
                                        // Collects resource files needed by the script steps;
                                        // their mapping and the files themselves go to the Spark
                                        // job.
                                        ClassicalPredictionEvaluationRecipeRunner.this.gatherer.gatherAndCompute(ClassicalPredictionEvaluationRecipeRunner.this.authCtx, projectKey, expandedScript.steps);

                                        JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
                                        JSON.prettyToFile(ClassicalPredictionEvaluationRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));

                                        runSpark("evaluate", ClassicalPredictionEvaluationRecipeRunner.this.desc.sparkParams.sparkExecutionEngine,
                                                new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

                                                    @Override
                                                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                                                        // The trailing arguments are positional for the
                                                        // evaluation main class. Blank output and metrics
                                                        // names become empty strings so positions stay
                                                        // fixed, and the boolean is true only for the H2O
                                                        // backend.
                                                        return helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(),
                                                                effectiveConf, ClassicalPredictionEvaluationRecipeRunner.this.gatherer.getResourceFiles(),
                                                                ClassicalPredictionEvaluationRecipeRunner.this.desc.backendType == MLTask.BackendType.H2O,
                                                                mainClass(),
                                                                activeModelFolder.getAbsolutePath(),
                                                                recipe.getProjectKey(),
                                                                inputDatasetSmartName,
                                                                StringUtils.defaultIfBlank(outputDatasetSmartName, ""),
                                                                StringUtils.defaultIfBlank(metricsDatasetSmartName, ""),
                                                                outputTmpDir.getAbsolutePath());
                                                    }

                                                    @Override
                                                    public String mainClass() {
                                                        return "com.daltetra.dip.spark.MLLibEvaluationJob";
                                                    }

                                                    @Override
                                                    public boolean isMLLib() {
                                                        return true;
                                                    }

                                                    @Override
                                                    public SparkOverrideConfig getRecipeOverrideConf() {
                                                        return ClassicalPredictionEvaluationRecipeRunner.this.desc.sparkParams.sparkConf;
                                                    }

                                                    @Override
                                                    public Map<String, String> getContextOverrideConf() {
                                                        // Passes the recipe's Spark ML options (storage
                                                        // level, repartitioning, metastore use and Hive
                                                        // database) to the job as custom Spark conf keys.
                                                        return CollectionUtils.appendableSSMap()
                                                                .put("spark.dku.ml.preparedDF.storageLevel", ClassicalPredictionEvaluationRecipeRunner.this.desc.sparkParams.sparkPreparedDFStorageLevel)
                                                                .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(ClassicalPredictionEvaluationRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS))
                                                                .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(ClassicalPredictionEvaluationRecipeRunner.this.desc.sparkParams.sparkUseGlobalMetastore))
                                                                .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                                                .get();
                                                    }

                                                    @Override
                                                    public List<File> getExtraRecursiveFolders() {
                                                        // Both the model folder and the temporary run folder
                                                        // are shipped recursively with the job, so the files
                                                        // written above are visible to it.
                                                        return Lists.newArrayList(activeModelFolder, outputTmpDir);
                                                    }
                                                }, null);
                                    }

                                    // Nothing to prepare here; all inputs come from the enclosing
                                    // runner.
                                    @Override
                                    public void init() throws Exception {

                                    }
                                };
                                startRunner(runner);
                                break;
                            }
                            default:
                                throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
                        }
                    }
                } catch (Exception e) {
                    // Null when the recipe has no evaluation-store output, in which case there is
                    // nothing to clean.
                    if (evaluationStoreFolder != null) {
                        logger.warn("Fail to evaluate model, cleaning up evaluation store folder");
                        DKUFileUtils.forceDelete(evaluationStoreFolder);
                    }
                    throw e;
                }
                break;
            case EXTERNAL_MLFLOW:
                // Stores the resolved preprocessing params inside the evaluation itself, in
                // addition to the temporary copy written below.
                if (modelEvaluation != null) {
                    JSON.prettyToFile(fmi.getResolvedPreprocessingParams(), modelEvaluation.ref.getEvaluationFile("rpreprocessing_params.json"));
                }
                if (!evaluationStoreRole.isEmpty()) {
                    // The null third argument marks that there is no train data reference beyond
                    // what the model provides.
                    copyDriftReferenceDataIfAvailable(fmi, evaluationStoreFolder, null);
                }
                // Unlike the INTERNAL path, no preparation schema or script is written here;
                // `script` is null, and runPython() skips writing it.
                try (AutoDelete _outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
                    final AutoDelete outputTmpDir = _outputTmpDir;
                    JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
                    JSON.prettyToFile(sm.conditionalOutputs, new File(outputTmpDir, "conditional_outputs.json"));
                    JSON.prettyToFile(fmi.getResolvedPreprocessingParams(), new File(outputTmpDir, "rpreprocessing_params.json"));
                    JobContext.getCurrentActivitySummary().engineType = "PYTHON";
                    String proxy;
                    // A proxy-model connection overrides the global proxy settings; the user must
                    // be allowed to use that connection freely or the run is refused.
                    if (Objects.nonNull(sm.proxyModelConfiguration) && StringUtils.isNotBlank(sm.proxyModelConfiguration.connection)) {
                        ConnectionsDAO cdao = SpringUtils.getBean(ConnectionsDAO.class);
                        DSSConnection connection = cdao.getMandatoryConnection(authCtx, sm.proxyModelConfiguration.connection);
                        if (!connection.isFreelyUsableBy(authCtx)) {
                            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
                        }
                        // The proxy JSON is passed as the last command argument of the Python run.
                        proxy = ExternalInfrasUtils.getProxy(connection).getAsString();
                    } else {
                        proxy = ApplicationConfigurator.getProxySettings().getAsString();
                    }
                    runPython(fmi, script, inputDatasetSmartName, managedFolderSmartId, outputDatasetSmartName,
                            metricsDatasetSmartName, activeModelFolder, outputTmpDir,
                            RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_MLFLOW, "daltetra.external_ml.mlflow.pyfunc_evaluation_recipe",
                            evaluationStoreFolder, desc.evaluationDatasetType, modelEvaluation, proxy);
                }
                break;
        }

        // Set only when an evaluation store was prepared, which also guarantees
        // `evaluationStoreLoc` is non-null here.
        if (modelEvaluation != null) {
            // finalCommit() reads this id back from the same target status to register the
            // evaluation.
            activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;

            // When drift failures are not errors, missing data-drift metrics become a job warning
            // instead of failing the run.
            if (!desc.treatDriftFailureAsError && !modelEvaluation.ref.hasDataEvaluationMetrics()) {
                activity.warnContext.addWarning(WarningsContext.WarningType.DATA_DRIFT_COMPUTATION_ERROR, "Failed to compute input data drift", logger);
            }
            modelEvaluationStoresService.finaliseRun(modelEvaluation);
        }
    }

    /**
     * Validates text drift settings only when text drift is enabled; a missing param block or a
     * blank embedding model id is reported through handleDriftFailure().
     */
    private void checkTextDriftConfig() {
        if (desc.hasTextDrift) {
            if (desc.textDriftParams == null) {
                handleDriftFailure("The text drift parameters cannot be null with the text drift enabled. Please review your recipe configuration.");
            } else if (StringUtils.isBlank(desc.textDriftParams.embeddingModelId)) {
                handleDriftFailure("No text embedding model is selected, whereas the text drift is enabled. Please review your recipe configuration.");
            }
        }
    }

    /**
     * Both checks can fire in one call in warning mode: an unsupported model type and missing
     * params each log a warning, whereas error mode throws on the first.
     */
    private void checkImageDriftConfig() {
        if (desc.hasImageDrift) {
            if (desc.savedModelType != SavedModel.SavedModelType.DSS_MANAGED) {
                handleDriftFailure(String.format("Image drift can not be computed: Only model type DSS_MANAGED is supported (current: %s).", desc.savedModelType));
            }
            if (desc.imageDriftParams == null) {
                handleDriftFailure("The image drift parameters cannot be null with the image drift enabled. Please review your recipe configuration.");
            } else if (StringUtils.isBlank(desc.imageDriftParams.embeddingModelId)) {
                handleDriftFailure("No image embedding model is selected, whereas the image drift is enabled. Please review your recipe configuration.");
            }
        }
    }

    /**
     * Turns a drift configuration problem into an exception only when the recipe treats drift
     * failures as errors; otherwise it logs a warning and run() continues.
     */
    private void handleDriftFailure(String customErrMessage) throws IllegalArgumentException {
        if (desc.treatDriftFailureAsError) {
            logger.error(customErrMessage);
            throw new IllegalArgumentException(customErrMessage);
        }
        logger.warn(customErrMessage);
    }

    /**
     * Launches the Python scoring subprocess for one prepared temporary folder, then collects its
     * diagnostics into the evaluation.
     */
    private void runPython(final FullModelId fmi, final SerializedShakerScript script,
                           final String inputDatasetSmartName, final @Nullable String managedFolderSmartId,
                           final String outputDatasetSmartName,
                           final String metricsDatasetSmartName,
                           final File activeModelFolder, final AutoDelete outputTmpDir,
                           final RemoteRunsRegistry.ExecutionType executionType,
                           final String cmd, final File evaluationStoreFolder, final EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType,
                           final TabularModelEvaluation modelEvaluation, final String proxy) throws Exception {

        // The script is null for MLflow models, so script.json may not exist even though its path
        // is still passed below.
        if (script != null) {
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
        }
        // The same API node logs config goes both into the container payload and onto the command
        // line.
        final JsonObject apiNodeLogsConfig = buildApiNodeLogsJsonConfig(fmi);
        final JsonObject containerPayload = buildContainerJsonPayload(fmi, inputDatasetSmartName, managedFolderSmartId, outputDatasetSmartName, metricsDatasetSmartName, evaluationStoreFolder, evaluationDatasetType, apiNodeLogsConfig);
        // Sixteen positional arguments, in the order the Python entry module reads them. Null
        // optional names become empty strings so later positions do not shift.
        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(activeModelFolder.getAbsolutePath());
        commandArgs.add(inputDatasetSmartName);
        commandArgs.add(StringUtils.defaultIfBlank(managedFolderSmartId, ""));
        commandArgs.add(StringUtils.defaultIfBlank(outputDatasetSmartName, ""));
        commandArgs.add(StringUtils.defaultIfBlank(metricsDatasetSmartName, ""));
        commandArgs.add(new File(outputTmpDir, "desc.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "script.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "conditional_outputs.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "rpreprocessing_params.json").getAbsolutePath());
        commandArgs.add(evaluationStoreFolder != null ? evaluationStoreFolder.getAbsolutePath() : "");
        commandArgs.add(evaluationDatasetType.toString());
        // The JSON config is escaped before being passed as a single command argument.
        commandArgs.add(escapeCmdArg(apiNodeLogsConfig.toString()));
        commandArgs.add(outputTmpDir.getAbsolutePath());
        // The full model id is passed as its string form.
        commandArgs.add(fmi.toString());
        commandArgs.add(proxy);

        // The environment name comes from `executionParams`, set in run() by the model-type
        // switch.
        PyPredictionScoringRecipeSubrunner.Evaluation runner = new PyPredictionScoringRecipeSubrunner.Evaluation(activity, fmi, activeModelFolder, evaluationStoreFolder, authCtx, executionParams.envName, desc, executionType, outputTmpDir, containerPayload,
                cmd, commandArgs.toArray(new String[0]));

        // Diagnostics are merged only after startRunner() returns; if it throws, the merge is
        // skipped.
        startRunner(runner);

        mergeAndCopyDiagnosticsIfAvailable(outputTmpDir, modelEvaluation);
    }

    /**
     * Registers the new evaluation with the evaluation store through a local intercom call, using
     * the id that run() stored on the activity.
     */
    @Override
    public void finalCommit() throws Exception {
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        if (!evaluationStoreRole.isEmpty()) {
            if (desc.backendType.isSparkBased()) {
                throw new NotImplementedException("Writing to model evaluation stores is only possible in python");
            }
            // Only the first evaluation-store output is registered, matching the single evaluation
            // created in run().
            AnyLoc evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), evaluationStoreRole.get(0).ref);
            // The ticket secret authenticates the local intercom client.
            String secret = ticketService.getSingleTicket().getSecret();
            try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
                tClient.postFormToJSON("/dip/api/tintercom/model-evaluation-stores/new-evaluation", Void.class,
                "projectKey", evaluationStoreLoc.getProjectKey(),
                "id", evaluationStoreLoc.getId(),
                "evaluationId", activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId
                );
            }
        }
    }

    /**
     * Shared by the runner and the drift checks; message text is the only difference between
     * warning and error reporting.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");
}
