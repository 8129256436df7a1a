/*
 * Works out which scoring engines (Spark, the DSS stream engine, in-database SQL) a prediction
 * scoring recipe may use, picks one, and builds the plan used to run the scoring.
 * fastStatusIgnorePartitions loads the saved model behind the first "model" input and marks
 * engines selectable from the model kind, its backend and its Java or SQL compatibility. Any error
 * there is turned into a fatal status message rather than thrown. getScorability_T fills a context
 * (model version, datasets, partition mode, inferred prepared schema) and the Java/SQL capability
 * flags. It then reuses fastStatusIgnorePartitions to choose the engine and decides whether Spark
 * scoring goes through Java. All paths share the inherited recipe, payload and datasetsDAO, plus
 * smDAO, which is filled when the constructor autowires the instance.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.ml.AbstractMLRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelKernel;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.SnowflakeJavaUDFPredictionRecipeSubrunner;
import com.daltetra.dip.analysis.ml.prediction.flow.TabularPredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * One instance serves one recipe and payload. The payload is parsed as
 * TabularPredictionScoringRecipePayloadParams both when computing the status and when building the
 * plan.
 */
public class PredictionScoringRecipeStatusComputer extends AbstractMLRecipeStatusComputer {

    /**
     * UNPARTITIONED covers a null activity or a model that is not partitioned. PARTITIONED_SINGLE
     * means one concrete model partition was resolved. PARTITIONED_DISPATCH means the partition is
     * left for runtime.
     */
    public enum ModelPartitionMode {

        UNPARTITIONED,
        PARTITIONED_SINGLE,
        PARTITIONED_DISPATCH

    }

    /**
     * Holds the same list instances that fastStatusIgnorePartitions keeps mutating. Flags set on
     * spark, dss and sql after construction therefore show up in this status.
     */
    private static class PredictionScoringRecipeStatus extends RecipeStatus.BasicRecipeStatus {
        public PredictionScoringRecipeStatus(List<RecipeEngineStatus> engines) {
            this.engines = engines;
        }
    }

    /**
     * Not set at construction by a container; the autowire call in the constructor fills it. Any
     * use before that call would see null.
     */
    @Autowired
    private SavedModelsDAO smDAO;

    public PredictionScoringRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        // Instances are created with new, so injection must be requested here before any method
        // touches smDAO.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Static; returns the mode plus the FullModelId to score with. Only PARTITIONED_SINGLE
     * replaces the given id with a partition id. For example, a partitioned model whose only model
     * dependency expects a single partition, with one SAVED_MODEL source partition "p1" that is
     * not NP, yields (PARTITIONED_SINGLE, fmi.getModelPartition("p1")).
     */
    public static Pair<ModelPartitionMode, FullModelId> getModelPartitionModeAndFullModelId(JobActivity activity, ResolvedPredictionCoreParams coreParams, FullModelId fmi) throws IOException {
        // By default we don't know which modelpartition to use
        FullModelId retFMI = fmi;
        ModelPartitionMode retModelPartitionMode;

        // If the model is not partitioned, it will be used as a whole
        if (activity != null && coreParams.isPartitioned()) {
            // Casts the subgraph to RecipeRunnableSubgraph, so for a partitioned model the
            // activity must come from a recipe subgraph.
            SerializedRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getModel();
            List<SerializedRecipe.RecipeInput> modelInputs = recipe.getInputsForRole("model");
            // Only the first "model" input is considered.
            SerializedRecipe.RecipeInput inputModel = modelInputs.get(0);
            // Starts false when there are no deps, so a dependency-less model input always ends in
            // dispatch mode. Otherwise every dep must expect a single partition.
            boolean expectSinglePartitionModel = !inputModel.deps.isEmpty();
            for (SerializedRecipe.SDep modelDep: inputModel.deps) {
                if (!modelDep.expectsSinglePartition()) {
                    expectSinglePartitionModel = false;
                    break;
                }
            }

            // Model is partitioned, then we try to detect which model partition is used
            RunnableSubgraph subgraph = activity.getSubgraph();
            Partition singleModelPartition = null;
            // Scans every saved-model source. A source with exactly one partition overwrites the
            // candidate, and a source with several leaves the earlier candidate in place, so the
            // last single-partition source wins.
            for (FlowComputable computable : subgraph.getSources()) {
                if (computable.getType() == FlowComputable.FCType.SAVED_MODEL) {
                    List<Partition> modelPartitions = subgraph.getSourcePartitions(computable);
                    logger.debugV("Source model with %d partitions", modelPartitions.size());
                    if (modelPartitions.size() == 1) {
                        singleModelPartition = modelPartitions.get(0);
                    }
                }
            }

            // Any of three conditions forces dispatch: no single candidate, an NP candidate, or
            // any dependency not expecting a single partition. For example, one source with two
            // partitions leaves the candidate null and gives PARTITIONED_DISPATCH with the
            // original fmi.
            if (singleModelPartition == null || singleModelPartition.isNP() || !expectSinglePartitionModel) {
                // We can't strictly use any partition of the model, so we have to let backend handle the model selection at runtime
                retModelPartitionMode = ModelPartitionMode.PARTITIONED_DISPATCH;
            } else {
                retFMI = fmi.getModelPartition(singleModelPartition.id());
                retModelPartitionMode = ModelPartitionMode.PARTITIONED_SINGLE;
            }
        } else {
            // Also reached when activity is null, so a partitioned model is reported as
            // UNPARTITIONED when no job activity is supplied.
            retModelPartitionMode = ModelPartitionMode.UNPARTITIONED;
        }

        return new Pair<>(retModelPartitionMode, retFMI);
    }

    /**
     * Always checks the saved model's active version. Only classical and multi-target regression
     * details report Java scoring compatibility; every other details type gives false.
     */
    public boolean isJavaCompatible() throws IOException {
        final AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
        final SavedModel sm = smDAO.getMandatory(modelLoc);
        final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        if (details instanceof ClassicalPredictionModelDetails classicalDetails) {
            return classicalDetails.getJavaScoreCompatibility().compatible;
        } else if (details instanceof MultiTargetRegressionModelDetails multiTargetRegressionDetails) {
            return multiTargetRegressionDetails.getJavaScoreCompatibility().compatible;
        }
        return false; // should not happen
    }

    /**
     * Fills the SQL engine status for a given input dataset. When hasSQLScorableInputAndModel is
     * false it returns at once and leaves the status as that call left it. The warehouse UDF
     * branch, when it applies, returns before the generic SQL-translation check.
     */
    private void setSQLCompatibility(AuthCtx authCtx, FullModelId fmi, PredictionModelDetails details, SerializedDataset inputDataset,  RecipeEngineStatus status) throws IOException {
        if (!hasSQLScorableInputAndModel(fmi, inputDataset, status)) return;

        // Scorability of Snowflake is different
        if ("Snowflake".equals(inputDataset.type)) {
            try {
                // Any exception in this block, including a failed cast if the connection is not an
                // AbstractSQLConnection, is only logged. Control then falls through to the generic
                // SQL check.
                String connectionName = inputDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection;
                DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, connectionName);
                // The UDF variant needs both the connection to allow UDF usage and the model to be
                // supported by the UDF subrunner. If either is false, the generic check below
                // decides.
                if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF((AbstractSQLConnection) conn) && SnowflakeJavaUDFPredictionRecipeSubrunner.isModelSupported(fmi)) {
                    status.variant = "IN_SNOWFLAKE";
                    status.variantLabel = "In Snowflake";
                    status.label = "In Database (Snowflake with Java UDF)";
                    CompatibilityWithReason snowflakeCompatibility = getSnowflakeWithJavaUdfCompatibility(details);
                    // Under the UDF variant, selectability comes only from the model's UDF
                    // compatibility; its reason becomes the error message when incompatible.
                    if (snowflakeCompatibility.compatible) {
                        status.isSelectable = true;
                    } else {
                        status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                        status.statusMessage = snowflakeCompatibility.reason;
                        status.isSelectable = false;
                    }
                    return;
                }
            } catch (Exception e) {
                logger.warn("Could not check Snowflake compatibility", e);
            }
        }

        // Without the UDF variant, only classical models can be translated to SQL. Any other
        // details type, multi-target regression included, is marked non-selectable with an error.
        if (details instanceof ClassicalPredictionModelDetails classicalDetails) {
            if (!classicalDetails.getSQLCompatibility().compatible) {
                status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                status.statusMessage = "Algorithm or preprocessing cannot be translated to SQL: " + classicalDetails.getSQLCompatibility().reason;
                status.isSelectable = false;
            } else {
                status.isSelectable = true;
            }
        } else {
            status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            status.statusMessage = "Multi-target regression SQL scoring is only supported with Snowflake Java UDF";
            status.isSelectable = false;
        }
    }

    /**
     * Classical and multi-target details supply their own UDF compatibility; any other type gets a
     * fixed not-compatible result.
     */
    private CompatibilityWithReason getSnowflakeWithJavaUdfCompatibility(PredictionModelDetails details) {
        if (details instanceof ClassicalPredictionModelDetails classicalDetails) {
            return classicalDetails.getSnowflakeWithJavaUdfCompatibility();
        } else if (details instanceof MultiTargetRegressionModelDetails multiTargetRegressionDetails) {
            return multiTargetRegressionDetails.getSnowflakeWithJavaUdfCompatibility();
        }
        return CompatibilityWithReason.nok("Model is not compatible with Snowflake with Java UDF scoring");
    }

    /**
     * Resolves the single "main" input relative to the recipe's project, then delegates, so the
     * SQL check always runs against that input dataset.
     */
    private void setSQLCompatibilityForInputDataset(AuthCtx authCtx, FullModelId fmi, PredictionModelDetails details, RecipeEngineStatus sql) throws IOException {
        AnyLoc dsLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, recipe.getSingleInput("main").ref);
        SerializedDataset inputDataset = datasetsDAO.getMandatory(dsLoc);

        setSQLCompatibility(authCtx, fmi, details, inputDataset, sql);
    }

    /**
     * The three engine statuses are created fresh on each call; only the engines marked below
     * become selectable candidates for selectEngine.
     */
    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {

        final RecipeEngineStatus spark = new RecipeEngineStatus("SPARK", "Spark", "SPARK_NATIVE", "Spark Native", "Spark (distributed)");
        final RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
        final RecipeEngineStatus sql = new RecipeEngineStatus("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)");

        final TabularPredictionScoringRecipePayloadParams desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
        // List order is spark, dss, sql. selectEngine's Spark-first scan walks this list, while
        // its preference scan uses its own order.
        final List<RecipeEngineStatus> engines = Lists.newArrayList(spark, dss, sql);
        final PredictionScoringRecipeStatus status = new PredictionScoringRecipeStatus(engines);
        // Resolved before the try block, so a failure while selecting the cluster propagates to
        // the caller instead of becoming a status message.
        final SparkSettings sparkSettings = (new ClusterSelector()).selectForProject(authCtx, recipe.projectKey).getSparkSettings();
        final boolean sparkEnabled = sparkSettings.sparkEnabled;

        // Every Throwable below, including the unsupported-model IllegalArgumentExceptions and the
        // unusable-engine error from selectEngine, is caught. It is recorded as a fatal top-level
        // message, and the partly filled status is still returned.
        try {
            performBasicStructureChecks(status, authCtx);

            // Uses the active version, even when getScorability_T was asked for a version
            // override.
            AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
            SavedModel sm = smDAO.getMandatory(modelLoc);
            final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);

            // External model types get a fixed selected engine and skip validity checks and
            // selectEngine. Handling types without a case here leave selectedEngine unset.
            switch (sm.savedModelType.savedModelHandlingType) {
                case EXTERNAL_MLFLOW:
                    if (sm.savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC) {
                        // The engine type stays "DSS" while the labels come from the kernel type
                        // name. Engine selectability flags are not touched for these models.
                        status.selectedEngine = new RecipeEngineStatus("DSS",
                                InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name,
                                "DSS",
                                InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name,
                                InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name);
                    } else if (sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                        status.selectedEngine = new RecipeEngineStatus("DSS",
                                InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name,
                                "DSS",
                                InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name,
                                InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name);
                    }
                    break;
                case PYTHON_AGENT:
                case PLUGIN_AGENT:
                case EXTERNAL_AGENT:
                case TOOLS_USING_AGENT:
                case STRUCTURED_AGENT:
                    throw new IllegalArgumentException("Agents are not supported in scoring recipe");
                case LLM_GENERIC:
                    throw new IllegalArgumentException("Fine-tuned LLMs are not supported in scoring recipe");
                case RETRIEVAL_AUGMENTED_LLM:
                    throw new IllegalArgumentException("Augmented LLMs are not supported in scoring recipe");
                // Internal models mark engines from their backend and details type, then validate
                // the recipe and select an engine.
                case INTERNAL:
                {
                    // Scorability of Vertica is static
                    if (sm.miniTask.backendType == MLTask.BackendType.VERTICA) {
                        sql.isSelectable = true;
                        sql.variant = "VERTICA_ML";
                        sql.variantLabel = "Vertica ML";
                    } else if (sm.miniTask.backendType == MLTask.BackendType.DEEP_HUB) {
                        // We do this complicated logic to avoid loading all model details in order to only check
                        // if the model is really deep hub
                        dss.isSelectable = true;
                    } else {
                        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
                        // Timeseries-forecasting and causal models can only use the dss engine;
                        // SQL is not evaluated for them.
                        if (details instanceof TimeseriesForecastingModelDetails || details instanceof CausalPredictionModelDetails) {
                            dss.isSelectable = true;
                        } else if (details instanceof MultiTargetRegressionModelDetails) {
                            MultiTargetRegressionModelDetails multiTargetRegressionDetails = (MultiTargetRegressionModelDetails)details;
                            CompatibilityWithReason javaCompatibility = multiTargetRegressionDetails.getJavaScoreCompatibility();
                            // On a Spark-based backend, Spark is always selectable and dss only
                            // when Java scoring is compatible, with the reason as an error
                            // otherwise. On other backends dss is always selectable, and Spark
                            // needs both Java compatibility and Spark enabled for the project. For
                            // example, a non-Spark backend that is Java compatible but has Spark
                            // disabled leaves only dss and possibly SQL.
                            if (sm.miniTask.backendType.isSparkBased()) {
                                spark.isSelectable = true;
                                dss.isSelectable = javaCompatibility.compatible;
                                if (!dss.isSelectable) {
                                    dss.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                                    dss.statusMessage = javaCompatibility.reason;
                                }
                            } else {
                                dss.isSelectable = true;
                                if (javaCompatibility.compatible && sparkEnabled) {
                                    spark.isSelectable = true;
                                }
                            }
                            // SQL selectability is then computed from the recipe's main input
                            // dataset.
                            setSQLCompatibilityForInputDataset(authCtx, fmi, details, sql);
                        } else if (details instanceof ClassicalPredictionModelDetails) {
                            ClassicalPredictionModelDetails classicalDetails = (ClassicalPredictionModelDetails)details;
                            CompatibilityWithReason javaCompatibility = classicalDetails.getJavaScoreCompatibility();
                            // Same rules as the multi-target branch above: the backend decides
                            // which of spark and dss is unconditional.
                            if (sm.miniTask.backendType.isSparkBased()) {
                                spark.isSelectable = true;
                                dss.isSelectable = javaCompatibility.compatible;
                                if (!dss.isSelectable) {
                                    dss.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                                    dss.statusMessage = javaCompatibility.reason;
                                }
                            } else {
                                dss.isSelectable = true; // dss Java engine for classical is always selectable
                                if (javaCompatibility.compatible && sparkEnabled) {
                                    spark.isSelectable = true;
                                }
                            }
                            setSQLCompatibilityForInputDataset(authCtx, fmi, details, sql);
                        } else {
                            // Thrown for any other details type and turned into the fatal status
                            // message by the catch below.
                            throw ErrorContext.iae("Invalid model details type: " + details.getClass().getSimpleName());
                        }
                    }

                    // Runs only for internal models, after the flags are set and before an engine
                    // is chosen.
                    checkRecipeIsValid(authCtx);

                    // desc.engineType is the engine stored in the payload; when null, selectEngine
                    // falls back to its automatic rules.
                    status.selectedEngine = selectEngine(desc.engineType, engines, sm.miniTask.backendType);
                }
            }

            logger.info("Selected engine: " + JSON.log(status.selectedEngine));
        } catch (Throwable e) {
            logger.error("Failed to compute fast status", e);
            status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                    "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return status;
    }

    /**
     * MODEL INTERNAL-SPECIFIC UTILS
     */

    private RecipeEngineStatus selectEngine(String userSelected, List<RecipeEngineStatus> statusList, MLTask.BackendType backendType) throws IOException {
        if (userSelected != null) {
            RecipeEngineStatus selected = RecipeEngineStatus.getByType(statusList, userSelected);
            if (!selected.isSelectable) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, String.format("Current engine \"%s\" cannot be used", userSelected));
            } else {
                return selected;
            }
        }
        if (backendType.isSparkBased()) {
            for (RecipeEngineStatus res : statusList) {
                if (Objects.equals(res.type, "SPARK")) {
                    return res;
                }
            }
        }
        String[] preferred = new String[] {"DSS", "SQL", "SPARK"};
        for (String type : preferred) {
            RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
            if (res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                return res;
            }
        }
        // return default
        return RecipeEngineStatus.getByType(statusList, "DSS");
    }

    /**
     * Returns false, leaving the capability flags untouched, when schema inference fails or the
     * recipe is not a scoring recipe. It throws when dispatch mode meets an input lacking a
     * partition dimension. core_params.json is read from the version folder before any switch to a
     * partition folder.
     */
    private boolean populateScorabilityForInternalSingleTarget(PredictionScoringCapabilities scoringCapabilities,
                                                               PredictionScoringContext scoringContext,
                                                               final FullModelId fmiGlobal,
                                                               AnyLoc inputDatasetLoc,
                                                               String outputDatasetType,
                                                               AuthCtx authCtx,
                                                               JobActivity activity) throws IOException {
        // Mutate core params FMI if needed
        final ResolvedClassicalPredictionCoreParams coreParams = JSON.parseFile(new File(scoringContext.activeModelFolder.getAbsoluteFile(), "core_params.json"), ResolvedClassicalPredictionCoreParams.class);
        // activity may be null here, which gives UNPARTITIONED.
        final Pair<ModelPartitionMode, FullModelId> modelPartitionModeFullModelIdPair = getModelPartitionModeAndFullModelId(activity, coreParams, fmiGlobal);

        scoringContext.fmi = modelPartitionModeFullModelIdPair.second;
        // After this switch the preprocessing params, modeling params, script and pipeline meta
        // file are read from the chosen partition's folder.
        if (scoringContext.fmi.isModelPartition()) {
            scoringContext.activeModelFolder = fmiGlobal.getPartitionModelFolder(scoringContext.fmi.getPartitionName());
        }

        scoringContext.modelPartitionMode = modelPartitionModeFullModelIdPair.first;
        logger.debugV("Model partition mode: %s", scoringContext.modelPartitionMode);

        final ResolvedClassicalPredictionPreprocessingParams rppp =
                JSON.parseFile(new File(scoringContext.activeModelFolder.getAbsoluteFile(), "rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class);
        final PreTrainPredictionModelingParams rpmp =
                JSON.parseFile(new File(scoringContext.activeModelFolder.getAbsoluteFile(), "rmodeling_params.json"), PreTrainPredictionModelingParams.class);

        // Must follow the folder switch, because inference reads script.json from
        // activeModelFolder.
        boolean schemaHasBeenInferred = inferSchemaFromInput(scoringContext, outputDatasetType, inputDatasetLoc, authCtx);

        if (!schemaHasBeenInferred) {
            return false;
        }
        // In dispatch mode every partition dimension must be a column of the inferred prepared
        // schema. The first missing one raises a coded IO error naming it.
        if (scoringContext.modelPartitionMode == ModelPartitionMode.PARTITIONED_DISPATCH) {
            for (String dimension : coreParams.partitionedModel.dimensionNames) {
                if (scoringContext.inferredPreparedSchema.getColumn(dimension) == null) {
                    logger.warnV("Dispatch partitioning but input dataset lacks column " + dimension);
                    throw new CodedIOException(SavedModelCodes.ERR_ML_PARTITION_DISPATCH_NO_DATA,
                            "Dispatch partitioning but input dataset lacks column " + dimension);
                }
            }
        }
        // Taken from the modeling params. It feeds the preprocessing compatibility checks below
        // and configureSparkJavaScoring later.
        scoringContext.backendType = rpmp.algorithm.backendType;

        // Other recipe types stop with the context filled and the capabilities still false, so
        // getScorability_T returns without a plan.
        if (!isScoringRecipe()) {
            return false;
        }

        // Java mode check
        scoringCapabilities.isJavaCompatible = true;
        if (!rpmp.algorithm.meta.isJavaCompatible(coreParams.prediction_type)) {
            scoringCapabilities.isJavaCompatible = false;
            logger.debug("Algorithm is not compatible with Java scoring");
        }

        CompatibilityWithReason rpppJavaCompatibility = rppp.getJavaCompatibility(scoringContext.backendType);

        if (!rpppJavaCompatibility.compatible) {
            scoringCapabilities.isJavaCompatible = false;
            logger.debug("Preprocessing is not compatible with Java scoring : " + rpppJavaCompatibility.reason);
        }

        // SQL mode check
        scoringCapabilities.isSqlCompatible = true;
        if (!rpmp.algorithm.meta.isSQLCompatible(coreParams.prediction_type)) {
            scoringCapabilities.isSqlCompatible = false;
            logger.debug("Algorithm is not compatible with SQL scoring");
        }

        CompatibilityWithReason rpppSQLCompatility = rppp.getSQLCompatibility(scoringContext.backendType, coreParams.calibration);

        if (!rpppSQLCompatility.compatible) {
            scoringCapabilities.isSqlCompatible = false;
            logger.debug("Preprocessing is not compatible with SQL scoring : " + rpppSQLCompatility.reason);
        }

        // Without the pipeline meta file both flags are cleared, whatever the checks above found.
        boolean hasPipelineMetaFile = new File(scoringContext.activeModelFolder.getAbsoluteFile(), "dss_pipeline_meta.json").isFile();
        if (!hasPipelineMetaFile) {
            logger.debug("Do not have a pipeline meta file, not Java nor SQL compatible");
            scoringCapabilities.isJavaCompatible = false;
            scoringCapabilities.isSqlCompatible = false;
        }

        return true;
    }

    /**
     * Multi-target models are always treated as unpartitioned and never SQL-capable here; Java
     * capability comes straight from the details. The cast relies on getScorability_T calling this
     * only for MultiTargetRegressionModelDetails.
     */
    private boolean populateScorabilityForInternalMultiTarget(PredictionScoringCapabilities capabilities,
                                                              PredictionScoringContext scoringContext,
                                                              PredictionModelDetails details,
                                                              final FullModelId fmiGlobal,
                                                              AnyLoc inputDatasetLoc,
                                                              String outputDatasetType,
                                                              AuthCtx authCtx) {

        scoringContext.fmi = fmiGlobal;
        scoringContext.modelPartitionMode = ModelPartitionMode.UNPARTITIONED;

        boolean schemaHasBeenInferred = inferSchemaFromInput(scoringContext, outputDatasetType, inputDatasetLoc, authCtx);
        if (!schemaHasBeenInferred) return false;

        scoringContext.backendType = details.backendType;

        if (!isScoringRecipe()) {
            return false;
        }

        MultiTargetRegressionModelDetails mtDetails = (MultiTargetRegressionModelDetails)details;
        CompatibilityWithReason javaCompatibility = mtDetails.getJavaScoreCompatibility();
        capabilities.isJavaCompatible = javaCompatibility.compatible;
        capabilities.isSqlCompatible = false;
        return true;
    }

    /**
     * Returns true once the prepared schema is stored in the context. Any exception is logged as a
     * warning and gives false instead of being thrown.
     */
    private boolean inferSchemaFromInput(PredictionScoringContext scoringContext, String outputDatasetType, AnyLoc inputDatasetLoc, AuthCtx authCtx) {

        // The single write transaction is stashed for the duration of inference and restored in
        // the finally block, even on failure. The two calls must stay paired.
        SpringUtils.getBean(SingleWriteTransactionTransactionService.class).stashTheSingleTransaction();

        try {
            // Fetch steps from script.json
            SerializedShakerScript script = JSON.parseFile(new File(scoringContext.activeModelFolder, "script.json"), SerializedShakerScript.class);
            // parseFile deletes all non-serialized fields from SerializedShakerStep : re-set them
            script.contextProjectKey = scoringContext.model.projectKey;

            // Uses the model's project key, which can differ from the recipe's project.
            scoringContext.inferredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(scoringContext.model.projectKey, scoringContext.inputDataset, script, outputDatasetType, authCtx);

            return true;
        } catch (Exception e) {
            logger.warnV(e, "Scoring recipe not pipelineable: cannot infer schema from input dataset '%s'", inputDatasetLoc.getFullName());
            return false;
        } finally {
            SpringUtils.getBean(SingleWriteTransactionTransactionService.class).unstashTheSingleTransaction();
        }
    }

    /**
     * Compares the recipe type with the scoring recipe meta type; for any other type the populate
     * methods return false before setting capabilities.
     */
    private boolean isScoringRecipe() {
        return PredictionRecipesMeta.SCORING_META.getType().equals(recipe.getType());
    }

    /**
     * Mutable holder filled step by step: model, folder and datasets first, then fmi, partition
     * mode, schema and backend. fmi and activeModelFolder may be moved to a model partition.
     */
    public static class PredictionScoringContext {
        public SavedModel model;
        public FullModelId fmi;
        public File activeModelFolder;
        public Dataset inputDataset;
        public Dataset outputDataset;
        public Schema inferredPreparedSchema;
        public ModelPartitionMode modelPartitionMode;
        public MLTask.BackendType backendType;
    }

    /**
     * Both flags stay false unless a populate method sets them, as happens for external models and
     * for early returns.
     */
    public static class PredictionScoringCapabilities {
        public boolean isJavaCompatible;
        public boolean isSqlCompatible;
    }

    /**
     * isSparkJava stays false unless configureSparkJavaScoring sets it for a SPARK engine.
     */
    public static class PredictionScoringPlan {
        public TabularPredictionScoringRecipePayloadParams desc;
        public RecipeEngineStatus engineToUse;
        public boolean isSparkJava;
    }

    /**
     * All three parts are created eagerly, so a scorability returned early still has non-null
     * plan, capabilities and context.
     */
    public static class PredictionScoringScorability {
        public PredictionScoringPlan plan = new PredictionScoringPlan();
        public PredictionScoringCapabilities capabilities = new PredictionScoringCapabilities();
        public PredictionScoringContext context = new PredictionScoringContext();
    }

    /**
     * Passes a null override, leaving the version choice to SavedModelVersionValidator.
     */
    public PredictionScoringScorability getScorability_T(AuthCtx authCtx, JobActivity activity) throws IOException, DKUSecurityException {
        return getScorability_T(authCtx, activity, null);
    }

    /**
     * Returns the dataset type used for schema inference: the first main output's type when there
     * is one, otherwise the input dataset's type. outputDataset stays null when the recipe has no
     * main output.
     */
    private String populateScorabilityContext(PredictionScoringContext context, String versionId, AnyLoc inputDatasetLoc, SavedModel model) throws IOException {
        context.model = model;
        context.activeModelFolder = MLPaths.savedModelVersionFolder(context.model, versionId);
        final SerializedDataset inputSerializedDataset = datasetsDAO.getMandatory(inputDatasetLoc);
        context.inputDataset = Dataset.fromSerialized(inputDatasetLoc.getFullName(), inputSerializedDataset);

        List<SerializedRecipe.RecipeOutput> mainOutputs = recipe.getOutputsForRole("main");
        String outputDatasetType = inputSerializedDataset.type;
        if (mainOutputs.size() > 0) {
            final String outputDatasetSmartRef = mainOutputs.get(0).ref;
            final AnyLoc outputDatasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, outputDatasetSmartRef);
            final SerializedDataset outputSerializedDataset = datasetsDAO.getMandatory(outputDatasetLoc);
            context.outputDataset = Dataset.fromSerialized(outputDatasetLoc.getFullName(), outputSerializedDataset);
            outputDatasetType = context.outputDataset.getType();
        }
        return outputDatasetType;

    }

    /**
     * Runs the full fast status again to choose the engine. Its errors become status messages, so
     * a failure here shows up as no selected engine and is rethrown as a coded error. The engine
     * comes from the active version's details even under a version override.
     */
    private void populateScorabilityPlan(AuthCtx authCtx, PredictionScoringScorability scorability) throws IOException, DKUSecurityException {
        scorability.plan.engineToUse = this.fastStatusIgnorePartitions(authCtx).getSelectedEngineBase();
        if (scorability.plan.engineToUse == null) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Current engine cannot be used");
        }

        scorability.plan.desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    /**
     * Only applies to a SPARK engine. On a Spark-based backend, Java is used when Java compatible
     * and forceOriginalEngine is not set. On other backends, Java compatibility alone is enough.
     * For example, Spark-based with forceOriginalEngine true keeps isSparkJava false.
     */
    private static void configureSparkJavaScoring(PredictionScoringScorability scorability) {
        if (("SPARK".equals(scorability.plan.engineToUse.type))) {
            if (scorability.context.backendType.isSparkBased()) {
                if (!scorability.plan.desc.forceOriginalEngine && scorability.capabilities.isJavaCompatible) {
                    scorability.plan.isSparkJava = true;
                }
            } else if (scorability.capabilities.isJavaCompatible) {
                scorability.plan.isSparkJava = true;
            }
        }
    }

    /**
     * Builds the context and capabilities for the chosen version, then the engine plan, then the
     * Spark Java decision. Several conditions return a scorability without a plan.
     */
    public PredictionScoringScorability getScorability_T(AuthCtx authCtx, JobActivity activity, String versionIdOverride) throws IOException, DKUSecurityException {
        PredictionScoringScorability scorability = new PredictionScoringScorability();

        final List<SerializedRecipe.RecipeInput> modelInputs = recipe.getInputsForRole("model");
        // A recipe without a model input returns the empty scorability, with no plan and no
        // context.
        if (modelInputs.isEmpty()) {
            return scorability;
        }
        final SavedModel model = smDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, modelInputs.get(0).ref));

        // The version comes from the override when given, according to SavedModelVersionValidator,
        // and is used for both fmi and the model folder.
        final String versionId = SavedModelVersionValidator.getModelVersionToUse(model, versionIdOverride);

        final FullModelId fmiGlobal = new FullModelId(model.projectKey, model.id, versionId);

        // The first "main" input is the dataset being scored, resolved relative to the recipe's
        // project.
        String inputDatasetSmartRef = recipe.getInputsForRole("main").get(0).ref;
        AnyLoc inputDatasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, inputDatasetSmartRef);

        final String outputDatasetType = populateScorabilityContext(scorability.context, versionId, inputDatasetLoc, model);

        // Agent and LLM types throw. Internal models fill the capabilities, and external ones only
        // set fmi.
        switch (scorability.context.model.savedModelType.savedModelHandlingType) {
            case INTERNAL:
                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmiGlobal);
                boolean pipelineable;
                if (details instanceof MultiTargetRegressionModelDetails) {
                    pipelineable = populateScorabilityForInternalMultiTarget(scorability.capabilities, scorability.context,
                            details, fmiGlobal, inputDatasetLoc, outputDatasetType, authCtx);
                } else {
                    pipelineable = populateScorabilityForInternalSingleTarget(scorability.capabilities, scorability.context,
                            fmiGlobal, inputDatasetLoc, outputDatasetType, authCtx, activity);
                }
                // A false result ends here, so no engine plan is computed when the schema cannot
                // be inferred or the recipe is not a scoring recipe.
                if (!pipelineable) return scorability;
                break;
            case EXTERNAL_MLFLOW:
                // External models get only the global fmi; their capabilities stay false and
                // backendType stays null.
                scorability.context.fmi = fmiGlobal;
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case EXTERNAL_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                throw new IllegalArgumentException("Agents are not supported in scoring recipe");
            case LLM_GENERIC:
                throw new IllegalArgumentException("Fine-tuned LLMs are not supported in scoring recipe");
            case RETRIEVAL_AUGMENTED_LLM:
                throw new IllegalArgumentException("Augmented LLMs are not supported in scoring recipe");
            // Other handling types continue to plan building without setting fmi.
            default:
                break;
        }

        // Must come after the context is filled, and configureSparkJavaScoring needs both
        // engineToUse and desc from this step.
        populateScorabilityPlan(authCtx, scorability);

        configureSparkJavaScoring(scorability);

        return scorability;
    }

}
