/*
 * Supports shaker recipes outside their execution: building a recipe and its output dataset from a
 * script or analysis, recomputing the output schema, and recording the datasets a script's steps
 * depend on as extra recipe inputs. Creation happens in two phases joined by PreDeployed.
 * prepareAddToFlow_NT runs with no transaction attached, opens short read transactions, and infers
 * the final schema by running the script in memory. executeAddToFlow must then run inside an RW
 * transaction to save the dataset, create the recipe and resave its dependencies.
 * deployFromAnalysis_NT chains both phases and commits.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DatasetDependency;
import com.daltetra.dip.ProcessorWithDependencies;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Things having to do with shaker recipes, but not having to do with the actual execution (ie, creating output datasets, ...)
 */
@Service
public class ShakerRecipeService {

    @Autowired private RecipesDAO recipesDAO;

    @Autowired private DatasetsDAO datasetsDAO;

    @Autowired private DatasetAccessService datasetAccessService;

    @Autowired private RecipeSaveService recipeSaveService;

    @Autowired private ConnectionsDAO connectionsDAO;

    @Autowired private DataService dataService;

    @Autowired private DatasetSaveService saveService;

    @Autowired private AchievementsService achievementService;

    @Autowired private TransactionService transactionService;

    @Autowired private RecipeSchemaService recipeSchemaService;

    @Autowired private ManagedDatasetsCreationService mdcService;

    @Autowired private ExploresService exploresService;
    
    @Autowired private FlowZonesService flowZonesService;

    /**
     * Input role whose existing entries are read back by updateDependenciesOnAnyRecipe to keep
     * their partition deps, and then cleared before the dependency inputs are rebuilt.
     */
    public static final String ROLE_SCRIPTDEP = "scriptDeps";

    /**
     * For SQL output types other than BigQuery, marks object, map and array as not storable on the
     * recipe column and turns a MAP, OBJECT or ARRAY column into STRING; for example an ARRAY
     * column bound for a SQL table becomes STRING. Other types are left as they are. The switch
     * cases fall through only into an empty default. Both arguments must be non-null, as the
     * asserts require.
     */
    public static void fixupImpossibleStorageTypes(String outputDatasetType, MemColumn mc) {
        assert outputDatasetType!=null;
        assert mc.recipeSchemaColumn!=null;
        if (DatasetInspector.isSQL(outputDatasetType) && !DatasetInspector.isBigQuery(outputDatasetType)) { // BigQuery can have "object" storage type
            mc.recipeSchemaColumn.storableAs.put("object", false);
            mc.recipeSchemaColumn.storableAs.put("map", false);
            mc.recipeSchemaColumn.storableAs.put("array", false);
            switch (mc.recipeSchemaColumn.column.getType()) {
                case MAP: case OBJECT: case ARRAY:
                    mc.recipeSchemaColumn.column.setType(Type.STRING);
                default:
            }
        }
    }

    /**
     * Same downgrade of MAP, OBJECT and ARRAY to STRING for a plain schema column, but applied to
     * every SQL type, with no BigQuery exemption, and without touching any storableAs flags.
     */
    public static void fixupImpossibleStorageTypes(String outputDatasetType, SchemaColumn sc) {
        assert outputDatasetType!=null;
        if (DatasetInspector.isSQL(outputDatasetType)) {
            switch (sc.getType()) {
                case MAP: case OBJECT: case ARRAY:
                    sc.setType(Type.STRING);
                default:
            }
        }
    }

    /**
     * State carried from prepareAddToFlow_NT, which runs outside any transaction, to
     * executeAddToFlow, which runs inside the write transaction. It holds the prepared output
     * dataset and recipe, the preview-cleared script copy, whether the dataset must be created or
     * only saved, and messages gathered while fixing the schema. recipeBaseName may be null until
     * executeAddToFlow fills it.
     */
    public static class PreDeployed {
        String recipeProjectKey;
        public Dataset dataset;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        boolean createOutput;
        public SerializedRecipe recipe;
        String recipeBaseName;
        String zone;
        SerializedShakerScript ss;
    }

    /**
     * This method assumes that an RW transaction is attached.
     */
    public RecipeCreator.CreationResult executeAddToFlow(AuthCtx authCtx, PreDeployed pd, String zoneId) throws Exception {
        // Fails fast instead of saving anything when no RW transaction is attached;
        // TransactionContext.retrieveWrite below relies on it.
        TransactionContext.assertAttachedRWTransaction();

        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();

        SerializedDataset sds = pd.dataset.serialize();
        WithMessages<SerializedDataset> datasetWithMessages;
        // A newly prepared dataset is created with a context built from the recipe; an existing
        // output dataset is saved under its current name.
        if (pd.createOutput) {
            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(pd.recipe);
            datasetWithMessages = saveService.create(pd.dataset.getProjectKey(), sds, dsCtx, TransactionContext.retrieveWrite().getUser());
        } else {
            datasetWithMessages = saveService.save(pd.dataset.getProjectKey(), pd.dataset.getName(), sds, TransactionContext.retrieveWrite().getUser());
        }
        ret.messages.mergeFrom(datasetWithMessages.getMessages());
        
        // The dataset is attached to the zone after it has been created or saved, then the recipe
        // is attached to the same zone before its own creation.
        flowZonesService.attachObjectToZone(zoneId, sds.projectKey, sds);

        // Without a caller-given name the recipe defaults to "compute_" plus the output dataset
        // name, passed through transmogrifyName for the recipe's project.
        if (pd.recipeBaseName == null || pd.recipeBaseName.isEmpty()) {
            pd.recipeBaseName = recipeSaveService.transmogrifyName(pd.recipeProjectKey, "compute_" + pd.dataset.getName());
        }
        pd.recipe.name = pd.recipeBaseName;
        pd.recipe.projectKey = pd.recipeProjectKey;
        // The recipe is fixed up in place before creation, so the stored recipe already carries
        // the fixed-up form.
        new PDepsFixuper().fixupInPlace(pd.recipe);
        flowZonesService.attachObjectToZone(zoneId, pd.recipe.projectKey, pd.recipe);
        // The pretty-printed script becomes the recipe payload; tryUpdateShakerRecipeDependencies
        // reads that payload back from the DAO, so it must run after this create.
        recipeSaveService.create(authCtx, pd.recipeProjectKey, pd.recipe, JSON.pretty(pd.ss));
        tryUpdateShakerRecipeDependencies(authCtx, pd.recipeProjectKey, pd.recipeBaseName);
        // Take the opportunity to resave the dependencies

        ret.messages.mergeFrom(pd.messages);
        ret.id = pd.recipeBaseName;
        return ret;
    }

    /**
     * Runs with no transaction attached (asserted) and opens its own read transactions: one for
     * permission checks, zone and name, one to prepare a new managed dataset, one for engine
     * parameters. Between them it runs the script in memory on the input to infer the output
     * schema, then merges it via getSchemaUpdateResult_NT against a fake copy of the output
     * dataset. Nothing is committed; the PreDeployed result is meant for executeAddToFlow. The
     * caller's script is not modified because every change is made on deep copies.
     */
    public PreDeployed prepareAddToFlow_NT(AuthCtx user, Dataset inputDataset, SerializedShakerScript ss,
            String outputProjectKey, boolean createOutputDataset, String outputDatasetName,
            ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings,
            boolean newlyCreatedRecipe,
            @Nullable String recipeBaseName) throws Exception {
        PreDeployed ret = new PreDeployed();

        Dataset outputDataset = null;

        TransactionContext.assertNoAttachedTransaction();

        try (Transaction t = transactionService.beginRead()) {

            // check write permissions
            if (createOutputDataset) {
                connectionsDAO.getMandatoryConnection(user, creationSettings.connectionId);
            } else {
                outputDataset = datasetAccessService.getMandatory(outputProjectKey, outputDatasetName);
            }

            // A blank zone is filled in place on the caller's settings object. A new output
            // dataset takes the zone of the input dataset, while an existing one keeps its own
            // zone. deployFromAnalysis_NT reads that filled zone back.
            if(creationSettings != null && StringUtils.isBlank(creationSettings.zone)) {
                // We need to determine the zone for the Dataset that we are currently preparing
                Dataset targetZoneDataset = createOutputDataset ? inputDataset : outputDataset;
                creationSettings.zone = flowZonesService.retrieveZone(outputProjectKey, targetZoneDataset.serialize());
            }

            if (StringUtils.isNotBlank(recipeBaseName)) {
                ret.recipeBaseName = recipeSaveService.transmogrifyName(outputProjectKey, recipeBaseName);
            }
        }

        // The new output dataset is only prepared here, nothing is committed
        if(createOutputDataset) {
            try (Transaction t = transactionService.beginRead()) {
                outputDataset = mdcService.prepare(user, outputProjectKey, outputDatasetName, creationSettings);
            }
        }

        assert outputDataset!=null;

        String outputDatasetType = outputDataset.getType();

        // Remove the preview mark from the steps, on a copy so that the original script is not altered
        ss = (SerializedShakerScript)JSON.deepCopy(ss);
        // Preview is cleared both on top-level steps and on the processor steps nested inside
        // group steps.
        for (ScriptStep step : ss.steps) {
            if (step instanceof GroupScriptStep) {
                for (ProcessorScriptStep substep : ((GroupScriptStep) step).steps) {
                    substep.preview = false;
                }
            }
            step.preview = false;
        }

        // The analysis' per-column meanings, comments and custom fields are passed as a
        // recipe-schema override, so the in-memory run can keep them in the schema it proposes.
        DataService.ShakerRecipeSchema fakeCurrentOutputSchema = createFakeOutputSchema(ss.analysisColumnData,
                outputDatasetType);

        logger.trace(() -> "Getting inference with set meanings: " + JSON.log(fakeCurrentOutputSchema));

        // Use the same script, with the recipe's fake output columns as override
        SerializedShakerScript scriptCopy = ss.deepCopy();
        scriptCopy.origin = SerializedShakerScript.ShakerOrigin.PREPARE_RECIPE;
        scriptCopy.recipeSchema = fakeCurrentOutputSchema;
        scriptCopy.contextProjectKey = outputProjectKey;

        // Runs the script in memory over the input dataset; twr.newRecipeSchema is the output
        // schema the script proposes.
        MemScriptRunner.TableWithReport twr = dataService.get_NOTRANSACTION(inputDataset, scriptCopy, null, null, true, user);

        logger.trace(() -> "Shaker wants to set schema: " + JSON.log(twr.newRecipeSchema));

        Dataset fakeDataset = Dataset.fromSerialized((SerializedDataset) JSON.deepCopy(outputDataset.serialize()));
        fakeDataset.setFullName("DOESNOT.matter"); // Placeholder name, must not match an existing dataset
        // Giving the fake dataset the input dataset's schema makes the merge treat the input
        // columns as the existing ones. The column-type rules in shouldOverrideColumnType
        // therefore decide between the input types and the inferred types.
        fakeDataset.setSchema(new Schema(inputDataset.getSchema()));

        logger.trace(() -> "Schema of the input dataset: " + JSON.log(inputDataset.getSchema()));

        // This flag is only consulted by the KEEP_STRONGLY_TYPED_INPUTS mode when the recipe is
        // newly created.
        boolean stronglyTypedDataset = DatasetInspector.shouldBeConsideredAsStronglyTypedForPrepareTypeInference(inputDataset);
        RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult = getSchemaUpdateResult_NT(user,
                "outputref",
                twr.newRecipeSchema,
                fakeDataset,
                newlyCreatedRecipe,
                stronglyTypedDataset,
                true,
                inputDataset.getSchema());

        // getSchemaUpdateResult_NT always returns exactly one computable, the output dataset, so
        // index 0 is its merged schema.
        Schema finalSchema = schemaResult.computables.get(0).newSchema;
        if(logger.isTraceEnabled()) {
            logger.trace("Merge result: " + JSON.log(finalSchema));
        }

        finalSchema = finalSchema.fixup();

        ret.recipeProjectKey = outputProjectKey;

        // Safety net: make sure we don't have a schema/dataset format incompatibility
        outputDataset.setSchema(finalSchema);
        ret.messages.mergeFrom(outputDataset.fixupSchemaPerDatasetConstraint(user, finalSchema));

        ret.dataset = outputDataset;
        ret.createOutput = createOutputDataset;

        SerializedRecipe recipe = new SerializedRecipe();
        recipe.type = "shaker";
        recipe.params = new ShakerRecipeParams();

        // The input is referenced by its smart name relative to the output project, where the
        // recipe will be created.
        recipe.addInput("main", inputDataset.getLoc().getSmartName(outputProjectKey));
        recipe.addOutput("main", outputDatasetName, false);

        try (Transaction t = transactionService.beginRead()) {
            RecipeCreationUtils.setupShakerRecipeEngineParams(user, outputProjectKey, (ShakerRecipeParams) recipe.params);
        }

        ret.recipe = recipe;

        ret.ss = ss;
        return ret;
    }

    /**
     * Builds an override schema holding only the analysis columns that set at least one of
     * meaning, comment or custom fields; other columns are omitted. Each column is marked
     * non-persistent, and isColumnEdited is copied as is. For example, an analysis entry {meaning:
     * X} for column "age" yields a STRING column "age" with meaning X. Custom fields are
     * deep-copied, so later edits to the schema leave the analysis data untouched.
     */
    private DataService.ShakerRecipeSchema createFakeOutputSchema(Map<String, SerializedShakerScript.AnalysisColumnData> analysisColumnData,
                                                      String outputDatasetType) {
        DataService.ShakerRecipeSchema fakeCurrentOutputSchema = new DataService.ShakerRecipeSchema();
        fakeCurrentOutputSchema.outputDatasetType = outputDatasetType;
        for (Map.Entry<String, SerializedShakerScript.AnalysisColumnData> overridenInAnalysis : analysisColumnData.entrySet()) {
            if (overridenInAnalysis.getValue().meaning != null || overridenInAnalysis.getValue().comment != null || overridenInAnalysis.getValue().customFields != null) {
                DataService.ShakerRecipeSchemaColumn fakeCol = new DataService.ShakerRecipeSchemaColumn();
                fakeCol.persistent = false;
                fakeCol.column = new SchemaColumn(overridenInAnalysis.getKey(), Type.STRING); // Type does not matter
                if (overridenInAnalysis.getValue().meaning != null)
                    fakeCol.column.setMeaning(overridenInAnalysis.getValue().meaning);
                if (overridenInAnalysis.getValue().comment != null)
                    fakeCol.column.comment = overridenInAnalysis.getValue().comment;
                if (overridenInAnalysis.getValue().customFields != null)
                    fakeCol.column.customFields = (JsonObject) JSON.deepCopy(overridenInAnalysis.getValue().customFields);
                fakeCol.column.isColumnEdited = overridenInAnalysis.getValue().isColumnEdited;
                fakeCurrentOutputSchema.columns.put(overridenInAnalysis.getKey(), fakeCol);
            }
        }
        return fakeCurrentOutputSchema;
    }

    /**
     * Creates a recipe from an analysis in two steps. Preparation runs first, with no transaction
     * attached, as a non-new recipe, so inferred types replace existing types except in the
     * object/map case. Then a write transaction is opened as the user for chart export, recipe
     * creation, the achievement and the commit.
     */
    public RecipeCreator.CreationResult deployFromAnalysis_NT(AuthCtx user, String projectKey,
            Dataset inputDataset, AnalysisCoreParams acp,
            boolean createOutput,
            String outputDatasetName,
            ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputCreationSettings,
            boolean exportCharts) throws Exception {
        // Passing null as the base name makes executeAddToFlow pick the default "compute_" name.
        PreDeployed pd = prepareAddToFlow_NT(user, inputDataset, acp.script, projectKey, createOutput, outputDatasetName, outputCreationSettings, false, null);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            // Make sure that the charts are not lost when copy a script to recipe.
            if (exportCharts) {
                // Charts are appended to the output dataset's existing explore settings. Their
                // definition, refreshable selection and copy-from-script flags are assigned from
                // the analysis chart.
                DatasetExploreSettings exploreSettings = exploresService.get(projectKey, outputDatasetName);
                for (AnalysisCoreParams.AnalysisChart fromChart: acp.charts) {
                    DatasetExploreSettings.DatasetChart toChart = new DatasetExploreSettings.DatasetChart();
                    toChart.def = fromChart.def;
                    toChart.refreshableSelection = fromChart.refreshableSelection;
                    toChart.copySelectionFromScript = fromChart.copySelectionFromScript;
                    exploreSettings.charts.add(toChart);
                }
                exploresService.save(projectKey, outputDatasetName, exploreSettings);
            }

            // Relies on the zone that prepareAddToFlow_NT filled into outputCreationSettings when
            // it was blank. Without settings, the existing output dataset's zone is used.
            String zone = outputCreationSettings != null ? outputCreationSettings.zone
                    : flowZonesService.retrieveZone(projectKey, pd.dataset.serialize());
            // executeAddToFlow asserts an attached RW transaction, which the enclosing try
            // provides.
            RecipeCreator.CreationResult creationResult = executeAddToFlow(user, pd, zone);
            achievementService.win(t.getUser(), AchievementsService.AchievementId.LETS_GET_COOKING);
            // If anything above throws, commit is skipped and the transaction is only closed by
            // try-with-resources.
            t.commit("Created recipe " + projectKey + "." + creationResult.id + " from analysis");
            return creationResult;
        }
    }

    /**
     * Pairs a dataset dependency with the script step that implied it, so error messages can name
     * the step's type.
     */
    public static class StepDependency {
        public DatasetDependency dependency;
        public ProcessorScriptStep step;
    }

    /**
     * Builds each enabled processor step with a fake pipeline context and collects the
     * dependencies declared by processors that implement ProcessorWithDependencies. The result has
     * one entry per step and per dependency, so the same dataset can appear several times.
     * Disabled steps and processors without dependencies add nothing.
     */
    public static List<StepDependency> determineAdditionalDependencies(List<ScriptStep> steps) throws Exception {
        List<StepDependency> allDeps = new ArrayList<>();
        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(steps)) {
            if (!step.disabled) {
                Processor p = BaseProcessorsFactory.build(step, BaseProcessorsFactory.PipelineContext.fakePipelineContext());

                List<DatasetDependency> stepDeps = null;

                if (p instanceof ProcessorWithDependencies) {
                    stepDeps = ((ProcessorWithDependencies) p).listDependencies();
                }

                if (stepDeps!=null) {
                    for (DatasetDependency dep : stepDeps) {
                        StepDependency sd = new StepDependency();
                        sd.dependency = dep;
                        sd.step = step;
                        allDeps.add(sd);
                    }
                }
            }
        }
        return allDeps;
    }

    /**
     * Keeps one entry per datasetSM, namely the first dependency object seen for it, which is
     * mutated in place and returned. Column lists are unioned, and a null list on either side
     * makes the merged list null and keeps it null. For example, A[x], A[y], B[z], B(null) gives
     * A[x,y] (order from a HashSet) and B(null).
     */
    public static List<DatasetDependency> mergeDatasetDependencies(List<DatasetDependency> deps) {
        // Merge deps
        List<DatasetDependency> deduplicatedDeps = new ArrayList<>();
        for (DatasetDependency newDsDep : deps) {
            boolean found = false;
            // deduplicatedDeps never holds two entries with the same datasetSM, since an entry is
            // added only when none matched, so at most one iteration passes this check.
            for (DatasetDependency dsDep : deduplicatedDeps) {
                if (!StringUtils.equals(dsDep.datasetSM, newDsDep.datasetSM)) {
                    continue;
                }
                found = true;
                if (dsDep.columnNames != null && newDsDep.columnNames != null) {
                    // Merge columns
                    HashSet<String> mergedCols = new HashSet<>();
                    mergedCols.addAll(dsDep.columnNames);
                    mergedCols.addAll(newDsDep.columnNames);
                    dsDep.columnNames = new ArrayList<>(mergedCols);
                } else {
                    dsDep.columnNames = null;
                    break;
                }
            }
            if (!found) {
                deduplicatedDeps.add(newDsDep);
            }
        }
        return deduplicatedDeps;
    }

    /**
     * Reloads a saved recipe and its script payload, rebuilds its dependency inputs for the "main"
     * output role, and saves it through saveNoVersionNorNotifications. A missing payload or an
     * unparseable script fails through ErrorContext.checkNotNull.
     */
    public SerializedRecipe tryUpdateShakerRecipeDependencies(AuthCtx authCtx, String projectKey, String recipeName) throws Exception {

        SerializedRecipe sr = recipesDAO.getMandatory(projectKey, recipeName);

        String recipeData = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        ErrorContext.checkNotNull(recipeData, "Recipe data for " + recipeName + " doesn't exist");

        SerializedShakerScript ss = (SerializedShakerScript) JSON.parse(recipeData, SerializedShakerScript.class);
        ErrorContext.checkNotNull(ss, "Shaker script for recipe " + recipeName + " doesn't exist");

        updateDependenciesOnAnyRecipe(projectKey, sr, ss);

        return recipeSaveService.saveNoVersionNorNotifications(authCtx, projectKey, sr, JSON.pretty(ss));
    }

    /**
     * @param inputDatasetSchema is the current schema of the input dataset, if known
     */
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaUpdateResult_NT(
            AuthCtx authCtx,
            String outRef, DataService.ShakerRecipeSchema recipeOutSchema,
            Dataset dataset, boolean newlyCreatedRecipe, boolean stronglyTypedDataset, Schema inputDatasetSchema) throws Exception {
        // Same merge for a real dataset: datasetIsFake is passed as false.
        return getSchemaUpdateResult_NT(authCtx, outRef, recipeOutSchema, dataset, newlyCreatedRecipe, stronglyTypedDataset, false, inputDatasetSchema);
    }

    /**
     * @param inputDatasetSchema is the current schema of the input dataset, if known
     */
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaUpdateResult_NT(AuthCtx authCtx, String outRef, DataService.ShakerRecipeSchema recipeOutSchema,
            Dataset dataset, boolean newlyCreatedRecipe, boolean stronglyTypedDataset, boolean datasetIsFake, Schema inputDatasetSchema) throws Exception {

        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

        Schema schemaBefore;
        RecipeSchemaService.ComputableSchemaAutoupdateResult dsRet = RecipeSchemaService.ComputableSchemaAutoupdateResult.forDataset();
        dsRet.datasetName = outRef;
        schemaBefore = dataset.getSchema();
        // The new schema inherits userModified from the current schema.
        dsRet.newSchema.userModified = schemaBefore.userModified;

        // The column type mode is a global setting read once per call and used for every column.
        GeneralSettingsDAO.GlobalDefaultRecipeCreationSettings.PrepareRecipeColumnTypeMode columnTypeMode
                = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().defaultRecipeCreationSettings.prepareRecipeColumnTypeMode;

        for (String name : recipeOutSchema.columnsOrder) {
            SchemaColumn col = schemaBefore.getColumn(name);
            SchemaColumn inputDatasetColumn = inputDatasetSchema != null ? inputDatasetSchema.getColumn(name) : null;
            DataService.ShakerRecipeSchemaColumn rsc = recipeOutSchema.columns.get(name);
            // Every name in columnsOrder is expected to have an entry in columns.
            assert (rsc != null);
            if (rsc.deleted)
                continue;

            // A non-empty comment from the input dataset replaces the script's comment unless the
            // column was edited in the script.
            if (inputDatasetColumn != null && !StringUtils.isEmpty(inputDatasetColumn.comment) && !rsc.column.isColumnEdited) {
                rsc.column.comment = inputDatasetColumn.comment;
            }

            SchemaColumn newCol;
            if (col == null) {
                logger.trace(() -> String.format("New column: %s", name));
                newCol = new SchemaColumn();
                newCol.setName(name);
                newCol.setType(rsc.column.getType());
            } else {
                logger.trace(() -> String.format("Update column: %s with %s", JSON.log(col), JSON.log(rsc)));
                newCol = (SchemaColumn)JSON.deepCopy(col);

                // For a new recipe, the edited flag carried over from the existing column is
                // cleared.
                if (newlyCreatedRecipe && newCol.isColumnEdited) {
                    newCol.isColumnEdited = false;
                }

                if (shouldOverrideColumnType(col, rsc, newlyCreatedRecipe, stronglyTypedDataset, columnTypeMode)) {
                    newCol.setType(rsc.column.getType());
                }
            }
            newCol.updateColumnContentIfNotNull(rsc.column);
            if(logger.isTraceEnabled()) {
                logger.traceV("New Col is " + JSON.log(newCol));
            }
            dsRet.newSchema.columns.add(newCol);
        }

        // A column whose name is absent from the recipe schema's map disappears from the output.
        // If its type is not primitive, it is recorded in lostComplexTypes. Columns still in the
        // map but marked deleted do not count here.
        for (SchemaColumn oldCol : schemaBefore.columns) {
            if (recipeOutSchema.columns.get(oldCol.getName()) == null) {
                if (!oldCol.getType().isPrimitive()) {
                    logger.infoV("Complex Column %s has disappeared, will specifically warn", oldCol.getName());
                    dsRet.lostComplexTypes.add(oldCol.getName());
                }
            }
        }

        recipeSchemaService.fillDatasetSchemaUpdateResultStep2(authCtx, dsRet, dataset, schemaBefore, datasetIsFake);

        ret.computables.add(dsRet);
        // With one computable, the total equals this dataset's incompatibility count.
        ret.totalIncompatibilities += dsRet.incompatibilities.size();

        return ret;
    }

    /**
     * Decides whether an existing column takes the inferred type. A non-persistent inferred MAP
     * never replaces an OBJECT. Otherwise, an existing recipe always takes the inferred type, and
     * a new recipe follows the global mode. For example, a new recipe under
     * KEEP_STRONGLY_TYPED_INPUTS with a strongly typed input keeps the input type, while a weakly
     * typed input takes the inferred one. Any other mode value throws.
     */
    private boolean shouldOverrideColumnType(SchemaColumn col, DataService.ShakerRecipeSchemaColumn rsc, boolean newlyCreatedRecipe, boolean stronglyTypedDataset, GeneralSettingsDAO.GlobalDefaultRecipeCreationSettings.PrepareRecipeColumnTypeMode columnTypeMode) {
        // A non-persistent map inferred by the recipe does not replace an existing object column
        if (col.getType() == Type.OBJECT && rsc.column.getType() == Type.MAP && !rsc.persistent) {
            logger.infoV("NOT overriding object by map in column: %s", col.getName());
            return false;
        }
        if (!newlyCreatedRecipe) {
            return true;
        }
        switch(columnTypeMode) {
            case ALWAYS_INFER:
                return true;
            case ALWAYS_USE_INPUT_TYPES:
                return false;
            case KEEP_STRONGLY_TYPED_INPUTS:
                return !stronglyTypedDataset;
            default:
                throw new IllegalArgumentException("unhandled column type mode: " + columnTypeMode);
        }
    }

    /**
     * Uses "main" as the only output role.
     */
    public void updateDependenciesOnAnyRecipe(String projectKey, SerializedRecipe sr, SerializedShakerScript sss) throws Exception {
        updateDependenciesOnAnyRecipe(projectKey, sr, sss, "main");
    }

    /**
     * Rebuilds the recipe's dependency inputs from the script, in place on sr. It takes the
     * partitioning of the recipe's first flow target, clears the scriptDeps and "reference"
     * inputs, and re-adds one input per distinct dependency. Partition deps are reused from a
     * previous scriptDeps input with the same ref, or else derived from dimension names.
     */
    public void updateDependenciesOnAnyRecipe(String projectKey, SerializedRecipe sr, SerializedShakerScript sss,
            String... outputRoles) throws Exception {
        final List<StepDependency> additionalDeps = determineAdditionalDependencies(sss.steps);

        // Recompute graph
        final FlowGraph flowGraph = new FlowGraph();
        // A graph built from this single recipe alone is used to find the recipe's targets.
        flowGraph.buildSingleRecipe(sr);
        assert flowGraph.recipes.size() == 1;
        FlowRecipe flowRecipe = flowGraph.recipes.get(0);

        final RecipeRunnableSubgraph subgraph = new RecipeRunnableSubgraph(flowRecipe);

        // The recipe must have exactly one "main" input, which getSingleInput is expected to
        // enforce.
        String mainInputRef = sr.getSingleInput("main").ref;
        AnyLoc mainInputLoc = AnyLoc.resolveSmart(sr.projectKey, mainInputRef);
        subgraph.getSourceDataset(mainInputLoc.getFullName());
        if (subgraph.getTargets().size() == 0) {
            throw ErrorContext.iae("Recipe has 0 outputs, unexpected !");
        }

        PartitioningScheme targetPartitioning = null;
        String targetSM = null;
        // Roles without outputs are skipped. For each other role, targetSM takes the first output
        // ref, so the last such role wins. The partitioning always comes from the subgraph's first
        // target, whatever the role. Non-dataset targets get an empty scheme, and streaming
        // endpoints are rejected.
        for(String outputRole : outputRoles) {
            List<SerializedRecipe.RecipeOutput> outputs = sr.getOutputsForRole(outputRole);
            if(outputs.size() == 0) {
                continue;
            }
            final SerializedRecipe.RecipeOutput recipeOutput = outputs.get(0);
            targetSM = recipeOutput.ref;
            FlowComputable target = (FlowComputable) subgraph.getTargets().get(0);
            switch (target.getType()) {
                case DATASET:
                    targetPartitioning = ((FlowDataset) target).getMandatory(datasetsDAO).getPartitioningSchema();
                    break;
                case SAVED_MODEL:
                case MANAGED_FOLDER:
                case MODEL_EVALUATION_STORE:
                case RETRIEVABLE_KNOWLEDGE:
                    targetPartitioning = new PartitioningScheme();
                    break;
                case STREAMING_ENDPOINT:
                    throw new IllegalStateException("Cannot use streaming endpoints on any recipe");
            }
        }
        if(targetPartitioning == null) {
            throw new IllegalStateException("No output found to define a partitioning scheme");
        }


        // Now recompute deps
        // Keep existing
        List<SerializedRecipe.RecipeInput> previousDepsInputs = sr.getInputsForRole(ROLE_SCRIPTDEP);

        // Reset deps
        sr.clearInputsForRole(ROLE_SCRIPTDEP);

        // Remove the references
        sr.clearInputsForRole("reference");

        Set<String> alreadyProcessedDeps = new HashSet<String>();

        for (StepDependency dep : additionalDeps) {

            // Only the first dependency for each dataset is kept, so its role decides the role of
            // the new input.
            if (alreadyProcessedDeps.contains(dep.dependency.datasetSM))
                continue;
            else
                alreadyProcessedDeps.add(dep.dependency.datasetSM);

            Dataset ds = datasetAccessService.getOrNull(DatasetLocUtils.resolveSmart(projectKey, dep.dependency.datasetSM));
            if (ds == null) {
                throw ErrorContext.iae("Recipe depends on the non-existing dataset \"" + dep.dependency.datasetSM
                        + "\" (implied by " + dep.step.type + ")");
            }

            // The main input's smart name is compared with the dependency's smart name, both
            // relative to the recipe's project.
            if (StringUtils.equals(mainInputLoc.getSmartName(sr.projectKey), dep.dependency.datasetSM)) {
                throw ErrorContext.iae("A recipe cannot uses its main input as an additional dependency (implied by "
                        + dep.step.type + ")");
            }

            List<SerializedRecipe.SDep> foundDeps = null;
            for (SerializedRecipe.RecipeInput previousDepInput : previousDepsInputs) {
                if (previousDepInput.ref.equals(dep.dependency.datasetSM)) {
                    foundDeps = previousDepInput.deps;
                    break;
                }
            }

            final SerializedRecipe.RecipeInput newInput = sr.addInput(dep.dependency.role, dep.dependency.datasetSM);
            if (foundDeps != null) {
                newInput.deps = foundDeps;
            } else {
                // Derive the deps from the partitioning dimensions of the dependency and of the target
                if (ds.getPartitioningSchema().isPartitioned()) {
                    PartitioningScheme partitionSchema = ds.getPartitioningSchema();
                    for (String dimension : partitionSchema.getDimensionNames()) {
                        if (targetPartitioning.getDimensionNames().contains(dimension)) {
                            newInput.deps.add(new SerializedRecipe.SDep(targetSM, dimension, dimension, "equals"));
                        } else {
                            newInput.deps.add(new SerializedRecipe.SDep(targetSM, dimension, null, "all_available"));
                        }
                    }
                }
            }
        }
    }

    /**
     * @param serializedRecipe a shaker recipe with "main" input
     */
    public Schema getInputDatasetSchema(SerializedRecipe serializedRecipe) throws IOException {
        if (serializedRecipe == null)
            return null;

        SerializedRecipe.RecipeInput singleInput = serializedRecipe.getSingleInput("main");
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(serializedRecipe.projectKey, singleInput.ref);
        Dataset inputDataset = datasetAccessService.getMandatory(loc);

        return inputDataset.getSchema();
    }

    /**
     * Single static logger shared by every method. The trace calls that serialize objects with
     * JSON.log either pass a lambda or check isTraceEnabled first, so that work only happens when
     * trace logging is on.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.recipe");



}
