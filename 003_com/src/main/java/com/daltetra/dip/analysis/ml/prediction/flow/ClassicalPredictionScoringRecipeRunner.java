/*
 * Runs a prediction scoring recipe. run() asks PredictionScoringRecipeStatusComputer for the model
 * context, the engine plan and the Java and SQL capability flags, and writes the JSON files the
 * runners need into a temporary folder. It then either scores inline through a Java streaming
 * pipeline or builds a sub-runner for startRunner: Python, an MLLib Spark job, Java on Spark, SQL,
 * a UDF, or an MLflow pyfunc process. setPayload must run before run(), because run() reads desc
 * from its first checks and also changes it before writing it out. The nested ScoringOutput
 * classes register the extra columns that each prediction type adds to streamed rows.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.AlgorithmDeprecation;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.ConditionalOutput;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.AbstractProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.ProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds one payload at a time in desc. The INTERNAL branch of run() is the only caller of the
 * private builders below. Each builder returns a runner that does nothing until startRunner
 * executes it, except the two streaming methods, which score at once.
 */
public class ClassicalPredictionScoringRecipeRunner extends AbstractScoringRecipeRunner {

    /**
     * Injected by Spring. Only the SQL engine branch of run() uses it, to work out the prediction
     * columns that the SQL and UDF sub-runners add.
     */
    @Autowired
    private PredictionRecipesBasicService predictionRecipesBasicService;

    /**
     * Parsed by setPayload and changed in run(), which may set forceOriginalEngine and
     * forcedClassifierThreshold. The changed object is the one written to desc.json and handed to
     * the sub-runners, so they all see those overrides.
     */
    private TabularPredictionScoringRecipePayloadParams desc;

    /**
     * desc stays null until setPayload is called, so run() must not come first.
     */
    public ClassicalPredictionScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // Each call replaces the whole previous payload; nothing is merged.
        desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    @Override
    public void run() throws Exception {
        // Called only for its checks, since the return value is discarded. It runs before the
        // temporary folder is created or any model file is read.
        getAndCheckInputFDS();
        // Can be null when the recipe has no managed folder. The Python runner turns null into an
        // empty string in its argument list, but Gson stores it as a JSON null in the container
        // payload.
        String managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        // The temporary folder is held by try-with-resources and is closed when this block exits.
        // startRunner is therefore called inside the block, while the files written here are still
        // available to the runner.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("prediction-scoring-recipe", "run")) {
            // The computer gets the recipe model and desc serialized back to JSON. Its result
            // supplies the context (model, datasets, active model folder, partition mode,
            // backend), the engine plan and the capability flags that every branch below reads.
            var computer = new PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));
            var scorability = computer.getScorability_T(authCtx, activity);

            // Placed before any branching, so it runs even when a later branch throws.
            copyModelDetailsForFutureJobDiagnostic(scorability.context.activeModelFolder);

            // Stays null on the Java streaming paths, which score inline. Only branches that build
            // a sub-runner set it, and startRunner is skipped otherwise.
            InitializableAbortableRecipeRunner runner = null;
            ResolvedClassicalPredictionCoreParams coreParams;
            PreTrainPredictionModelingParams rpmp;
            ResolvedPredictionPreprocessingParams rppp;
            // Returns the name of a reserved metadata column already present in the input schema,
            // or null when there is none.
            String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(scorability.context.inputDataset.getSchema());
            // Fails only when metadata output is requested. For example, if the input already
            // holds the reserved column and outputModelMetadata is true, the job stops; if
            // outputModelMetadata is false, the check is skipped.
            if (desc.outputModelMetadata && hadMetadataColName != null) {
                throw new Exception("\"" + hadMetadataColName + "\" is a reserved column name for model metadata output");
            }
            // Chooses the path from how the saved model is handled. INTERNAL picks among the DSS,
            // SPARK and SQL engines, EXTERNAL_MLFLOW builds a pyfunc runner, and the LLM and agent
            // types fail at once.
            switch (scorability.context.model.savedModelType.savedModelHandlingType) {
                case INTERNAL:
                    // This only adds a warning; the job goes on with partition redispatch.
                    if (scorability.context.modelPartitionMode == PredictionScoringRecipeStatusComputer.ModelPartitionMode.PARTITIONED_DISPATCH && desc.outputExplanations) {
                        activity.warnContext.addWarning(WarningsContext.WarningType.PARTITION_MODE_UNSUPPORTED, "Computing explanations is not supported with partition redispatch", logger);
                    }

                    // Explanations need the original engine. If the backend supports them,
                    // forceOriginalEngine is set: the DSS branch honours it for non-Spark backends
                    // and the SPARK branch honours it for Spark-based backends. If the backend
                    // does not support them, a warning is added and the flag is left unchanged.
                    if (desc.outputExplanations) {
                        if (desc.backendType.supportsExplanations()) {
                            if (!desc.forceOriginalEngine) {
                                desc.forceOriginalEngine = true;
                                logger.info("Force original engine to compute explanations");
                            }
                        } else {
                            activity.warnContext.addWarning(WarningsContext.WarningType.ENGINE_UNSUPPORTED, "Can not compute individual explanations with backend: " + desc.backendType, logger);
                        }
                    }

                    // Its coreParams decide how the binary threshold is handled. Its preprocessing
                    // and split schema shape the prepared-input schema, and the SQL branch passes
                    // it on to getColumnsToAddForPrediction.
                    ClassicalPredictionModelDetails details = PredictionResultsReader.makeDetails(scorability.context.fmi);
                    // The preparation script stored with the model. Its contextProjectKey is set
                    // to the saved model's project before the script is used or written out.
                    SerializedShakerScript script = JSON.parseFile(new File(scorability.context.activeModelFolder, "script.json"), SerializedShakerScript.class);
                    script.contextProjectKey = scorability.context.model.projectKey;

                    // For binary models the threshold is settled here. Example: with no override
                    // and 0.42 stored in user_meta.json, desc.forcedClassifierThreshold becomes
                    // 0.42, whatever the payload held, before desc.json is written.
                    if (details.coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
                        if (!desc.overrideModelSpecifiedThreshold){
                            ModelUserMeta mum = JSON.parseFile(new File(scorability.context.activeModelFolder.getAbsoluteFile(), "user_meta.json"), ModelUserMeta.class);
                            desc.forcedClassifierThreshold = mum.activeClassifierThreshold;
                        }
                        logger.info("Will predict with threshold = " + desc.forcedClassifierThreshold);
                    }
                    logger.info("Adapting inferred output schema from training schema to avoid inconsistencies");
                    // Starts from the schema inferred for the prepared input and adjusts it with
                    // the training split schema and the preprocessing. It is used both by the Java
                    // streaming path and by the Java-on-Spark runner.
                    Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                            details.preprocessing, details.splitDesc.schema, scorability.context.inferredPreparedSchema, false, false, activity);

                    // Written before any engine is chosen and after desc has been changed. The
                    // streaming paths read preparation_output_schema.json back from this folder,
                    // and the Python runner passes all three paths, plus script.json, as
                    // arguments.
                    JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
                    JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
                    JSON.prettyToFile(scorability.context.model.conditionalOutputs, new File(outputTmpDir, "conditional_outputs.json"));


                    // Resolved preprocessing and modeling parameters saved in the model folder.
                    // rpmp.algorithm drives the deprecation warning, the backend type given to
                    // each ScoringOutput, and the check for whether a classifier has
                    // probabilities.
                    rppp = JSON.parseFile(new File(scorability.context.activeModelFolder.getAbsoluteFile(), "rpreprocessing_params.json"),
                            ResolvedClassicalPredictionPreprocessingParams.class);
                    rpmp = JSON.parseFile(new File(scorability.context.activeModelFolder.getAbsoluteFile(), "rmodeling_params.json"),
                            PreTrainPredictionModelingParams.class);
                    // Only adds a job warning; a deprecated algorithm still scores.
                    AlgorithmDeprecation.addJobWarningIfDeprecatedAlgo(rpmp.algorithm, activity.warnContext, logger);

                    // A model whose resolved core params are of another class raises
                    // ClassCastException here. prediction_type and partitionedModel from this
                    // object drive the streaming paths.
                    coreParams = (ResolvedClassicalPredictionCoreParams) scorability.context.fmi.getResolvedCoreParams();
                    List<Partition> inputPartitions = getInputPartitions(scorability.context);
                    Partition outputPartition = getOutputPartition(scorability.context);
                    // Only the DSS and SQL engines read this selection, and only to log that an
                    // explicit container is ignored.
                    var containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();

                    logger.info("Selected engine type: " + scorability.plan.engineToUse.type);
                    // Recorded before the selectability check, so an engine that is then rejected
                    // still appears in the activity summary.
                    JobContext.getCurrentActivitySummary().engineType = scorability.plan.engineToUse.type;
                    if (!scorability.plan.engineToUse.isSelectable) {
                        throw new Exception("No allowed engine could be selected");
                    }

                    // The engine type is a string from the plan. Any value other than DSS, SPARK
                    // or SQL ends in IllegalStateException.
                    switch (scorability.plan.engineToUse.type) {
                        case "DSS" -> {
                            // Java streaming needs a Java-convertible model, plus either a
                            // Spark-based backend or no forced original engine. Example: a
                            // non-Spark backend with forceOriginalEngine true goes to
                            // createRunnerWithOriginalEngine. A Spark-based backend with the same
                            // flag still streams in Java when it can be converted.
                            if (scorability.capabilities.isJavaCompatible &&
                                    (scorability.context.backendType.isSparkBased() || !desc.forceOriginalEngine)) {

                                // Streaming runs inline in this method, so an explicit container
                                // selection is reported and then ignored.
                                if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                                    logger.warnV("Ignoring container config %s, scoring with DSS engine.", containerSelection.containerConf);
                                }

                                // Partition redispatch takes a separate method that builds the
                                // pipelines from the per-partition model URLs and adds the
                                // dimension columns.
                                if (scorability.context.modelPartitionMode != PredictionScoringRecipeStatusComputer.ModelPartitionMode.PARTITIONED_DISPATCH) {
                                    runJavaStreaming(coreParams, rpmp, rppp, scorability.context.model, script, scorability.context.inputDataset, inputPartitions,
                                            scorability.context.outputDataset, outputPartition, scorability.context.activeModelFolder, outputTmpDir, desc.outputModelMetadata,
                                            scorability.context.fmi);
                                } else {
                                    runPartitionDispatchJavaStreaming(scorability.context.fmi, coreParams, rpmp, rppp, scorability.context.model, script, scorability.context.inputDataset,
                                            inputPartitions, scorability.context.outputDataset, outputPartition, scorability.context.activeModelFolder, outputTmpDir,
                                            desc.outputModelMetadata);
                                }
                            } else {
                                // Falls back to the original engine, which is Python or a Spark
                                // job depending on desc.backendType.
                                runner = createRunnerWithOriginalEngine(scorability.context.model, scorability.context.activeModelFolder, script,
                                        scorability.context.inputDataset, scorability.context.outputDataset, outputTmpDir, scorability.context.fmi, managedFolderSmartId);
                            }
                        }

                        // On the Spark engine, Spark-based backends run their own Spark job when
                        // the original engine is forced or the model is not Java-convertible.
                        // Every other case runs the Java pipeline on Spark.
                        case "SPARK" -> {
                            if (scorability.context.backendType.isSparkBased()) {
                                if (desc.forceOriginalEngine || !scorability.capabilities.isJavaCompatible) {
                                    runner = createRunnerWithOriginalEngine(scorability.context.model, scorability.context.activeModelFolder, script, scorability.context.inputDataset,
                                            scorability.context.outputDataset, outputTmpDir, scorability.context.fmi, managedFolderSmartId);
                                } else {
                                    runner = createRunnerSparkJavaBased(desc, script, scorability.context.inputDataset, inputPartitions,
                                            scorability.context.outputDataset, outputPartition, scorability.context.activeModelFolder, preparationOSchemaToUse,
                                            scorability.context.fmi, scorability.context.modelPartitionMode);
                                }
                            } else {
                                // A non-Spark backend has no original Spark job to fall back on,
                                // so Java conversion is required in this branch.
                                if (!scorability.capabilities.isJavaCompatible) {
                                    throw new IllegalArgumentException("This model cannot be converted to a java model; Spark scoring not applicable.");
                                }
                                runner = createRunnerSparkJavaBased(desc, script, scorability.context.inputDataset, inputPartitions,
                                        scorability.context.outputDataset, outputPartition, scorability.context.activeModelFolder, preparationOSchemaToUse,
                                        scorability.context.fmi, scorability.context.modelPartitionMode);
                            }
                        }

                        case "SQL" -> {
                            // This backend type is rejected with a coded error before any
                            // connection is opened.
                            if (scorability.context.backendType == MLTask.BackendType.VERTICA) {
                                throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot run prediction scoring recipe " + recipe.getName());
                            }

                            if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                                logger.warnV("Ignoring container config %s, scoring with SQL engine.", containerSelection.containerConf);
                            }

                            // The cast fails if the activity's subgraph is not a
                            // RecipeRunnableSubgraph. Only the first source connection is used for
                            // the in-database scoring.
                            RecipeRunnableSubgraph sg = (RecipeRunnableSubgraph)  activity.getSubgraph();
                            String connection = SQLQueryRecipeUtils.getSourceConnections(authCtx, sg).firstConnection;
                            AbstractSQLConnection conn = SQLConnectionProvider.getDSSConnection(this.authCtx, connection);
                            Schema predictedColumns = predictionRecipesBasicService.getColumnsToAddForPrediction(desc, details, scorability.context.model);

                            // The UDF sub-runner is preferred when the connection allows it and
                            // the model is supported; it still needs Java compatibility. Otherwise
                            // the plain SQL sub-runner needs SQL compatibility. Example: a
                            // Java-compatible model that is not SQL-compatible, on a connection
                            // without UDF support, fails with the second exception.
                            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn) && SnowflakeJavaUDFPredictionRecipeSubrunner.isModelSupported(scorability.context.fmi)) {
                                if (!scorability.capabilities.isJavaCompatible) {
                                    throw new IllegalArgumentException("Model cannot be converted to SQL; in-database scoring not applicable.");
                                }
                                runner = new SnowflakeJavaUDFPredictionRecipeSubrunner(this.activity, scorability.context.fmi, predictedColumns, desc);
                                logger.info("Running with Snowflake UDF backend");
                            } else {
                                if (!scorability.capabilities.isSqlCompatible) {
                                    throw new IllegalArgumentException("Model cannot be converted to SQL; in-database scoring not applicable.");
                                }
                                runner = new SQLPredictionRecipeSubrunner(activity, scorability.context.fmi, predictedColumns, desc);
                                logger.info("Running with SQL query backend");
                            }
                        }
                        default -> throw new IllegalStateException("Unexpected value: " + scorability.plan.engineToUse.type);
                    }
                    // Without this break, INTERNAL would fall through into EXTERNAL_MLFLOW and
                    // replace the runner.
                    break;
                case EXTERNAL_MLFLOW:
                    logger.info("Selected engine type: " + scorability.plan.engineToUse.type);
                    JobContext.getCurrentActivitySummary().engineType = scorability.plan.engineToUse.type;
                    // Only desc.json is written for MLflow models. Its path is passed to the local
                    // pyfunc module.
                    JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));

                    final String proxy;
                    // When the model names a proxy connection, the proxy comes from it, after a
                    // check that the user may freely use it. Otherwise the global proxy settings
                    // are used. Either way a string reaches the pyfunc runner.
                    if (Objects.nonNull(scorability.context.model.proxyModelConfiguration) && 
                        StringUtils.isNotBlank(scorability.context.model.proxyModelConfiguration.connection)) {
                        ConnectionsDAO cdao = SpringUtils.getBean(ConnectionsDAO.class);
                        DSSConnection connection = cdao.getMandatoryConnection(authCtx, scorability.context.model.proxyModelConfiguration.connection);
                        // An unauthorized connection stops the job; the global proxy is not used
                        // in its place.
                        if (!connection.isFreelyUsableBy(authCtx))
                            throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
                        proxy = ExternalInfrasUtils.getProxy(connection).getAsString();
                    } else {
                        proxy = ApplicationConfigurator.getProxySettings().getAsString();
                    }

                    runner = createMLflowPyfuncRunner(scorability.context.model,scorability.context.fmi.getMLflowImportedModelMetadata(), scorability.context.activeModelFolder, scorability.context.inputDataset, scorability.context.outputDataset, outputTmpDir, desc, scorability.context.fmi, proxy);
                    break;
                case LLM_GENERIC:
                    throw new IllegalArgumentException("Fine-tuned LLMs are not supported in scoring recipe");
                case RETRIEVAL_AUGMENTED_LLM:
                    throw new IllegalArgumentException("Retrieval Augmented LLMs are not supported in scoring recipe");
                // The four agent types fall through to one shared rejection.
                case PYTHON_AGENT:
                case PLUGIN_AGENT:
                case TOOLS_USING_AGENT:
                case STRUCTURED_AGENT:
                    throw new IllegalArgumentException("Agents are not supported in scoring recipe");
            }
            // Null on the Java streaming paths, where scoring has already finished above.
            if (runner!=null)
                startRunner(runner);
        }
    }

    /**
     * Wraps a pipeline loaded from the model folder in the ScoringOutput that matches the
     * prediction type, then streams the input through the preparation script into the output.
     * preparation_output_schema.json must already be in outputTmpDir. Model metadata columns
     * depend on hadModelMetadata, because fmi is set to null when it is false.
     */
    private void runJavaStreaming(ResolvedClassicalPredictionCoreParams coreParams,
                                  PreTrainPredictionModelingParams rpmp, ResolvedPredictionPreprocessingParams rppp, SavedModel sm,
                                  SerializedShakerScript script, Dataset inputDS, List<Partition> inputPartitions, Dataset outputDS,
                                  Partition outputPartition, File activeModelFolder, File outputTmpDir, boolean hadModelMetadata,
                                  FullModelId fmi) throws Exception {
        logger.info("Running with a java streaming scoring engine.");
        Schema preparationOutputSchema = JSON.parseFile(new File(outputTmpDir, "preparation_output_schema.json"), Schema.class);
        ScoringOutput<?, ?> scoringOutput;
        // Build loads each pipeline from the model folder, given as a file URL.
        URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();

        // From here on, fmi only carries the metadata choice: it is null when no metadata was
        // requested, so nothing below may rely on it being non-null.
        fmi = hadModelMetadata ? fmi : null;
        switch (coreParams.prediction_type) {
            case REGRESSION -> scoringOutput = new RegressionScoringOutput(rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.regressionPipeline(resources), fmi);
            case MULTICLASS, BINARY_CLASSIFICATION -> {
                // Classifiers without probabilities, binary or multiclass, get a single
                // NonProbabilistic output. With probabilities, the inner switch splits by type
                // again.
                if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
                    switch (coreParams.prediction_type) {
                        case BINARY_CLASSIFICATION -> {
                            // Example: with the override on and forcedClassifierThreshold 0.3, 0.3
                            // is passed. With it off, null is passed, though the log still prints
                            // the value run() copied from user_meta.json.
                            final Double threshold = desc.overrideModelSpecifiedThreshold ? desc.forcedClassifierThreshold : null;
                            logger.info("Scoring binary model streaming with threshold: " + desc.forcedClassifierThreshold);
                            scoringOutput = new BinaryProbabilisticClassificationScoringOutput(
                                    rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.binaryProbabilisticPipeline(resources, threshold, null), sm.conditionalOutputs, desc.outputProbaPercentiles, fmi);
                        }
                        case MULTICLASS -> scoringOutput = new MulticlassProbabilisticClassificationScoringOutput(
                                rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.multiclassProbabilisticPipeline(resources), fmi);
                        default -> throw new IllegalStateException("Unexpected value: " + coreParams.prediction_type);
                    }
                } else {
                    scoringOutput = new NonProbabilisticClassificationScoringOutput(
                            rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.nonProbabilisticClassificationPipeline(resources), fmi);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported prediction type:" + coreParams.prediction_type);
        }

        // The shared streaming loop from the base class. The redispatch method ends with the same
        // call; only the ScoringOutput differs.
        scoreDatasetStreaming(activity, inputDS, inputPartitions, outputDS, outputPartition, script, scoringOutput);
    }

    /**
     * Mirrors runJavaStreaming, but every pipeline is built from the model folder plus
     * fmi.getPartitionModelUrls(). Here fmi must be non-null because it supplies those URLs.
     * Metadata output uses modelMetadataFMI, which is null when not requested.
     */
    private void runPartitionDispatchJavaStreaming(FullModelId fmi, ResolvedClassicalPredictionCoreParams coreParams, PreTrainPredictionModelingParams rpmp,
                                                   ResolvedPredictionPreprocessingParams rppp, SavedModel sm, SerializedShakerScript script, Dataset inputDS,
                                                   List<Partition> inputPartitions, Dataset outputDS, Partition outputPartition, File activeModelFolder, File outputTmpDir,
                                                   boolean hadModelMetadata) throws Exception {
        logger.info("Running with a java streaming scoring engine, with partition redispatch.");
        Schema schema = JSON.parseFile(new File(outputTmpDir, "preparation_output_schema.json"), Schema.class);

        // Each partition dimension column is copied from the input schema onto the prepared
        // schema. Example: a model partitioned on country gets the input's country column added
        // after the prepared columns.
        for (String dimension: coreParams.partitionedModel.dimensionNames) {
            schema.addColumn(inputDS.getSchema().getColumn(dimension));
        }

        ScoringOutput<?,?> scoringOutput;
        FullModelId modelMetadataFMI = hadModelMetadata ? fmi : null;
        URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();
        switch (coreParams.prediction_type) {
            // For every prediction type on this path, the partition model URLs are passed to Build
            // alongside the folder URL.
            case REGRESSION -> scoringOutput = new RegressionScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.regressionPipeline(resources, fmi.getPartitionModelUrls()), modelMetadataFMI);
            case MULTICLASS, BINARY_CLASSIFICATION -> {
                if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
                    switch (coreParams.prediction_type) {
                        case MULTICLASS ->
                                scoringOutput = new MulticlassProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.multiclassProbabilisticPipeline(resources, fmi.getPartitionModelUrls()), modelMetadataFMI);
                        // As in the non-dispatch path, the threshold only reaches the pipeline
                        // when the user overrides it.
                        case BINARY_CLASSIFICATION ->
                                scoringOutput = new BinaryProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.binaryProbabilisticPipeline(resources, desc.overrideModelSpecifiedThreshold ? desc.forcedClassifierThreshold : null, fmi.getPartitionModelUrls()), sm.conditionalOutputs, desc.outputProbaPercentiles, modelMetadataFMI);
                        default -> throw new IllegalStateException("Unexpected value: " + coreParams.prediction_type);
                    }
                } else {
                    scoringOutput = new NonProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.nonProbabilisticClassificationPipeline(resources, fmi.getPartitionModelUrls()),
                            modelMetadataFMI);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported prediction type:" + coreParams.prediction_type);
        }

        scoreDatasetStreaming(activity, inputDS, inputPartitions, outputDS, outputPartition, script, scoringOutput);
    }

    /**
     * Chooses the original engine by desc.backendType: a Python module for PY_MEMORY and KERAS, an
     * MLLib Spark job for MLLIB and H2O, and NotImplementedException for any other backend.
     */
    private InitializableAbortableRecipeRunner createRunnerWithOriginalEngine(SavedModel sm, File activeModelFolder, SerializedShakerScript script, Dataset inputDataset,
                                                                              Dataset outputDataset, AutoDelete outputTmpDir, FullModelId fmi, @Nullable String managedFolderSmartId) throws IOException {
        logger.info("Running with original engine");
        // For backends other than PY_MEMORY and KERAS, an explicit container selection is only
        // logged as ignored. The two Python backends are not warned here.
        if (this.desc.backendType != MLTask.BackendType.PY_MEMORY && this.desc.backendType != MLTask.BackendType.KERAS) {
            var containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
            if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                logger.warnV("Ignoring container config %s, not compatible with %s scoring.", containerSelection.containerConf, this.desc.backendType);
            }
        }

        switch (this.desc.backendType) {
            // Both Python backends share createPythonRunner and differ only in execution type and
            // module name.
            case PY_MEMORY -> {
                logger.info("Running with a python backend");
                return createPythonRunner(sm, script, inputDataset, managedFolderSmartId, outputDataset, activeModelFolder, outputTmpDir,
                                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_PYTHON,
                                "daltetra.doctor.prediction.reg_scoring_recipe", fmi);
            }
            case KERAS -> {
                logger.info("Running with a keras backend");
                return createPythonRunner(sm, script, inputDataset, managedFolderSmartId, outputDataset, activeModelFolder, outputTmpDir,
                                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_KERAS,
                                "daltetra.doctor.prediction.keras_scoring_recipe", fmi);
            }
            case MLLIB, H2O -> {
                logger.info("Running with a spark backend");
                return createOriginalSparkRunner(script, inputDataset, outputDataset, fmi, activeModelFolder, outputTmpDir);
            }
            default -> throw new NotImplementedException("Unsupported backend type: " + this.desc.backendType);
        }
    }

    /**
     * Returns an anonymous Spark runner. When run, it prepares the script and resources in the
     * temporary folder, grants read access to the model folder, and submits the MLLib scoring job.
     * Nothing happens until that runner is executed.
     */
    private InitializableAbortableRecipeRunner createOriginalSparkRunner(final SerializedShakerScript script, final Dataset inputDataset,
                                                                         final Dataset outputDataset, final FullModelId fmi,
                                                                         final File activeModelFolder, final File outputTmpDir) throws IOException {
        // Resolved now, outside run(), and captured by the runner for the hiveDb override.
        String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(this.activity, this.datasetsDAO);
        return new AbstractSparkBasedRecipeRunner(this.activity) {
            @Override
            public void run() throws Exception {
                // The script is expanded with the project's variables, and the gatherer then
                // processes the expanded steps. Its resource files and mapping are what the Spark
                // job receives.
                SerializedShakerScript expandedScript = script.expandedDeepCopy(ClassicalPredictionScoringRecipeRunner.this.variablesService.getForProject(projectKey));
                ClassicalPredictionScoringRecipeRunner.this.gatherer.gatherAndCompute(ClassicalPredictionScoringRecipeRunner.this.authCtx, projectKey, expandedScript.steps);
                // This script.json holds the expanded script, whereas createPythonRunner writes
                // the script as it was passed in.
                JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
                JSON.prettyToFile(ClassicalPredictionScoringRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));
                
                // Grants filesystem read ACLs on the model folder before the job is submitted.
                // That folder is also listed as an extra recursive folder below.
                FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());
                
                runSpark("prediction", desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                    @Override
                    public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper,
                                                                File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                        // The job arguments are positional: model folder path, project key, input
                        // smart name, output smart name, temporary folder. The boolean before
                        // mainClass() is true only for the H2O backend.
                        return helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(), effectiveConf, ClassicalPredictionScoringRecipeRunner.this.gatherer.getResourceFiles(),
                                desc.backendType == MLTask.BackendType.H2O, mainClass(), activeModelFolder.getAbsolutePath(), recipe.getProjectKey(),
                                AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey()), AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey()),
                                outputTmpDir.getAbsolutePath());
                    }

                    @Override
                    public String mainClass() {
                        return "com.daltetra.dip.spark.MLLibPredictionScoringJob";
                    }

                    @Override
                    public boolean isMLLib() {
                        return true;
                    }

                    @Override
                    public SparkOverrideConfig getRecipeOverrideConf() {
                        return desc.sparkParams.sparkConf;
                    }

                    @Override
                    public Map<String, String> getContextOverrideConf() {
                        // Recipe-level Spark ML settings are passed as spark.dku.ml.* properties.
                        // The flags are turned into strings, and a blank Hive database becomes an
                        // empty string.
                        return CollectionUtils.appendableSSMap()
                                .put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
                                .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
                                .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
                                .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                .get();
                    }

                    @Override
                    public List<File> getExtraRecursiveFolders() {
                        // Both the temporary folder, with script, resource mapping and desc, and
                        // the model folder are handed to the job builder.
                        return Lists.newArrayList(outputTmpDir, activeModelFolder);
                    }
                }, null);
            }

            @Override
            public void init() throws Exception {
            }

        };
    }

    /**
     * Writes script.json, then builds the Python sub-runner with two views of the same inputs: a
     * JSON container payload and a positional list. The list holds the model folder, the smart
     * names, the managed folder (blank becomes empty) and four file paths in outputTmpDir. run()
     * must already have written desc.json, preparation_output_schema.json and
     * conditional_outputs.json.
     */
    private PyPredictionScoringRecipeSubrunner.Scoring createPythonRunner(final SavedModel sm, final SerializedShakerScript script, final Dataset inputDataset,
                                                             @Nullable String managedFolderSmartId,
                                                             final Dataset outputDataset, final File activeModelFolder, final AutoDelete outputTmpDir,
                                                             final RemoteRunsRegistry.ExecutionType executionType, final String cmd, final FullModelId fmi)
    throws IOException{
        JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));

        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());

        JsonObject containerPayload = new JsonObject();
        containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        containerPayload.addProperty("managedFolderSmartId", managedFolderSmartId);
        containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
        containerPayload.addProperty("inputModel", fmi.toString());

        // The code env comes from the model's resolved execution params, not from the recipe.
        String codeEnvName = fmi.getResolvedCoreParams().executionParams.envName;

        return new PyPredictionScoringRecipeSubrunner.Scoring(activity, fmi, activeModelFolder, authCtx, codeEnvName, desc, executionType, outputTmpDir,
                containerPayload, cmd,
                activeModelFolder.getAbsolutePath(), inputDatasetSmartName, StringUtils.defaultIfBlank(managedFolderSmartId, ""), outputDatasetSmartName,
                new File(outputTmpDir, "desc.json").getAbsolutePath(),
                new File(outputTmpDir, "script.json").getAbsolutePath(),
                new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                new File(outputTmpDir, "conditional_outputs.json").getAbsolutePath(),
                fmi.toString());
    }

    /**
     * Builds an anonymous Python runner for MLflow models. When run, it selects a container config
     * for the recipe. With none, it runs the pyfunc module directly with positional arguments;
     * otherwise it sends a JSON payload to a Docker or Kubernetes execution.
     */
    private InitializableAbortableRecipeRunner createMLflowPyfuncRunner(
            SavedModel sm, MLFlowModelVersionInfo mmvi,
            File activeModelFolder,
            Dataset inputDataset, Dataset outputDataset, AutoDelete outputTmpDir,
            TabularPredictionScoringRecipePayloadParams desc,
            FullModelId fmi,
            String proxy)
            throws Exception {
        logger.info("Running with MLflow Pyfunc backend");
        return new AbstractPythonRecipeRunner(this.activity) {

            @Override
            public void run() throws Exception {
                // A null or blank env name is logged as built-in, but the value itself is passed
                // on unchanged.
                String envName = mmvi.pythonCodeEnvName;
                ClassicalPredictionScoringRecipeRunner.logger.info("Run mlFlow scoring in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

                File additionalLogsDir = FlowJobUtils.getJobMadeDir("scoring-recipe", "additional-logs");
                File mainLogFile = FlowJobUtils.getJobTouchedFile("scoring-recipe", "python.log");

                FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());

                String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
                String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());
                var containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
                var containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(ClassicalPredictionScoringRecipeRunner.this.authCtx, recipe.getProjectKey(), containerSelection, desc.backendType);
                // The output style defaults to PARSED when unset. The threshold is an empty string
                // unless the user overrode it; for example, an override of 0.7 gives "0.7".
                String realOutputStyle = desc.mlFlowOutputStyle == null ? "PARSED" : desc.mlFlowOutputStyle.toString();
                String forcedClassifierThreshold = desc.overrideModelSpecifiedThreshold ? Double.toString(desc.forcedClassifierThreshold) : "";

                // Without a container, the arguments are positional. The metadata argument is the
                // full model id only when outputModelMetadata is set, and empty otherwise.
                if (containerConfig == null) {
                    executeModule(envName, outputTmpDir,
                            "daltetra.external_ml.mlflow.pyfunc_scoring_recipe",
                            activeModelFolder.getAbsolutePath(),
                            inputDatasetSmartName, outputDatasetSmartName,
                            realOutputStyle,
                            forcedClassifierThreshold,
                            new File(outputTmpDir, "desc.json").getAbsolutePath(),
                            desc.outputModelMetadata ? fmi.toString() : "",
                            proxy);
                } else {
                    // The container payload carries the smart names, output style, threshold
                    // string and model id. Only the model folder is listed as a readable path.
                    ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                    CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
                    List<String> readablePaths = Collections.singletonList(activeModelFolder.getAbsolutePath());

                    JsonObject payload = new JsonObject();
                    payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
                    payload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
                    payload.addProperty("outputStyle", realOutputStyle);
                    payload.addProperty("forcedClassifierThreshold", forcedClassifierThreshold);
                    payload.addProperty("inputModel", fmi.toString());

                    // Docker and Kubernetes get the same payload and readable paths. Kubernetes
                    // also receives the additional-logs folder and reports an OOM kill with
                    // ERR_RECIPE_ML_SCORING_K8S_OOM.
                    switch (containerConfig.type) {
                        case DOCKER ->
                            executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, activeModelFolder, mainLogFile, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_MLFLOW, payload.toString(), Collections.emptyMap(), readablePaths);
                        case KUBERNETES ->
                            executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, activeModelFolder, mainLogFile, additionalLogsDir, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_MLFLOW, payload.toString(), Collections.emptyMap(), readablePaths,
                                new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                    @Override
                                    public InfoMessage.MessageCode codeForOOMKilled() {
                                        return RecipeCodes.ERR_RECIPE_ML_SCORING_K8S_OOM;
                                    }
                                });
                    }
                }
            }

            @Override
            public void init() throws Exception {
                // Nothing
            }
        };
    }


    /**
     * Regression adds two computed columns, the lower and upper prediction interval bounds, to the
     * base columns.
     */
    private static class RegressionScoringOutput extends ScoringOutput<Double, RegressionResult> {
        private RegressionScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType,
                                        Schema preparationOutputSchema, RegressionPipeline pipe, FullModelId modelMetadataFMI) throws IOException {
            super(rppp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
            registerComputedColumn("prediction_interval_lower");
            registerComputedColumn("prediction_interval_upper");
        }
    }

    /**
     * Registers no columns beyond those of the base class.
     */
    private static class NonProbabilisticClassificationScoringOutput extends ScoringOutput<String, NonProbabilisticClassificationResult> {
        private NonProbabilisticClassificationScoringOutput(
                ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType,
                Schema preparationOutputSchema, NonProbabilisticClassificationPipeline pipe, FullModelId modelMetadataFMI) throws IOException {
            super(rppp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
        }
    }

    /**
     * Registers one probability column per class, in the order the pipeline returns the classes.
     * For example, three classes give columns from getColumnName for indexes 0, 1 and 2. The
     * classes array is kept for the binary subclass.
     */
    private static class MulticlassProbabilisticClassificationScoringOutput extends ScoringOutput<String, ClassificationResult> {

        protected final String[] classes;

        private MulticlassProbabilisticClassificationScoringOutput(
                ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType,
                Schema preparationOutputSchema, ProbabilisticClassificationPipeline pipe, FullModelId modelMetadataFMI) throws IOException {
            super(rppp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
            this.classes = pipe.getClasses();
            for (int i = 0; i < classes.length; i++) {
                registerComputedColumn(AbstractProbabilisticClassificationPipeline.ProbabilityColumnComputer.getColumnName(classes, i));
            }
        }

    }

    /**
     * Binary variant that adds an optional proba_percentile column and conditional outputs. Each
     * output is applied to a double read from the row after base processing.
     */
    private static class BinaryProbabilisticClassificationScoringOutput extends MulticlassProbabilisticClassificationScoringOutput {
        final List<ConditionalOutput> conditionalOutputs;
        final List<Column> conditionalOutputOutCols;
        final List<Column> conditionalOutputInCols;

        private BinaryProbabilisticClassificationScoringOutput(
                ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType,
                Schema preparationOutputSchema, BinaryProbabilisticPipeline pipe,
                List<ConditionalOutput> conditionalOutputs, boolean withProbaPercentiles, FullModelId modelMetadataFMI) throws IOException {
            super(rppp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
            // Checked only when assertions are enabled: the binary pipeline should report exactly
            // two classes.
            assert classes.length == 2;
            if (withProbaPercentiles) {
                registerComputedColumn("proba_percentile");
            }

            // Null and empty lists are both stored as null, so processSuccess needs a single null
            // check to skip conditional outputs.
            if (conditionalOutputs == null || conditionalOutputs.isEmpty()) {
                this.conditionalOutputs = null;
                this.conditionalOutputInCols = null;
                this.conditionalOutputOutCols = null;
            } else {
                this.conditionalOutputs = conditionalOutputs;
                this.conditionalOutputInCols = new ArrayList<>(conditionalOutputs.size());
                this.conditionalOutputOutCols = new ArrayList<>(conditionalOutputs.size());
                // Columns are resolved once and kept at the same index as their output. For
                // example, the second output's input column is conditionalOutputInCols.get(1).
                for (ConditionalOutput o: conditionalOutputs) {
                    this.conditionalOutputInCols.add(scf.column(o.input));
                    this.conditionalOutputOutCols.add(scf.column(o.name));
                }
            }
        }

        /**
         * Calls the base processing first, so the columns it writes are already in the row when
         * the conditional outputs read them. Each value is read with getAsDoubleOrNaN, and
         * out.apply's result is put in the matching output column.
         */
        @Override
        public void processSuccess(RawObservation observation, ClassificationResult result, Row row) {
            super.processSuccess(observation, result, row);
            String percentileColumnName = "proba_percentile";
            if (this.conditionalOutputs != null) {
                for (int i = 0; i < this.conditionalOutputs.size(); i++) {
                    ConditionalOutput out = this.conditionalOutputs.get(i);
                    final double input;
                    // proba_percentile is looked up by name on the row, not through the column
                    // stored in conditionalOutputInCols.
                    if (percentileColumnName.equals(out.input)) {
                        // TODO: do not write then read
                        input = row.getAsDoubleOrNaN(scf.column(percentileColumnName));
                    } else {
                        input = row.getAsDoubleOrNaN(this.conditionalOutputInCols.get(i));
                    }
                    row.put(this.conditionalOutputOutCols.get(i), out.apply(input));
                }
            }
        }
    }

    /**
     * Also used by the anonymous MLflow runner, which names it explicitly as
     * ClassicalPredictionScoringRecipeRunner.logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.scoring");
}
