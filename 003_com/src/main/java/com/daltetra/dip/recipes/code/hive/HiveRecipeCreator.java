/*
 * Creates Hive recipes in three steps: initial params come from the project's Hive setup, the
 * initial payload is a generated SQL script, and copies back-fill empty output schemas.
 * makeInitialPayload returns a non-blank "script" from the creation data as is. Otherwise it
 * builds a SELECT over the first "main" input. The table reference depends on whether that input
 * is a Hive query dataset and on the project's SQL-like recipe initialization mode. Partitioned
 * inputs also get a partition filter variable. copy_NT runs copyCore, schema filling and the save
 * inside one write transaction, and commits it only at the end.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveRecipeCreator extends GenericRecipeCreator{

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private DatasetSaveService datasetSaveService;
    
    public HiveRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationData) {
        HiveRecipeMeta.HiveRecipeParams params = new HiveRecipeMeta.HiveRecipeParams();
        // The object returned by setupHiveParams is what gets returned, so it may replace the
        // instance built on the line above.
        params = RecipeCreationUtils.setupHiveParams(authCtx, recipe.projectKey, params);
        return params;
    }
    
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        // These Hive settings only matter below, where HIVECLI_LOCAL with
        // overrideDatabaseInLocalMetastore drops the database name from the table.
        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, recipe.projectKey).getHiveSettings();
        HiveRecipeMeta.HiveRecipeParams newlyCreatedRecipeParams = recipe.getParamsAs(HiveRecipeMeta.HiveRecipeParams.class);
        
        // Only the first input of the "main" role is used; get(0) throws if that role has no
        // inputs.
        String firstInputRef = recipe.getInputsForRole("main").get(0).ref;
        // resolveSmart resolves the ref against the recipe's project, so the input may belong to
        // another project, which the VARIABILIZED_TABLE_REFERENCES case checks.
        SerializedDataset inputSD = datasetsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstInputRef));
        Dataset inputDS = Dataset.fromSerialized(inputSD);
        
        SQLDialect dialect = new HiveSQLDialect();
        // The prefill check comes after the input lookup, so a valid first input is needed even
        // when a script is supplied.
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        }
        
        SelectQueryBuilder query = new SelectQueryBuilder();
        SerializedProject project = projectsDAO.getMandatory(recipe.projectKey);
        if (DatasetInspector.isHiveQuery(inputDS)) {
            // A Hive query dataset is always referenced through a table variable, whatever the
            // project mode; for an input ref "orders" the FROM target is "${tbl:orders}".
            String virtualName = "${tbl:" + firstInputRef + "}";
            query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the query dataset " + firstInputRef + " as if it were a standalone table."));
        } else {
            // If the mode matches none of the three cases, no FROM clause is added at all.
            switch (project.settings.relocationSettings.sqlLikeRecipesInitializationMode) {
                case DATASET_REFERENCES :
                    String virtualName = "${tbl:" + firstInputRef + "}";
                    query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the table name for input dataset " + firstInputRef));
                    break;
                case VARIABILIZED_TABLE_REFERENCES:
                    // An input from another project falls back to the ${tbl:...} variable even in
                    // this mode.
                    if(!recipe.projectKey.equals(inputSD.getProjectKey())){
                        virtualName = "${tbl:" + firstInputRef + "}";
                        query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the table name for input dataset " + firstInputRef));
                    }else{
                        // The unresolved table keeps the table reference in the form stored on the
                        // dataset, unlike RESOLVED_TABLE_REFERENCES below.
                        SQLUtils.SQLTable sqlTable = DatasetUtils.getUnresolvedTable(inputSD, dialect, true, false);
                        if(newlyCreatedRecipeParams.executionEngine == HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL
                                && hiveSettings.overrideDatabaseInLocalMetastore){
                            // on HIVECLI_LOCAL we override the database name in the metastore, so instead of replacing with variable,
                            // we remove the database name from the query
                            sqlTable = new SQLUtils.SQLTable(null, null, sqlTable.getTable(), false);
                        }                    
                        query.from(sqlTable, null);
                    }
                    break;
            case RESOLVED_TABLE_REFERENCES:
                // Same database-stripping rule as the variabilized case, but it starts from the
                // resolved table.
                SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTable(inputSD, dialect, true, false);
                if(newlyCreatedRecipeParams.executionEngine == HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL
                        && hiveSettings.overrideDatabaseInLocalMetastore){
                    // on HIVECLI_LOCAL we override the database name in the metastore, so instead of replacing with variable,
                    // we remove the database name from the query
                    sqlTable = new SQLUtils.SQLTable(null, null, sqlTable.getTable(), false);
                }                    
                query.from(sqlTable, null);
                break;
            }
        }
        
        // Columns are listed only for a partitioned input, and the partition dimensions are
        // skipped; columns a, b and day with dimension day give SELECT a, b. For an unpartitioned
        // input no column is selected, and the builder decides the select list.
        if(inputDS.getPartitioningSchema() != null
                && inputDS.getPartitioningSchema().isPartitioned()) {
            Set<String> partitioningColumns = inputDS.getPartitioningSchema().getDimensionNamesSet();
            for (SchemaColumn column : inputDS.getSchema().getColumns()){
                if (partitioningColumns.contains(column.getName())) {
                    continue;
                }
                query.select(column.getName());
            }
        }
        
        String payload = query.toSQL(dialect);
        
        PartitioningScheme partitioning = inputDS.getPartitioningSchema();
        // The filter variable is named after the dataset name, not the input ref; dataset "orders"
        // gets "\nWHERE ${DKU_PARTITION_FILTER_orders}" appended after the generated SQL.
        if (partitioning != null && partitioning.getDimensionNames().size() > 0) {
            payload = payload + "\nWHERE ${DKU_PARTITION_FILTER_" + inputDS.getName() +  "}";
        }
        return payload;

    }
    
    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        // Fails with IllegalArgumentException before any transaction is opened if the recipe type
        // is not copiable.
        Preconditions.checkArgument(meta.getRecipeDesc().copiable, meta.getType() + " recipes cannot be copied");
        // If anything throws before commitV, the transaction is closed without a commit, so
        // neither the copy nor any schema saved below is committed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            
            RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();
            
            // Output schemas are filled before the recipe is saved; their messages are returned to
            // the caller.
            ret.messages.mergeFrom(fillEmptySchemasInOutput(copy, source.recipe));
            
            // The copy is saved with the source's payload unchanged.
            recipeSaveService.create(authCtx, projectKey, copy, source.payload);
            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return ret.withId(copy.name);
        }
    }
    
    /**
     * Pairs the copy's and the source's "main" outputs by index, so the source needs at least as
     * many outputs as the copy or get(i) throws. An output is changed only when its dataset has
     * zero columns and the source's matching dataset has columns. Each change is saved right away,
     * and the save messages are merged into the result.
     */
    private InfoMessage.InfoMessages fillEmptySchemasInOutput(SerializedRecipe copy, SerializedRecipe source) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        List<SerializedRecipe.RecipeOutput> newOutputs = copy.getOutputsForRole("main");
        List<SerializedRecipe.RecipeOutput> oldOutputs = source.getOutputsForRole("main");
        for (int i = 0; i < newOutputs.size(); i++) {
            SerializedRecipe.RecipeOutput newOutput = newOutputs.get(i);
            SerializedRecipe.RecipeOutput oldOutput = oldOutputs.get(i);
            AnyLoc newLoc = AnyLoc.resolveSmart(copy.projectKey, newOutput.ref);
            Dataset newDataset = datasetAccessService.getMandatory(newLoc);
            if (newDataset.getSchema().getColumns().size() == 0) {
                AnyLoc oldLoc = AnyLoc.resolveSmart(source.projectKey, oldOutput.ref);
                Dataset oldDataset = datasetAccessService.getMandatory(oldLoc);
                if (oldDataset.getSchema().getColumns().size() > 0) {
                    // The copy's dataset gets its own Schema instance built from the source
                    // schema.
                    newDataset.setSchema(new Schema(oldDataset.getSchema()));
                    logger.info("Setting schema on dataset " + newDataset.getFullName());
                    ret.mergeFrom(datasetSaveService.save(newDataset.getProjectKey(), newDataset.getName(), newDataset.serialize(), authCtx).messages);
                }
            }
        }
        return ret;
    }
    
    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.hive.creator");

}
