/*
 * Turns a finished clustering model from a visual analysis into Flow recipes, and keeps those
 * recipes in step when the model changes: a training recipe that writes a new saved model, a
 * cluster recipe that writes a new output dataset, and scoring recipes through a helper. The
 * create and update methods share one sequence. They assert that no transaction is attached, load
 * the model details and require training state DONE, and read datasets and stored payloads inside
 * a short read transaction. They then rebuild the JSON payload from the model details and the
 * session files with no transaction open, and persist everything in one write transaction as the
 * logged-in user. SQL scoring resolves the input and output datasets first and wraps the query
 * generation in a DetransactionalizedCallable, which either the caller or getSqlQuery runs. The
 * listing methods pick the recipes whose backend type matches, for bulk updates.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.common.RecipeCreator.CreationResult;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.scoring.exports.SQLScoring;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService.DetransactionalizedCallable;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * getOutputSchema, the two prepared-schema methods used by getPreparedSchema_NT and the
 * datasetsDAO field are not declared in this class, so they come from
 * ClusteringRecipesBasicService.
 */
@Service
public class ClusteringRecipesService extends ClusteringRecipesBasicService {

    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    /**
     * Creates and updates saved-model versions from the ML task. savedModelsService below does the
     * plain load, list and save of SavedModel objects.
     */
    @Autowired
    private ClusteringSMMgmtService savedModelsMgmtService;
    @Autowired
    private SavedModelsCRUDService savedModelsService;
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private ShakerRecipeService shakerRecipeService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AnalysisDataService dataService;
    @Autowired
    private ManagedDatasetsCreationService mdcService;
    @Autowired
    private FlowZonesService flowZonesService;
    @Autowired
    private GenericRecipesValidationService validationService;
    
    /**
     * Reads the raw stored payload of a scoring recipe. A missing payload becomes an IOException
     * instead of a null result, so callers can dereference the returned params directly.
     */
    public ClusteringScoringRecipePayloadParams getScoringRecipeDesc(String projectKey, String recipeId) throws IOException {
        String payload = recipesDAO.getPayloadOrNull(projectKey, recipeId);
        if (payload == null) throw new IOException("Failed to parse payload for clustering scoring recipe.");
        return (ClusteringScoringRecipePayloadParams) JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
    }
    
    /**
     * Builds a sample subgraph of the recipe only to learn which connection it reads from. The
     * dialect of the first source connection drives the SQL. The returned callable has not run
     * yet; the caller must invoke call_NT itself.
     */
    public SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> getSqlScoringQuery(AuthCtx authCtx, FullModelId fmi, SerializedRecipe sr, SavedModel sm) throws Exception{
        ClusteringScoringRecipePayloadParams desc = getScoringRecipeDesc(sr.projectKey, sr.getId());
        FlowRecipe fr = new FlowRecipe(sr);
        RecipeRunnableSubgraph sg = validationService.getSampleSubgraph(fr);
        JobActivity activity = new JobActivity(sg);
        String targetConnection = SQLQueryRecipeUtils.getSourceConnections(authCtx, sg).firstConnection;
        SQLDialect dialect = SQLConnectionProvider.getConnectionDialect(authCtx, targetConnection);
        return getCallableSqlClusteringQuery(authCtx, activity, desc, fmi, dialect);
    }

    /**
     * Runs the query generation at once. The single write transaction is stashed so that call_NT
     * runs outside it, and the finally block restores it even when generation throws.
     */
    public static String getSqlQuery(AuthCtx auth, JobActivity activity, ClusteringScoringRecipePayloadParams desc, FullModelId fmi, SQLDialect dialect) throws Exception {
        DetransactionalizedCallable<String> callable = getCallableSqlClusteringQuery(auth, activity, desc, fmi, dialect);
        SingleWriteTransactionTransactionService singleTransactionService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        singleTransactionService.stashTheSingleTransaction();
        try {
            return callable.call_NT();
        } finally {
            singleTransactionService.unstashTheSingleTransaction();
        }
    }

    /**
     * Everything before the returned callable runs right away in the caller's context: it resolves
     * the first source dataset, rejects anything that is neither SQL nor Hive, and fixes the
     * output dataset, partitions and kept columns. The callable captures these values and does the
     * table resolution, model reading and query building later.
     */
    private static DetransactionalizedCallable<String> getCallableSqlClusteringQuery(AuthCtx auth, JobActivity activity, ClusteringScoringRecipePayloadParams desc, FullModelId fmi, SQLDialect dialect) throws Exception {
        logger.info("Generating SQL query for clustering scoring");
        FlowDataset inputFDS = activity.getSubgraph().getSourceDatasets().get(0);
        Dataset inputDataset = inputFDS.getMandatory(SpringUtils.getBean(DatasetsDAO.class));
        if (!DatasetInspector.isSQLOrHive(inputDataset)) throw new CodedException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Cannot use the SQL engine on a non-SQL dataset.");
        Dataset outputDataset;
        // With no target dataset, outputDataset stays null and the callable later uses a blank
        // Dataset only to carry the output schema.
        if (activity.getSubgraph().getTargetsDatasets().isEmpty()) {
        	outputDataset = null;
        } else {
        	outputDataset = activity.getSubgraph().getTargetsDatasets().get(0).getMandatory(SpringUtils.getBean(DatasetsDAO.class));
        }
        List<Partition> inputPartitions = activity.getSubgraph().getSourcePartitions(inputFDS);

        // Either the user's filtered list or every column of the input schema, copied into a new
        // list so the removal below touches neither desc nor the schema. Example: input columns
        // [age, income, cluster_labels] with no filtering gives [age, income].
        List<String> keptColumns;
        if (desc.filterInputColumns) {
            keptColumns = new ArrayList<>(desc.keptInputColumns);
        } else {
            keptColumns = new ArrayList<>();
            for (SchemaColumn c : inputDataset.getSchema().columns) {
                keptColumns.add(c.getName());
            }
        }
        // List.remove(Object) drops only the first "cluster_labels" entry and does nothing when
        // the name is absent.
        keptColumns.remove("cluster_labels"); // in case we already have cluster labels
        
        return new DetransactionalizedCallable<String>() { public String call_NT() throws Exception {

    		SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDataset, dialect, null);

        	// Get a "basic" clustering service
        	ClusteringRecipesBasicService basicService = new ClusteringRecipesBasicService();
        	// The instance is created with new, outside Spring, so autowire must inject its
        	// dependencies before getScoringRecipeOutputSchema_NT is called.
        	SpringUtils.getInstance().autowire(basicService);
        	
        	// Retrieve the clustering model details for the given model id
        	ClusteringModelDetails mDet = ClusteringResultsReader.makeDetails(fmi);
        	
        	// Get output schema
            Schema outputSchema = basicService.getScoringRecipeOutputSchema_NT(auth, activity, desc, mDet.modeling.algorithm);
            // When a target exists, its loaded Dataset object receives the scoring output schema
            // in memory only; nothing in this callable saves it.
            Dataset workingOutputDataset = outputDataset == null ? new Dataset() : outputDataset;
            workingOutputDataset.setSchema(outputSchema);
            String query = SQLScoring.buildClusteringQuery(fmi, inputDataset, inputPartitions,  workingOutputDataset, keptColumns, table, dialect);
            logger.info("Generated clustering SQL query length=" + query.length());
            return query;
        }};
    }
    
    /**
     * Returns the pair (recipe name, saved model id). It must be called with no transaction
     * attached, because it opens its own read and write transactions. Models that are not DONE, or
     * that use the VERTICA backend, are rejected before anything is created.
     */
    public Pair<String, String> createTrainingRecipePrep_NT(AuthCtx u, FullModelId fmi, DatasetLoc inputDataset, String modelName) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
        if (details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
            throw ErrorContext.iae("Can't create a recipe on a non-DONE model");
        }
        
        if (details.modeling.algorithm.backendType == BackendType.VERTICA) {
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot create training recipe for model " + fmi);
        }

        SerializedShakerScript script = fmi.parseSessionFile("script.json", SerializedShakerScript.class);

        // The saved model lives in the analysis project, and SecretKeyGenerator.generate(8) gives
        // its id. That id becomes the recipe's "main" output reference below.
        SavedModel sm = new SavedModel(targetProjectKey, SecretKeyGenerator.generate(8));
        sm.name = modelName;

        // Fills the new saved model from the ML task before it is read below for miniTask and
        // persisted in the write transaction.
        savedModelsMgmtService.createFromMLTask(u, fmi, sm);

        Dataset trainDataset = null;
        try (Transaction t = transactionService.beginRead()) {
            trainDataset = datasetAccessService.getMandatory(inputDataset);
        }

        ClusteringTrainingRecipePayloadParams desc = new ClusteringTrainingRecipePayloadParams();
        desc.modelVersionNamePrefix = fmi.getUserMeta().name;
        desc.preprocessing = details.preprocessing;
        // Deep-copied so that later edits to the payload cannot reach the model details object.
        // desc.sampling, by contrast, is the same object as details.splitDesc.cparams, so the
        // datasetSmartName set below is also visible through details.
        desc.modeling = JSON.deepCopy(details.modeling);
        desc.sampling = details.splitDesc.cparams;
        desc.script = script;
        desc.generatingModelId = fmi.toString();
        ClusteringMLTask miniTask = (ClusteringMLTask) sm.miniTask;
        desc.sampling.datasetSmartName = inputDataset.getSmartName(targetProjectKey);

        setFromCoreParams(details.coreParams, desc);

        List<String> contentTypeChunks = Lists.newArrayList();
        contentTypeChunks.add(miniTask.taskType.name().toLowerCase());
        contentTypeChunks.add(miniTask.backendType.name().toLowerCase());
        // Example: taskType CLUSTERING on backend PY_MEMORY gives contentType
        // "clustering/py_memory".
        sm.contentType = Joiner.on("/").join(contentTypeChunks);

        desc.expectedPreparationOutputSchema = details.splitDesc.schema;

        SerializedRecipe sr = new SerializedRecipe();

        sr.type = ClusteringRecipesMeta.TRAINING_META.getType();
        sr.params = new ContainerRecipeParams();
        // Container execution settings come from the model's core params, so the recipe runs where
        // the model was trained.
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, details.coreParams);
        sr.addInput("main", inputDataset.getSmartName(targetProjectKey));
        sr.addOutput("main", sm.id, false);
        sr.labels = fmi.getTrainedWithMLTask().labels;
        // Declares the partition dependency between the input dataset and the saved model, using
        // the loaded dataset and sm.
        RecipeCreationUtils.makeEqualsOrAllAvailableDep(sr, "main", inputDataset.getSmartName(targetProjectKey), trainDataset, sm);

        logger.info("Training recipe ready: \n" + JSON.prettyLog(desc));
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            savedModelsService.save(sm, true, false);
            // Each character outside letters, digits, '-' and '_' becomes '_'. Example: model name
            // "My model v2" gives "train_My_model_v2" before transmogrifyName adapts it to the
            // project.
            sr.name = recipeSaveService.transmogrifyName(targetProjectKey, "train_" + modelName.replaceAll("[^A-Za-z0-9\\-_]", "_"));
            sr.projectKey = targetProjectKey;
            // When the input already sits in a flow zone, the recipe and the saved model are
            // attached to that same zone.
            String inputZone = flowZonesService.retrieveInputZone(sr);
            if (inputZone != null) {
                flowZonesService.attachObjectToZone(inputZone, sr.projectKey, sr);
                flowZonesService.attachObjectToZone(inputZone, sr.projectKey, sm);
            }
            shakerRecipeService.updateDependenciesOnAnyRecipe(targetProjectKey, sr, script);
            // The saved model is saved earlier in the same transaction, so the recipe's output
            // reference points to an existing object when the commit happens.
            recipeSaveService.create(u, fmi.getTaskLoc().analysisProjectKey, sr, JSON.pretty(desc));
            rwt.commit("Created train recipe " + sr.projectKey + "." + sr.name);
        }

        return new Pair<>(sr.name, sm.id);
    }

    /**
     * Copies backend, diagnostics and four Spark settings from the resolved core params. The code
     * environment is copied only for PY_MEMORY; for any other backend, envSelection and envName
     * keep their current values. The cluster payload is also passed here, so
     * ClusteringClusterRecipePayloadParams must be assignable to this parameter type.
     * desc.sparkParams must already be non-null.
     */
    private void setFromCoreParams(ResolvedCoreParams rcp, ClusteringTrainingRecipePayloadParams desc) {
        desc.backendType = rcp.backendType;
        desc.diagnosticsSettings = rcp.diagnosticsSettings;

        desc.sparkParams.sparkConf = rcp.executionParams.sparkParams.sparkConf;
        desc.sparkParams.sparkExecutionEngine = rcp.executionParams.sparkParams.sparkExecutionEngine;
        desc.sparkParams.sparkUseGlobalMetastore = rcp.executionParams.sparkParams.sparkUseGlobalMetastore;
        desc.sparkParams.sparkPreparedDFStorageLevel = rcp.executionParams.sparkParams.sparkPreparedDFStorageLevel;
        if (desc.backendType == BackendType.PY_MEMORY) {
            desc.envSelection = rcp.executionParams.envSelection;
            desc.envName = rcp.executionParams.envName;
        }
    }
    
    /**
     * Retrains an existing training recipe from a newer model and produces a new saved-model
     * version. The return value is true only when activate is set, setActive reports a change and
     * a scoring recipe reads this saved model. That tells the caller that downstream schemas may
     * need attention.
     */
    public boolean updateTrainingRecipePrep_NT(AuthCtx u, FullModelId fmi, SerializedRecipe sr, boolean activate) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
        if (details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
            throw ErrorContext.iae("Can't update a recipe on a non-DONE model");
        }

        if (details.modeling.algorithm.backendType == BackendType.VERTICA) {
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot update training recipe for model " + fmi);
        }

        SerializedShakerScript script = fmi.parseSessionFile("script.json", SerializedShakerScript.class);

        SavedModel sm;
        String versionId;
        Dataset trainDataset;
        ClusteringTrainingRecipePayloadParams desc;
        try (Transaction t = transactionService.beginRead()) {
            // The saved model is the recipe's "main" output and the training dataset its "main"
            // input. updateFromMLTask yields the id of the new version, which is later activated
            // or only labelled.
            sm = savedModelsService.getMandatory(targetProjectKey, sr.getSingleOutput("main").ref);
            versionId = savedModelsMgmtService.updateFromMLTask(fmi, sm);
            trainDataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(targetProjectKey, sr.getSingleInput("main").ref));

            String payload = recipesDAO.getPayloadOrNull(fmi.getProjectKey(), sr.name);
            desc = (ClusteringTrainingRecipePayloadParams) JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
        }

        sr.labels = fmi.getTrainedWithMLTask().labels;

        // The preparation script is evaluated in the saved model's project.
        script.contextProjectKey = sm.projectKey;
        desc.modelVersionNamePrefix = fmi.getUserMeta().name;
        desc.preprocessing = details.preprocessing;
        desc.modeling = JSON.deepCopy(details.modeling);
        // Unlike creation, which uses the split description's params, sampling here comes from the
        // session's mltask.json.
        desc.sampling = fmi.parseSessionFile("mltask.json", ClusteringMLTask.class).sampling;
        desc.script = script;
        desc.generatingModelId = fmi.toString();
        desc.sampling.datasetSmartName = trainDataset.getLoc().getSmartName(targetProjectKey);

        setFromCoreParams(details.coreParams, desc);

        desc.expectedPreparationOutputSchema = details.splitDesc.schema;
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, details.coreParams);

        logger.info("Training recipe updated: \n" + JSON.prettyLog(desc));

        boolean schemaChanged = false;
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            // lastTrainIndex is reset to 1 on every update.
            sm.lastTrainIndex = 1L;
            if (activate) {
                // The && short-circuits, so hasDownstreamRecipe runs only when setActive returns
                // true. Without activation, the saved model is saved unchanged as the branch below
                // shows.
                schemaChanged = savedModelsMgmtService.setActive(sm, versionId) && hasDownstreamRecipe(sm);
            } else {
                savedModelsService.save(sm, false, false);
            }
            // Runs whether or not the version was activated, so the new version always gets its
            // suffix and label.
            savedModelsService.addDeployedSavedModelVersionSuffixAndUpdateLabel(sm, versionId);
            recipeSaveService.save(u, targetProjectKey, sr, JSON.pretty(desc));
            rwt.commit("Updated train recipe " + sr.projectKey + "." + sr.name);
        }
        return schemaChanged;
    }

    /**
     * Scans every recipe in the saved model's project for scoring recipes with exactly one "model"
     * input. endsWith lets a project-qualified reference match too, for example "PROJ.ab12cd34"
     * matches id "ab12cd34". Recipes with zero or several model inputs are skipped.
     */
    public boolean hasDownstreamRecipe(SavedModel sm) throws IOException {
        for (SerializedRecipe recipe : recipesDAO.listUnsafe(sm.projectKey)) {
            if (recipe.getType().equals(ClusteringRecipesMeta.SCORING_META.getType())) {
                if (recipe.getInputsForRole("model").size() != 1) continue;
                if (recipe.getSingleInput("model").ref.endsWith(sm.id)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the new recipe's name. The output dataset is only prepared in memory in the read
     * transaction, and it is created in the same write transaction as the recipe. Its schema is
     * derived in three steps: infer what the preparation script outputs on this input, check the
     * model can score it, then pick the schema and add the algorithm's scoring columns.
     */
    public String createClusterRecipe_NT(AuthCtx u, FullModelId fmi, DatasetLoc inputDatasetLoc, String outputDatasetName, ManagedDatasetCreationSettings outputDatasetSettings) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;
        DatasetLoc outputDatasetLoc = new DatasetLoc(targetProjectKey, outputDatasetName);
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
        if (details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
            throw ErrorContext.iae("Can't create a recipe on a non-DONE model");
        }

        Dataset inputDataset = null, outputDataset;
        try (Transaction t = transactionService.beginRead()) {
            inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
            outputDataset = mdcService.prepareCopyPartitioning(u, outputDatasetLoc.getProjectKey(), outputDatasetName, outputDatasetSettings);
        }

        SerializedShakerScript script = fmi.parseSessionFile("script.json", SerializedShakerScript.class);
        Schema inferredPreparationOutputSchema = dataService.getInferredSchemaForML_NT(script, targetProjectKey, inputDataset, outputDataset.getType(), u);

        // Any fatal message aborts creation, and only the first fatal message is shown to the
        // user.
        List<InfoMessage> messages = MLSchemaComparator.checkForScore(details.preprocessing, inferredPreparationOutputSchema);
        if (InfoMessage.anyFatal(messages)) {
            throw ErrorContext.iae("Cannot apply the model with the dataset schema (" + InfoMessage.firstFatal(messages).message + ")");
        }

        // Chooses, from the training split schema and the freshly inferred one, the schema the
        // scoring input is expected to have. The choice is stored in the payload below as
        // expectedPreparationOutputSchema.
        Schema usedPreparationOutputSchema = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema, inferredPreparationOutputSchema);

        outputDataset.setSchema(getOutputSchema(usedPreparationOutputSchema, null, details.modeling.algorithm.meta.additionalScoringColumns()));

        ClusteringClusterRecipePayloadParams desc = new ClusteringClusterRecipePayloadParams();
        desc.preprocessing = details.preprocessing;
        desc.modeling = JSON.deepCopy(details.modeling);
        desc.sampling = fmi.parseSessionFile("mltask.json", ClusteringMLTask.class).sampling;
        desc.generatingModelId = fmi.toString();
        desc.script = script;
        desc.sampling.datasetSmartName = inputDatasetLoc.getSmartName(targetProjectKey);

        setFromCoreParams(details.coreParams, desc);
        desc.expectedPreparationOutputSchema = usedPreparationOutputSchema;

        SerializedRecipe sr = new SerializedRecipe();
        sr.type = ClusteringRecipesMeta.CLUSTER_META.getType();
        sr.params = new ContainerRecipeParams();
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, details.coreParams);
        // The input reference is written relative to the output dataset's project.
        sr.addInput("main", inputDatasetLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        sr.addOutput("main", outputDatasetLoc.getName(), false);

        logger.info("Clustering recipe ready: \n" + JSON.prettyLog(desc));
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            // Dots become underscores, so input "PROJ.customers" gives the base name
            // "cluster_PROJ_customers".
            String dotlessDsName = inputDatasetLoc.getSmartName(targetProjectKey).replace('.', '_');
            sr.name = recipeSaveService.transmogrifyName(targetProjectKey, "cluster_" + dotlessDsName);
            // The creation context is built from the recipe, so sr.name must already be set. The
            // dataset is created before the recipe, within the same transaction.
            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(sr);
            datasetSaveService.create(outputDatasetLoc.getProjectKey(), outputDataset.serialize(), dsCtx, u);
            sr.projectKey = targetProjectKey;
            shakerRecipeService.updateDependenciesOnAnyRecipe(targetProjectKey, sr, script);
            // Adjusts the recipe's partition dependencies in place before it is stored.
            new PDepsFixuper().fixupInPlace(sr);
            recipeSaveService.create(u, fmi.getTaskLoc().analysisProjectKey, sr, JSON.pretty(desc));
            rwt.commit("Created clustering recipe " + sr.projectKey + "." + sr.name);
        }

        return sr.name;
    }

    /**
     * Returns true when the preparation output schema inferred now is incompatible with the one
     * stored in the existing payload. That comparison runs before
     * desc.expectedPreparationOutputSchema is overwritten further down. Models that are not DONE
     * are rejected; the backend type is not checked here.
     */
    public boolean updateClusterRecipe_NT(AuthCtx u, FullModelId fmi, SerializedRecipe sr) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
        if (details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
            throw ErrorContext.iae("Can't update a recipe on a non-DONE model");
        }

        SerializedShakerScript script = fmi.parseSessionFile("script.json", SerializedShakerScript.class);
        Dataset inputDataset = null, outputDataset = null;
        ClusteringClusterRecipePayloadParams desc = null;
        try (Transaction t = transactionService.beginRead()) {
            inputDataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(targetProjectKey, sr.getSingleInput("main").ref));
            outputDataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(targetProjectKey, sr.getSingleOutput("main").ref));
            String payload = recipesDAO.getPayloadOrNull(fmi.getProjectKey(), sr.name);
            desc = (ClusteringClusterRecipePayloadParams) JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
        }

        // Inference runs in the target project, using the output dataset's type as the target
        // type.
        script.contextProjectKey = targetProjectKey;
        Schema expectedPreparationOutputSchema = dataService.getInferredSchemaForML_NT(script, targetProjectKey, inputDataset, outputDataset.getType(), u);

        // Uses the payload read from the recipe before any field of desc is replaced. A
        // schemaChanged of true does not block the update; only fatal scoring messages below do.
        boolean schemaChanged = !SchemaComparator.findIncompatibilities(desc.expectedPreparationOutputSchema, expectedPreparationOutputSchema, true).isEmpty();

        List<InfoMessage> messages = MLSchemaComparator.checkForScore(details.preprocessing, expectedPreparationOutputSchema);
        if (InfoMessage.anyFatal(messages)){
            throw ErrorContext.iae("Cannot apply the model with the dataset schema (" + InfoMessage.firstFatal(messages).message + ")");
        }

        // Only a partitioned input has its partitioning copied onto the output dataset object.
        if(inputDataset.getPartitioningSchema().isPartitioned()){
            ManagedDatasetsHelper.copyPartitioning(datasetsDAO, inputDataset, outputDataset);
        }

        desc.preprocessing = details.preprocessing;
        desc.modeling = JSON.deepCopy(details.modeling);
        desc.sampling = fmi.parseSessionFile("mltask.json", ClusteringMLTask.class).sampling;
        desc.diagnosticsSettings = details.coreParams.diagnosticsSettings;
        desc.generatingModelId = fmi.toString();
        desc.script = script;
        desc.sampling.datasetSmartName = inputDataset.getLoc().getSmartName(targetProjectKey);

        // The newly inferred schema replaces the stored one, so the next update compares against
        // this run.
        desc.expectedPreparationOutputSchema = expectedPreparationOutputSchema;
        setFromCoreParams(details.coreParams, desc);

        logger.info("Clustering recipe ready: \n" + JSON.prettyLog(desc));
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, details.coreParams);

        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            // Only the recipe and its payload are saved in this transaction.
            recipeSaveService.save(u, targetProjectKey, sr, JSON.pretty(desc));
            rwt.commit("Updated clustering recipe " + sr.projectKey + "." + sr.name);
        }
        return schemaChanged;
    }
    
    /**
     * Creates and autowires a new helper on every call, then delegates the whole scoring-recipe
     * creation to it. The caller must not hold an attached transaction.
     */
    public CreationResult createScoringRecipe_NT(AuthCtx u, String projectKey, String savedModelSM, String inputDatasetSM, 
            boolean createOutputDataset, String outputDatasetSM, ManagedDatasetCreationSettings outputDatasetSettings) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        ClusteringRecipesHelper helper = new ClusteringRecipesHelper();
        SpringUtils.getInstance().autowire(helper);
        return helper.createScoringRecipe_NT(u, projectKey, savedModelSM, inputDatasetSM, createOutputDataset, outputDatasetSM, outputDatasetSettings);
    }

    /**
     * First indexes the project's clustering saved models by id, keeping those that have a
     * miniTask on the given backend. It then keeps each recipe with exactly one "main" output
     * whose reference equals one of those ids. This is an exact match, unlike the endsWith test in
     * hasDownstreamRecipe. With no matching model, the recipe list is never read.
     */
    public Map<SerializedRecipe, SavedModel> listUpdatableTrain(String projectKey, BackendType backendType) throws Exception {
    	HashMap<String, SavedModel> models = new HashMap<>();
        for (SavedModel sm : savedModelsService.list(projectKey)) {
            if (sm.miniTask != null && sm.getType() == MLTaskType.CLUSTERING && sm.miniTask.backendType==backendType) {
                models.put(sm.id, sm);
            }
        }
        HashMap<SerializedRecipe, SavedModel> result = new HashMap<>();
        if (!models.isEmpty()) {
            for (SerializedRecipe recipe : recipesDAO.list(projectKey)) {
                if (recipe.getOutputsForRole("main").size() != 1) continue;
                if (models.containsKey(recipe.getSingleOutput("main").ref)) {
                    result.put(recipe, models.get(recipe.getSingleOutput("main").ref));
                }
            }
        }
        return result;
    }

    /**
     * Keeps only cluster recipes, which the registry identifies from their type. Each one's stored
     * payload is parsed to compare its backendType with the requested one.
     */
    public List<SerializedRecipe> listUpdatableCluster(String projectKey, BackendType backendType) throws Exception {
        List<SerializedRecipe> result = new LinkedList<>();
        for (SerializedRecipe recipe : recipesDAO.list(projectKey)) {
            if(RecipeRegistry.getMeta(recipe.type) == ClusteringRecipesMeta.CLUSTER_META){
                ClusteringClusterRecipePayloadParams desc = (ClusteringClusterRecipePayloadParams) JSON.parse(recipesDAO.getPayloadOrNull(projectKey, recipe.name), ClusteringClusterRecipePayloadParams.class);
                if(desc.backendType == backendType) {
                    result.add(recipe);
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored payload in a short read transaction, then chooses the parent's
     * prepared-schema method by recipe type: "clustering_cluster" or "clustering_scoring". Any
     * other type is rejected with an IllegalArgumentException from ErrorContext.iae. The
     * activity's subgraph must be a RecipeRunnableSubgraph for the cast to succeed.
     */
    public Schema getPreparedSchema_NT(AuthCtx authCtx, JobActivity activity) throws Exception {
        SerializedRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getModel();
        String payload = null;
        try (Transaction t = transactionService.beginRead()) {
            payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
        }
        Schema preparedSchema;
        if("clustering_cluster".equals(recipe.type)){
            ClusteringClusterRecipePayloadParams desc = (ClusteringClusterRecipePayloadParams) JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
            preparedSchema = getClusterRecipePreparedSchema_NT(authCtx, activity, desc);
        }else if("clustering_scoring".equals(recipe.type)){
            ClusteringScoringRecipePayloadParams desc = (ClusteringScoringRecipePayloadParams) JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
            preparedSchema = getScoringRecipePreparedSchema_NT(authCtx, activity, desc);
        }else{
            throw ErrorContext.iae("Invalid recipe type: " + recipe.type);
        }
        return preparedSchema;
    }

    /**
     * Static, so the static SQL query methods above can log through it too.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.flow");
}
