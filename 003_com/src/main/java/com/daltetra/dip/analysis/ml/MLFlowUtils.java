/*
 * Static helpers and nested status computers decide whether an ML recipe can run and on which
 * engine. The version helpers resolve which saved-model version folder to use, and they throw an
 * illegal-argument error when that folder is absent; the scoring path builds on them. Each status
 * computer follows one sequence: getFullStatus_NT opens a read transaction and calls
 * fastStatusIgnorePartitions, which runs structure checks, sets the engine list and selected
 * engine, and validates targets; then container configuration is checked against the selected
 * engine. The scoring computer also builds a scorability record for job execution from the model's
 * JSON parameter files, the partition mode and an inferred prepared schema.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringClusterRecipePayloadParams;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelKernel;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.SnowflakeJavaUDFPredictionRecipeSubrunner;
import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.TabularPredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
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
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only static members and nested types; the helpers and every nested computer log through
 * the one static logger declared at the end.
 */
public class MLFlowUtils {

    /**
     * Rejects a saved model whose active version id is null, empty or whitespace, then delegates
     * to checkVersion so that the version folder must also exist on disk.
     */
    public static void checkActiveVersion(SavedModel sm) {
        if (StringUtils.isBlank(sm.activeVersion)) {
            throw ErrorContext.iae("No active version in saved model");
        }
        checkVersion(sm, sm.activeVersion);
    }

    /**
     * Only checks that the folder resolved by MLPaths for this version is a directory; its
     * contents are not inspected, and a plain file at that path also fails.
     */
    public static void checkVersion(SavedModel sm, String versionId) {
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, versionId);
        if (!activeModelFolder.isDirectory()) {
            throw ErrorContext.iaef("Saved model active version (%s) does not exist", activeModelFolder);
        }
    }

    /**
     * A non-blank override wins and is validated; otherwise the active version is validated and
     * returned. Example: override "v2" with an existing folder returns "v2" even when
     * activeVersion is "v1", while an override of " " counts as blank and falls back to
     * activeVersion.
     */
    public static String getModelVersionToUse(SavedModel sm, String versionIdOverride) {
        if (StringUtils.isNotBlank(versionIdOverride)) {
            checkVersion(sm, versionIdOverride);
            return versionIdOverride;
        } else {
            checkActiveVersion(sm);
            return sm.activeVersion;
        }
    }

    /**
     * Non-throwing counterpart of checkActiveVersion: the same two conditions, a non-blank active
     * version and an existing directory, reported as a boolean.
     */
    public static boolean hasValidActiveVersion(SavedModel sm) {
        if (StringUtils.isBlank(sm.activeVersion)) {
            return false;
        }
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        return activeModelFolder.isDirectory();
    }

    /**
     * Returns the first saved-model source of the activity's subgraph in iteration order. Later
     * saved-model sources are ignored, and having none throws an illegal-argument error rather
     * than returning null.
     */
    public static FlowSavedModel getSMInput(JobActivity activity) {
        FlowSavedModel fsm = null;
        for (FlowComputable inp : activity.getSubgraph().getSources()) {
            if (inp.getType() == FlowComputable.FCType.SAVED_MODEL) {
                fsm = (FlowSavedModel) inp;
                break;
            }
        }
        if (fsm == null) {
            throw ErrorContext.iae("Recipe does not have a model input");
        }
        return fsm;
    }

    /**
     * Builds the schema for scoring input after preparation. Column order and membership follow
     * the current preparation output, and each column that the training schema also has, matched
     * by name, takes the training definition. Example: current output [a, b, c] with training
     * schema [b, a] yields a and b as defined at training and c as currently prepared, in the
     * order a, b, c. Training columns absent from the current output are dropped.
     */
    public static Schema getSchemaToUseForPreparedScoringInput(ResolvedPreprocessingParams trainParams, Schema schemaUsedForTrain, Schema currentPreparationOutput, boolean skipInputChecks) {
        // Unless the checks are skipped, any fatal message from the comparator against the
        // training preprocessing aborts with the first fatal message's text; non-fatal messages
        // are discarded.
        if (!skipInputChecks) {
            List<InfoMessage> checkRet = MLSchemaComparator.checkForScore(trainParams, currentPreparationOutput);
            if (InfoMessage.anyFatal(checkRet)) {
                throw ErrorContext.iae("Cannot apply the model with the output of preparation on this input (" + InfoMessage.firstFatal(checkRet).message + ")") ;
            }

        } else {
            logger.info("Skipping the checks for the output schema of the recipe.");
        }
        // A new Schema is filled, so the column lists of both input schemas are left unchanged;
        // the column objects themselves are shared, not copied.
        Schema outputSchema = new Schema();
        for (SchemaColumn preparedColInScor : currentPreparationOutput.columns) {
            SchemaColumn preparedColInTrain = schemaUsedForTrain.getColumn(preparedColInScor.getName());
            if (preparedColInTrain != null) {
                // Prefer the column definition used at train time
                outputSchema.columns.add(preparedColInTrain);
            } else {
                outputSchema.columns.add(preparedColInScor);
            }
        }
        return outputSchema;
    }

    /**
     * Convenience overload that always runs the schema checks.
     */
    public static Schema getSchemaToUseForPreparedScoringInput(ResolvedPreprocessingParams trainParams, Schema schemaUsedForTrain, Schema currentPreparationOutput) {
        return getSchemaToUseForPreparedScoringInput(trainParams, schemaUsedForTrain, currentPreparationOutput, false);
    }

    /**
     * Asserts that no transaction is attached to the current thread, then delegates to the
     * AnalysisDataService bean looked up from Spring on every call; getScorability_T stashes its
     * transaction around this call so that the assertion holds.
     */
    public static Schema getInferredPreparationOutputSchema_NT(String contextProjectKey, Dataset inputDataset, SerializedShakerScript script, String outputDatasetType, AuthCtx user) throws Exception {
        // Must be called with no transaction attached to the current thread
        TransactionContext.assertNoAttachedTransaction();
        AnalysisDataService analysisDataService = SpringUtils.getBean(AnalysisDataService.class);
        return analysisDataService.getInferredSchemaForML_NT(script, contextProjectKey, inputDataset, outputDatasetType, user);
    }

    /**
     * Status for a prediction training recipe: a single engine derived from the backend type of
     * the recipe's "main" output saved model.
     */
    public static class PredictionTrainingRecipeStatusComputer extends RecipeStatusComputer {

        /**
         * Used to load the "main" output saved model, which must exist.
         */
        @Autowired
        private SavedModelsCRUDService service;

        public PredictionTrainingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
        }

        /**
         * Runs the fast status inside a read transaction that try-with-resources closes, then
         * checks container settings against the engine that status selected; exceptions from
         * either step propagate, because this variant has no catch.
         */
        @Override
        public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                return ret;
            }
        }

        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
            RecipeStatus status = new RecipeStatus.BasicRecipeStatus();

            performBasicStructureChecks(status, authCtx);

            SavedModel sm = service.getMandatory(recipe.projectKey, recipe.getSingleOutput("main").ref);

            RecipeEngineStatus engineStatus = null;
            // Maps the backend type to one engine. A backend that is not listed leaves
            // engineStatus null, so selectedEngine and the single-element engines list both hold
            // null. DEEP_HUB and KERAS share the streamed engine.
            switch (sm.miniTask.backendType) {
                case H2O:
                    engineStatus = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                    break;
                case MLLIB:
                    engineStatus = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                    break;
                case PY_MEMORY:
                    engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
                    break;
                case DEEP_HUB:
                case KERAS:
                    engineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
                    break;
                case VERTICA:
                    engineStatus = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                    break;
                default:
                    break;
            }
            status.selectedEngine = engineStatus;
            status.engines = Lists.newArrayList(engineStatus);
            // The activity built from the recipe alone is what checkTargetsAreWritable inspects;
            // compliance with the recipe descriptor is checked before it, and a failure in either
            // propagates.
            JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(activity);
            return status;
        }
    }


    /**
     * Same engine mapping as the prediction training computer, except that it has no DEEP_HUB
     * case, so that backend falls to default with a null engine. Any failure after the structure
     * checks is caught and reported as a fatal status message.
     */
    public static class ClusteringTrainingRecipeStatusComputer extends RecipeStatusComputer {

        /**
         * Fetched from Spring when the instance is constructed, not injected by annotation.
         */
        private SavedModelsCRUDService service = (SavedModelsCRUDService) SpringUtils.getBean(SavedModelsCRUDService.class);

        public ClusteringTrainingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
        }

        @Override
        public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                return ret;
            }
        }

        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
            RecipeStatus status = new RecipeStatus.BasicRecipeStatus();

            performBasicStructureChecks(status, authCtx);

            // Catching Throwable means that a missing model, a failed compliance check or an
            // unwritable target all return a status instead of throwing; the message includes the
            // cause chain.
            try {

                SavedModel sm = service.getMandatory(recipe.projectKey, recipe.getSingleOutput("main").ref);

                RecipeEngineStatus engineStatus = null;
                switch (sm.miniTask.backendType) {
                    case H2O:
                        engineStatus = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                        break;
                    case MLLIB:
                        engineStatus = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                        break;
                    case PY_MEMORY:
                        engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
                        break;
                    case KERAS:
                        engineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
                        break;
                    case VERTICA:
                        engineStatus = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                        break;
                    default:
                        break;
                }
                status.selectedEngine = engineStatus;
                status.engines = Lists.newArrayList(engineStatus);
                JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
                recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

                recipesValidationService.checkTargetsAreWritable(activity);
            } catch (Throwable e) {
                logger.error("Failed to compute fast status", e);
                status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
            }
            return status;
        }
    }

    /**
     * Result of getModelPartitionModeAndFullModelId: UNPARTITIONED when the activity is null or
     * the core params are not partitioned, PARTITIONED_SINGLE when one specific model partition is
     * scored, and PARTITIONED_DISPATCH for any other partitioned case.
     */
    public enum ModelPartitionMode {
        UNPARTITIONED, PARTITIONED_SINGLE, PARTITIONED_DISPATCH
    }

    /**
     * Mutable result filled by getScorability_T. Fields keep their defaults, false or null, when
     * that method returns early, for example when there is no model input or schema inference
     * fails.
     */
    public static class PredictionScoringRecipeScorability {
        /**
         * Set only for recipes of the scoring type; it is true unless the algorithm, the
         * preprocessing or a missing pipeline meta file rules Java scoring out.
         */
        public boolean isJavaCompatible;

        /**
         * Assigned only when the engine in use has type SPARK; otherwise it stays false.
         */
        public boolean isSparkJava;
        public Dataset inputDataset;
        /**
         * Stays null when the recipe has no "main" output.
         */
        public Dataset outputDataset;
        public SavedModel model;
        /**
         * The version folder, or the partition subfolder of that version when fmi names a single
         * model partition.
         */
        public File activeModelFolder;
        public TabularPredictionScoringRecipePayloadParams desc;
        public RecipeEngineStatus engineToUse;
        public MLTask.BackendType backendType;

        public ModelPartitionMode modelPartitionMode;
        /**
         * Global model id for external models, unpartitioned models and dispatch mode; a partition
         * id in single-partition mode.
         */
        public FullModelId fmi;

        /**
         * Set for internal models of the scoring type only, from the algorithm, preprocessing and
         * meta-file checks.
         */
        public boolean isSqlCompatible;

        /**
         * Output of running the model's preparation script on the input dataset; it stays null if
         * inference failed.
         */
        public Schema inferredPreparedSchema;
    }

    /**
     * Offers three candidate engines, Spark, DSS stream and SQL, and marks which of them are
     * selectable from the model's handling type, backend and compatibility details.
     */
    public static class PredictionScoringRecipeStatusComputer extends RecipeStatusComputer {

        @Autowired
        private SavedModelsDAO smDAO;

        @Autowired
        private DatasetsDAO datasetsDAO;

        public PredictionScoringRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
            // Injects the two annotated DAO fields into this instance.
            SpringUtils.getInstance().autowire(this);
        }

        /**
         * Reads the model details of the active version of the first "model" input and reports
         * their Java scoring compatibility; with no model input, get(0) throws.
         */
        public boolean isJavaCompatible() throws IOException {
            AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
            SavedModel sm = smDAO.getMandatory(modelLoc);
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
            ClassicalPredictionModelDetails details = PredictionResultsReader.makeDetails(fmi);
            return details.getJavaScoreCompatibility().compatible;
        }

        /**
         * Mutates the SQL engine status in a fixed order. A non-SQL input, or a model whose
         * preparation script has steps, makes it unselectable with an error. A Java UDF variant
         * for one dataset type may then make it selectable and return early. Otherwise the model's
         * SQL compatibility decides.
         */
        private void setSQLCompatibility(AuthCtx authCtx, FullModelId fmi, ClassicalPredictionModelDetails details, SerializedDataset inputDataset, RecipeEngineStatus status) throws IOException {
            if (!DatasetInspector.isSQL(inputDataset)) {
                status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                status.statusMessage = "Input is not a SQL dataset";
                status.isSelectable = false;
                return;
            }

            // A missing script file counts as no script; only a script with at least one step
            // blocks SQL scoring.
            File scriptFile = fmi.getModelFile("script.json");
            if (scriptFile.exists()) {
                SerializedShakerScript script = JSON.parseFile(scriptFile, SerializedShakerScript.class);
                if (!script.steps.isEmpty()) {
                    status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                    status.statusMessage = "Model has a script";
                    status.isSelectable = false;
                    return;
                }
            }

            // The UDF variant needs three conditions: a connection that allows the UDF, a model
            // the subrunner supports, and Java scoring compatibility. Any exception during this
            // check is logged as a warning, and the plain SQL check below runs instead.
            if ("Snowflake".equals(inputDataset.type)) {
                try {
                    String connectionName = inputDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection;
                    DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, connectionName);
                    if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF((AbstractSQLConnection) conn) &&
                            SnowflakeJavaUDFPredictionRecipeSubrunner.isModelSupported(fmi) &&
                            details.getJavaScoreCompatibility().compatible) {
                        // Relabels the same SQL engine object rather than adding a new engine, so
                        // selectEngine still finds it by the type SQL.
                        status.variant = "IN_SNOWFLAKE";
                        status.variantLabel = "In Snowflake";
                        status.label = "In Database (Snowflake with Java UDF)";
                        status.isSelectable = true;
                        return;
                    }
                } catch (Exception e) {
                    logger.warn("Could not check Snowflake compatibility", e);
                }
            }

            if (!details.getSQLCompatibility().compatible) {
                status.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                status.statusMessage = "Algorithm or preprocessing cannot be translated to SQL: " + details.getSQLCompatibility().reason;
                status.isSelectable = false;
                return;
            }

            // Reached only when translation to SQL is possible; the warning level is left as it
            // was initialized.
            status.isSelectable = true;
        }

        @Override
        public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
            // Exceptions inside the fast status are already folded into messages, so only
            // beginRead or the container check can throw here.
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                return ret;
            }
        }

        /**
         * All three engines are placed in the list first and then mutated in place by the switch.
         * The same objects are passed to selectEngine, so the selection sees the flags set here.
         */
        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
            RecipeEngineStatus spark = new RecipeEngineStatus("SPARK", "Spark", "SPARK_NATIVE", "Spark Native", "Spark (distributed)");
            RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
            RecipeEngineStatus sql = new RecipeEngineStatus("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)");
            // The payload is parsed before the try block, so malformed payload JSON throws instead
            // of becoming a fatal message; the same holds for the cluster lookup of Spark
            // settings.
            TabularPredictionScoringRecipePayloadParams desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
            List<RecipeEngineStatus> engines = Lists.newArrayList(spark, dss, sql);
            PredictionScoringRecipeStatus status = new PredictionScoringRecipeStatus(engines);
            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, recipe.projectKey).getSparkSettings();
            boolean sparkEnabled = sparkSettings.sparkEnabled;
            try {
                performBasicStructureChecks(status, authCtx);

                AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
                SavedModel sm = smDAO.getMandatory(modelLoc);
                FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);

                // The handling type separates internal models, whose engines depend on backend and
                // details, from external ones, which get a fixed DSS engine labelled with a kernel
                // type name.
                switch (sm.savedModelType.savedModelHandlingType) {
                    case INTERNAL:
                        switch (sm.miniTask.backendType) {
                            // DEEP_HUB models and the in-database backend skip model details: only
                            // DSS, or respectively only SQL with a named variant, is marked
                            // selectable.
                            case DEEP_HUB:
                                dss.isSelectable = true;
                                break;
                            case VERTICA:
                                sql.isSelectable = true;
                                sql.variant = "VERTICA_ML";
                                sql.variantLabel = "Vertica ML";
                                break;
                            default:
                                // For every other backend, the class of the active version's model
                                // details decides.
                                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);

                                // Time series and causal models can be scored only on the DSS
                                // stream engine.
                                if (details instanceof TimeseriesForecastingModelDetails
                                        || details instanceof CausalPredictionModelDetails) {
                                    dss.isSelectable = true;
                                } else if (details instanceof ClassicalPredictionModelDetails) {
                                    CompatibilityWithReason javaCompatibility = ((ClassicalPredictionModelDetails) details).getJavaScoreCompatibility();
                                    // Spark-based backends can always use Spark, and can use DSS
                                    // only if Java scoring works; otherwise the reason is shown.
                                    // Other backends can always use DSS, and can use Spark only if
                                    // Java scoring works and Spark is enabled for the project's
                                    // cluster. Example: a non-Spark model that is Java compatible,
                                    // with Spark disabled, offers DSS and, depending on the SQL
                                    // check, SQL.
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

                                    // Only classical models get the SQL check, which needs the
                                    // definition of the "main" input dataset.
                                    DatasetLocUtils.DatasetLoc dsLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, recipe.getSingleInput("main").ref);
                                    SerializedDataset inputDataset = datasetsDAO.getMandatory(dsLoc);
                                    setSQLCompatibility(authCtx, fmi, (ClassicalPredictionModelDetails) details, inputDataset, sql);
                                } else {
                                    throw ErrorContext.iae("Invalid model details type: " + details.getClass().getSimpleName());
                                }
                        }
                        // These validations and the engine selection run only for internal models;
                        // external models skip them.
                        JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
                        recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
                        recipesValidationService.checkTargetsAreWritable(activity);
                        status.selectedEngine = selectEngine(desc.engineType, engines, sm.miniTask.backendType);
                        break;
                    case EXTERNAL_MLFLOW:
                        // Only these two saved model types set an engine; for any other external
                        // type, selectedEngine stays as the status left it.
                        if (sm.savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC) {
                            status.selectedEngine = new RecipeEngineStatus("DSS", InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name, "DSS",
                                    InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name, InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.name);
                        } else if (sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                            status.selectedEngine = new RecipeEngineStatus("DSS", InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name, "DSS",
                                    InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name, InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.name);
                        }
                        break;
                }

                logger.info("Selected engine: " + JSON.json(status.selectedEngine));
            } catch (Throwable e) {
                logger.error("Failed to compute fast status", e);
                status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
            }
            return status;
        }

        /**
         * A user choice must match an engine by type and be selectable; otherwise a coded error or
         * a Validate failure is thrown, and fastStatusIgnorePartitions catches either as a fatal
         * message. Without a choice, Spark-based backends take the SPARK entry whatever its flags,
         * and other backends take the first of DSS, SQL and SPARK that is selectable with warning
         * level OK, falling back to DSS. So a selectable DSS with level OK wins even when SQL is
         * also selectable.
         */
        private RecipeEngineStatus selectEngine(String userSelected, List<RecipeEngineStatus> statusList, MLTask.BackendType backendType) throws IOException {
            if (userSelected != null) {
                RecipeEngineStatus selected = RecipeEngineStatus.getByType(statusList, userSelected);
                if (selected == null) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "User selected engine is not available anymore (model probably changed)");
                }
                Validate.isTrue(selected.isSelectable);
                return selected;
            }
            if (backendType.isSparkBased()) {
                for (RecipeEngineStatus res : statusList) {
                    if (Objects.equals(res.type, "SPARK")) {
                        return res;
                    }
                }
            }
            // Preference order used when nothing was chosen; the Spark entry reaches this loop
            // only for non-Spark backends.
            String[] preferred = {"DSS", "SQL", "SPARK"};
            for (String type : preferred) {
                RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
                if (res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                    return res;
                }
            }
            return RecipeEngineStatus.getByType(statusList, "DSS");
        }

        /**
         * Uses the model's active version.
         */
        public PredictionScoringRecipeScorability getScorability_T(AuthCtx authCtx, JobActivity activity) throws IOException, DKUSecurityException {
            return getScorability_T(authCtx, activity, null);
        }

        /**
         * Builds the scorability record for a job. The model and version folder load first, then
         * the input and output datasets. For internal models, the core params then fix the
         * partition mode and with it the folder from which preprocessing, modeling and script
         * files are read. Schema inference runs with the thread's single write transaction
         * stashed. The engine is finally taken from a fresh fast status, and the Spark Java flag
         * is derived from it.
         */
        public PredictionScoringRecipeScorability getScorability_T(AuthCtx authCtx, JobActivity activity, String versionIdOverride) throws IOException, DKUSecurityException {
            PredictionScoringRecipeScorability scorability = new PredictionScoringRecipeScorability();

            List<SerializedRecipe.RecipeInput> modelInputs = recipe.getInputsForRole("model");
            // With no model input, an empty record is returned instead of an error.
            if (modelInputs.isEmpty()) {
                return scorability;
            }

            scorability.model = smDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, modelInputs.get(0).ref));
            // Throws if the chosen version has no folder.
            String versionId = MLFlowUtils.getModelVersionToUse(scorability.model, versionIdOverride);
            scorability.activeModelFolder = MLPaths.savedModelVersionFolder(scorability.model, versionId);

            FullModelId fmiGlobal = new FullModelId(scorability.model.projectKey, scorability.model.id, versionId);
            String inputDatasetSmartRef = recipe.getInputsForRole("main").get(0).ref;
            AnyLoc inputDatasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, inputDatasetSmartRef);
            SerializedDataset inputSerializedDataset = datasetsDAO.getMandatory(inputDatasetLoc);
            scorability.inputDataset = Dataset.fromSerialized(inputDatasetLoc.getFullName(), inputSerializedDataset);

            List<SerializedRecipe.RecipeOutput> mainOutputs = recipe.getOutputsForRole("main");
            // Without a "main" output, the input dataset's type is passed as the output type for
            // schema inference.
            String outputDatasetType = inputSerializedDataset.type;
            if (mainOutputs.size() > 0) {
                String outputDatasetSmartRef = mainOutputs.get(0).ref;
                AnyLoc outputDatasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, outputDatasetSmartRef);
                SerializedDataset outputSerializedDataset = datasetsDAO.getMandatory(outputDatasetLoc);

                scorability.outputDataset = Dataset.fromSerialized(outputDatasetLoc.getFullName(), outputSerializedDataset);
                outputDatasetType = scorability.outputDataset.getType();
            }

            switch (scorability.model.savedModelType.savedModelHandlingType) {
                case INTERNAL:
                    // Core params are always read from the version folder, before the partition
                    // mode is known, because they decide whether the model is partitioned.
                    ResolvedClassicalPredictionCoreParams coreParams = JSON.parseFile(new File(scorability.activeModelFolder.getAbsoluteFile(),  "core_params.json"), ResolvedClassicalPredictionCoreParams.class);

                    Pair<ModelPartitionMode, FullModelId> modelPartitionModeFullModelIdPair = getModelPartitionModeAndFullModelId(activity, coreParams, fmiGlobal);
                    scorability.fmi = modelPartitionModeFullModelIdPair.second;
                    // Now, the scorability.activeModelFolder must point to the right version of the model folder
                    // Meaning that for partitioned models, if dispatch, it must point to the global model folder, whereas if not it must point to the partitioned one
                    if (scorability.fmi.isModelPartition()) {
                        // Example: for a single model partition named p, the later files are read
                        // from the global version's partition folder for p; in dispatch mode fmi
                        // stays global and the version folder is kept.
                        scorability.activeModelFolder = fmiGlobal.getPartitionModelFolder(scorability.fmi.getPartitionName());
                    }

                    scorability.modelPartitionMode = modelPartitionModeFullModelIdPair.first;
                    logger.debugV("Model partition mode: %s", scorability.modelPartitionMode);

                    ResolvedClassicalPredictionPreprocessingParams rppp = JSON.parseFile(new File(scorability.activeModelFolder.getAbsoluteFile(),  "rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class);
                    PreTrainPredictionModelingParams rpmp = JSON.parseFile(new File(scorability.activeModelFolder.getAbsoluteFile(),  "rmodeling_params.json"), PreTrainPredictionModelingParams.class);

                    ((SingleWriteTransactionTransactionService) SpringUtils.getBean(SingleWriteTransactionTransactionService.class)).stashTheSingleTransaction();
                    try {
                        SerializedShakerScript script = JSON.parseFile(new File(scorability.activeModelFolder, "script.json"), SerializedShakerScript.class);
                        script.contextProjectKey = scorability.model.projectKey;
                        scorability.inferredPreparedSchema = MLFlowUtils.getInferredPreparationOutputSchema_NT(scorability.model.projectKey, scorability.inputDataset, script, outputDatasetType, authCtx);
                    } catch (Exception e) {
                        logger.warnV(e, "Scoring recipe not pipelineable: cannot infer schema from input dataset '%s'", inputDatasetLoc.getFullName());
                        return scorability;
                    } finally {
                        ((SingleWriteTransactionTransactionService) SpringUtils.getBean(SingleWriteTransactionTransactionService.class)).unstashTheSingleTransaction();
                    }

                    // Dispatch mode requires every partition dimension name to be a column of the
                    // inferred prepared schema; the first missing one raises a coded IO error.
                    if (scorability.modelPartitionMode == ModelPartitionMode.PARTITIONED_DISPATCH) {
                        for (String dimension : coreParams.partitionedModel.dimensionNames) {
                            if (scorability.inferredPreparedSchema.getColumn(dimension) == null) {
                                logger.warnV("Dispatch partitioning but input dataset lacks column " + dimension);
                                throw new CodedIOException(SavedModelCodes.ERR_ML_PARTITION_DISPATCH_NO_DATA, "Dispatch partitioning but input dataset lacks column " + dimension);
                            }
                        }
                    }

                    scorability.backendType = rpmp.algorithm.backendType;

                    // Recipes that are not of the scoring type stop here, without compatibility
                    // flags or engine.
                    if (!PredictionRecipesMeta.SCORING_META.getType().equals(recipe.getType())) {
                        return scorability;
                    }

                    // Java compatibility starts true, and any of three checks can clear it: the
                    // algorithm, the preprocessing and the pipeline meta file.
                    scorability.isJavaCompatible = true;
                    if (!rpmp.algorithm.meta.isJavaCompatible(coreParams.prediction_type)) {
                        scorability.isJavaCompatible = false;
                        logger.debug("Algorithm is not compatible with Java scoring");
                    }
                    CompatibilityWithReason rpppJavaCompatibility = rppp.getJavaCompatibility(scorability.backendType);
                    if (!rpppJavaCompatibility.compatible) {
                        scorability.isJavaCompatible = false;
                        logger.debug("Preprocessing is not compatible with Java scoring : " + rpppJavaCompatibility.reason);
                    }

                    // SQL compatibility is first set from the algorithm; after that, the
                    // preprocessing check and the meta-file check can only clear it.
                    if (!rpmp.algorithm.meta.isSQLCompatible(coreParams.prediction_type)) {
                        scorability.isSqlCompatible = false;
                        logger.debug("Algorithm is not compatible with SQL scoring");
                    } else {
                        scorability.isSqlCompatible = true;
                    }
                    CompatibilityWithReason rpppSQLCompatility = rppp.getSQLCompatibility(scorability.backendType, coreParams.calibration);
                    if (!rpppSQLCompatility.compatible) {
                        scorability.isSqlCompatible = false;
                        logger.debug("Preprocessing is not compatible with SQL scoring : " + rpppSQLCompatility.reason);
                    }

                    // Without the pipeline meta file in the folder in use, neither Java nor SQL
                    // scoring is allowed, whatever the checks above found.
                    boolean hasPipelineMetaFile = new File(scorability.activeModelFolder.getAbsoluteFile(),  "dss_pipeline_meta.json").isFile();
                    if (!hasPipelineMetaFile) {
                        logger.debug("Do not have a pipeline meta file, not Java nor SQL compatible");
                        scorability.isJavaCompatible = false;
                        scorability.isSqlCompatible = false;
                    }
                    break;
                case EXTERNAL_MLFLOW:
                    // External models have no partition handling, and backendType stays null.
                    scorability.fmi = fmiGlobal;
                    break;
            }

            // Recomputes the fast status to get the selected engine; failures there end up as
            // status messages rather than exceptions, because fastStatusIgnorePartitions catches
            // them.
            scorability.engineToUse = fastStatusIgnorePartitions(authCtx).getSelectedEngineBase();
            scorability.desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);

            // Spark Java scoring is used when the engine is SPARK and Java scoring works; for
            // Spark-based backends, forceOriginalEngine in the payload keeps the original engine
            // instead. Example: a Spark-based backend, Java compatible, with forceOriginalEngine
            // true gives isSparkJava false.
            if (StringUtils.equals(scorability.engineToUse.type, "SPARK")) {
                if (scorability.backendType.isSparkBased()) {
                    if (!scorability.desc.forceOriginalEngine && scorability.isJavaCompatible) {
                        scorability.isSparkJava = true;
                    } else {
                        scorability.isSparkJava = false;
                    }
                } else {
                    if (scorability.isJavaCompatible) {
                        scorability.isSparkJava = true;
                    } else {
                        scorability.isSparkJava = false;
                    }
                }
            }
            return scorability;
        }

    }

    /**
     * Decides the partition mode from the recipe's first model input and the job's source
     * partitions. Single-partition mode needs three things: the model input has at least one
     * dependency and each expects a single partition; a saved-model source is built with exactly
     * one partition; and isNP() is false for that partition. A partitioned model failing any of
     * these is dispatched. Example: such dependencies and one source partition p give
     * PARTITIONED_SINGLE with the id for partition p.
     */
    public static Pair<ModelPartitionMode, FullModelId> getModelPartitionModeAndFullModelId(JobActivity activity, ResolvedPredictionCoreParams coreParams, FullModelId fmi) throws IOException {
        ModelPartitionMode retModelPartitionMode;
        FullModelId retFMI = fmi;

        SerializedRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getModel();
        List<SerializedRecipe.RecipeInput> modelInputs = recipe.getInputsForRole("model");

        SerializedRecipe.RecipeInput inputModel = modelInputs.get(0);
        // An input with no dependencies starts false, so it can never lead to single-partition
        // mode.
        boolean expectSinglePartitionModel = !inputModel.deps.isEmpty();
        for (SerializedRecipe.SDep modelDep : inputModel.deps) {
            if (!modelDep.expectsSinglePartition()) {
                expectSinglePartitionModel = false;
                break;
            }
        }

        if (activity != null && coreParams.isPartitioned()) {
            RunnableSubgraph subgraph = activity.getSubgraph();
            Partition singleModelPartition = null;
            // If several saved-model sources exist, the last one with exactly one partition wins;
            // a later source with a different count does not reset it.
            for (FlowComputable computable : subgraph.getSources()) {
                if (computable.getType() == FlowComputable.FCType.SAVED_MODEL) {
                    List<Partition> modelPartitions = subgraph.getSourcePartitions(computable);
                    logger.debugV("Source model with %d partitions", modelPartitions.size());
                    if (modelPartitions.size() == 1) {
                        singleModelPartition = modelPartitions.get(0);
                    }
                }
            }

            if (singleModelPartition != null && !singleModelPartition.isNP() && expectSinglePartitionModel) {
                retFMI = fmi.getModelPartition(singleModelPartition.id());
                retModelPartitionMode = ModelPartitionMode.PARTITIONED_SINGLE;
            } else {
                retModelPartitionMode = ModelPartitionMode.PARTITIONED_DISPATCH;
            }
        } else {
            retModelPartitionMode = ModelPartitionMode.UNPARTITIONED;
        }
        return new Pair<>(retModelPartitionMode, retFMI);
    }
    /**
     * A status whose engine list is the caller's list itself, so engine objects mutated afterwards
     * remain visible through it.
     */
    private static class PredictionScoringRecipeStatus extends RecipeStatus.BasicRecipeStatus {
        public PredictionScoringRecipeStatus(List<RecipeEngineStatus> engines) {
            this.engines =  engines;
        }
    }


    /**
     * A single engine from the backend of the first "model" input, with the same mapping as
     * clustering training; errors become a fatal message.
     */
    public static class ClusteringScoringRecipeStatusComputer extends RecipeStatusComputer {

        @Autowired
        private SavedModelsDAO smDAO;

        /**
         * This field hides the inherited transactionService inside this class, so getFullStatus_NT
         * uses the instance that the constructor's autowire call injects.
         */
        @Autowired
        private TransactionService transactionService;

        public ClusteringScoringRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
            SpringUtils.getInstance().autowire(this);
        }


        @Override
        public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                return ret;
            }
        }

        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {

            RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
            try {
                performBasicStructureChecks(status, authCtx);

                AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
                SavedModel sm = smDAO.getMandatory(modelLoc);

                RecipeEngineStatus engineStatus = null;
                switch (sm.miniTask.backendType) {
                    case H2O:
                        engineStatus = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                        break;
                    case MLLIB:
                        engineStatus = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                        break;
                    case PY_MEMORY:
                        engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
                        break;
                    case KERAS:
                        engineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
                        break;
                    case VERTICA:
                        engineStatus = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                        break;
                    default:
                        break;
                }
                status.selectedEngine = engineStatus;
                status.engines = Lists.newArrayList(engineStatus);
                JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
                recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
                recipesValidationService.checkTargetsAreWritable(activity);
            } catch (Throwable e) {
                logger.error("Failed to compute fast status", e);
                status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
            }
            return status;
        }
    }

        /**
         * Like the scoring status, it keeps the caller's engine list itself, so later flag changes
         * on those engines show through it.
         */
        private static class EvaluationRecipeStatus extends RecipeStatus.BasicRecipeStatus {
            public EvaluationRecipeStatus(List<RecipeEngineStatus> engines) {
                this.engines =  engines;
            }
        }

        private static class StandaloneEvaluationRecipeStatus extends RecipeStatus.BasicRecipeStatus {
            public StandaloneEvaluationRecipeStatus(List<RecipeEngineStatus> engines) {
                this.engines =  engines;
            }
        }

        /**
         * Offers Spark and DSS stream engines; exactly one is marked selectable according to
         * whether the backend is Spark-based, and the same test picks the selected engine
         * directly, without any user choice.
         */
        public static class EvaluationRecipeStatusComputer extends RecipeStatusComputer {

            @Autowired
            private SavedModelsDAO smDAO;

            @Autowired
            private TransactionService transactionService;

            public EvaluationRecipeStatusComputer(SerializedRecipe recipe, String payload) {
                super(recipe, payload);
                SpringUtils.getInstance().autowire(this);
            }

            @Override
            public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
                try (Transaction t = transactionService.beginRead()) {
                    RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                    checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                    return ret;
                }
            }

            @Override
            public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
                RecipeEngineStatus spark = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");

                List<RecipeEngineStatus> engines = Lists.newArrayList(spark, dss);
                EvaluationRecipeStatus status = new EvaluationRecipeStatus(engines);
                try {
                    performBasicStructureChecks(status, authCtx);

                    AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
                    SavedModel sm = smDAO.getMandatory(modelLoc);

                    if (sm.miniTask.backendType.isSparkBased()) {
                        spark.isSelectable = true;
                    } else {
                        dss.isSelectable = true;
                    }
                    // With an evaluation store output, Spark stays selectable but gets an error
                    // level and a message.
                    if (!recipe.getOutputsForRole("evaluationStore").isEmpty() && spark.isSelectable) {
                        spark.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                        spark.statusMessage = "Cannot write to model evaluation stores";
                    }

                    JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
                    recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

                    recipesValidationService.checkTargetsAreWritable(activity);
                    // The selection ignores the warning set above, so a Spark-based model is still
                    // assigned Spark.
                    status.selectedEngine =  sm.miniTask.backendType.isSparkBased() ? spark : dss;
                    logger.info("Selected engine: " + JSON.json(status.selectedEngine));

                } catch (Throwable e) {
                    logger.error("Failed to compute fast status", e);
                    status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
                }
                return status;
            }
        }

        /**
         * Offers only the DSS stream engine, which is always marked selectable once the structure
         * checks have run.
         */
        public static class StandaloneEvaluationRecipeStatusComputer extends RecipeStatusComputer {

            @Autowired
            private TransactionService transactionService;

            public StandaloneEvaluationRecipeStatusComputer(SerializedRecipe recipe, String payload) {
                super(recipe, payload);
                SpringUtils.getInstance().autowire(this);
            }

            @Override
            public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws IOException, DKUSecurityException {
                try (Transaction t = transactionService.beginRead()) {
                    RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                    checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                    return ret;
                }
            }

            @Override
            public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
                RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
                // Parsed before the try block, so a malformed payload throws rather than becoming
                // a status message.
                StandaloneEvaluationRecipePayloadParams desc = JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);

                List<RecipeEngineStatus> engines = Lists.newArrayList(dss);
                StandaloneEvaluationRecipeStatus status = new StandaloneEvaluationRecipeStatus(engines);
                try {
                    performBasicStructureChecks(status, authCtx);

                    dss.isSelectable = true;

                    JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
                    recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

                    recipesValidationService.checkTargetsAreWritable(activity);

                    status.selectedEngine = selectEngine(desc.engineType, engines);
                    logger.info("Selected engine: " + JSON.json(status.selectedEngine));

                } catch (Throwable e) {
                    logger.error("Failed to compute fast status", e);
                    status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
                }
                return status;
            }

            /**
             * Same scheme as the scoring selectEngine, but with DSS as the only candidate, so
             * every path without a user choice returns the DSS engine.
             */
            private RecipeEngineStatus selectEngine(String userSelected, List<RecipeEngineStatus> statusList) throws IOException {
                if (userSelected != null) {
                    RecipeEngineStatus selected = RecipeEngineStatus.getByType(statusList, userSelected);
                    Validate.isTrue(selected.isSelectable);
                    return selected;
                }
                String[] preferred = new String[] {"DSS"};
                for (String type : preferred) {
                    RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
                    if (res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                        return res;
                    }
                }
                return RecipeEngineStatus.getByType(statusList, "DSS");
            }
        }

    /**
     * The engine comes from the backend type in the parsed payload, not from a saved model.
     * Nothing is caught, so failures propagate to the caller.
     */
    private static class ClusterRecipeStatusComputer extends RecipeStatusComputer {

        public ClusterRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
        }

        @Override
        public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus ret = fastStatusIgnorePartitions(authCtx);
                checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(ContainerRecipeParams.class), ret.selectedEngine);
                return ret;
            }
        }

        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
            RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
            performBasicStructureChecks(status, authCtx);

            ClusteringClusterRecipePayloadParams desc = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
            RecipeEngineStatus engineStatus = null;
            switch (desc.backendType) {
                case H2O:
                    engineStatus = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                    break;
                case MLLIB:
                    engineStatus = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                    break;
                case PY_MEMORY:
                    engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
                    break;
                case KERAS:
                    engineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
                    break;
                case VERTICA:
                    engineStatus = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                    break;
                default:
                    break;
            }

            status.engines = Lists.newArrayList(engineStatus);
            status.selectedEngine = engineStatus;

            JobActivity activity = (new FakeJobActivityFromRecipeBuilder()).buildFakeJobActivity(recipe);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

            recipesValidationService.checkTargetsAreWritable(activity);
            return status;
        }
    }

    /**
     * Public factory for the private computer class.
     */
    public static RecipeStatusComputer buildClusterRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        return new ClusterRecipeStatusComputer(recipe, payload);
    }


    /**
     * Shared by the static helpers and all the nested computers.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.ml");
}
