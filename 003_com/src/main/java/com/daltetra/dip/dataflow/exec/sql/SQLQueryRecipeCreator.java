/*
 * Creates SQL query recipes. After the generic single-output creation, it links the new recipe to
 * an SQL notebook when the params name one. The initial payload is either the script the caller
 * supplies or a generated SELECT over the first main input. The FROM clause of that SELECT depends
 * on the input's mode, the project's initialization mode and whether the input lives in another
 * project. handlePartitioningInQuery then fills the select list and adds a partition filter
 * variable. Any failure while building the prefill yields a null payload instead of an exception.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryRecipeCreator extends SingleOutputDatasetRecipeCreator {

    /**
     * Spring-injected; used to load the input and output datasets while the prefill is built.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private SQLNotebooksService sqlNotebookService;

    /**
     * Used as the input table alias only when the dialect requires qualified source columns;
     * columns are then selected as alias.column and renamed back to the plain column name.
     */
    private static final String SOURCE_ALIAS = "dku_src";

    public SQLQueryRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta, true);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe newRecipe, String sampleOutputColumns, Dataset outputDataset) throws Exception {
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationInputData) throws Exception {
        // The parent creation runs first, so creationResult.id exists before the notebook is
        // updated.
        RecipeCreator.CreationResult creationResult = super.create_NT(recipe, creationInputData);

        String sqlNotebookId = recipe.getParamsAs(SQLQueryRecipeMeta.SQLQueryRecipeParams.class).sqlNotebookId;
        // A null or blank notebook id skips the link; the recipe is still created.
        if (StringUtils.isNotBlank(sqlNotebookId)) {
            logger.infoV("SQL query recipe '%s' is linked to SQL notebook '%s', saving the recipe id in the notebook", recipe.name, sqlNotebookId);
            // The notebook update runs in its own write transaction; if associateNotebookToRecipe
            // throws, commitV is skipped and try-with-resources still closes the transaction.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                sqlNotebookService.associateNotebookToRecipe(recipe.projectKey, sqlNotebookId, creationResult.id);
                t.commitV("Saved recipe id '%s' in notebook '%s'", creationResult.id, sqlNotebookId);
            }
        }

        return creationResult;
    }

    // Uses the provided script if any, otherwise builds a SELECT over the first main input
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject rawData, Dataset outputDataset) throws Exception {
        try {
            // A missing "script" key gives null; a null or blank script falls through to query
            // generation.
            String prefill = rawData.has("script") ? rawData.get("script").getAsString() : null;
            if (StringUtils.isNotBlank(prefill)) {
                return prefill;
            }

            List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
            // Returns null, not an empty query, when the main role has no inputs.
            if (inputs.isEmpty()) {
                logger.debug("No inputs to this SQL Query recipe, leaving the initial query blank");
                return null;
            }

            String firstInputRef = inputs.get(0).ref;
            SerializedDataset inputSD = datasetsDAO.getMandatory(AnyLoc.resolveSmart(recipe.projectKey, firstInputRef));
            // Assumes at least one main output; get(0) throws when there is none, and the catch
            // below turns that into a null payload.
            SerializedRecipe.RecipeOutput firstOutput = recipe.getOutputsForRole("main").get(0);
            SerializedDataset outputSD = datasetsDAO.getMandatory(AnyLoc.resolveSmart(recipe.projectKey, firstOutput.ref));
            Dataset outputDS = Dataset.fromSerialized(outputSD);
            Dataset inputDS = Dataset.fromSerialized(inputSD);

            // Partitioning is taken from the output, not the input, so the partition columns and
            // the filter follow the output's dimensions.
            PartitioningScheme partitioning = outputDS.getPartitioningSchema();

            String connectionName = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, inputDS);

            SQLDialect dialect = SQLConnectionProvider.getConnectionDialect(authCtx, connectionName);
            // Example: on a dialect that requires qualification, the FROM gets alias dku_src and a
            // column c is selected as dku_src.c AS c; on other dialects there is no alias.
            String sourceAlias = dialect.requireSourceColumnQualification() ? SOURCE_ALIAS : null;

            SelectQueryBuilder query = new SelectQueryBuilder();

            SerializedProject projectSettings = projectsDAO.getMandatory(recipe.projectKey);
            SerializedProject.SQLLikeRecipeInitializationMode mode = projectSettings.settings.relocationSettings.sqlLikeRecipesInitializationMode;

            AbstractSQLDatasetHandler.AbstractSQLConfig config = inputSD.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            // Query-mode inputs always use the ${tbl:ref} variable, regardless of the project's
            // initialization mode.
            if (config.mode.equals("query")) {
                // Always use variables for queries
                String virtualName = "${tbl:" + firstInputRef + "}";
                query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the query dataset " + firstInputRef + " as if it were a standalone table.", sourceAlias));
            } else {
                // A null mode makes the switch throw, and the catch returns null; a constant not
                // listed here adds no FROM clause.
                switch (mode) {
                    case DATASET_REFERENCES:
                        String virtualName = "${tbl:" + firstInputRef + "}";
                        query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the table name for input dataset " + firstInputRef, sourceAlias));
                        break;
                    case VARIABILIZED_TABLE_REFERENCES: {

                        // An input from another project falls back to the ${tbl:ref} variable even
                        // in this mode.
                        if (!recipe.projectKey.equals(inputSD.getProjectKey())) {
                            String virtualNameForCrossProjectInput = "${tbl:" + firstInputRef + "}";
                            query.from(new QueryAst.TableVariableReference(virtualNameForCrossProjectInput, "This variable contains the table name for input dataset " + firstInputRef, sourceAlias));
                            break;
                        }
                        // A same-project input uses getUnresolvedTable, while
                        // RESOLVED_TABLE_REFERENCES below calls getResolvedTable with the same
                        // flags.
                        SQLUtils.SQLTable sqlTable = DatasetUtils.getUnresolvedTable(inputSD, dialect, true, false);
                        query.from(sqlTable, sourceAlias);
                        break;
                    }
                    case RESOLVED_TABLE_REFERENCES: {
                        SQLUtils.SQLTable sqlTable = DatasetUtils.getResolvedTable(inputSD, dialect, true, false);
                        query.from(sqlTable, sourceAlias);
                        break;
                    }

                }
            }
            // The generated prefill always asks for the partition filter and passes the alias
            // chosen above.
            handlePartitioningInQuery(authCtx, inputSD, outputDS, partitioning, query, true, sourceAlias);
            return query.toSQL(dialect);
        } catch (Throwable t) {
            logger.error("Failed to autofill recipe", t);
            return null;
        }
    }

    /**
     * Public entry point with no source alias: columns are selected unqualified, and the filter
     * uses the non-alias variable.
     */
    public static void handlePartitioningInQuery(AuthCtx authCtx, SerializedDataset inputSD, Dataset outputDS, PartitioningScheme partitioning, SelectQueryBuilder query,
                                                 boolean withFilter) {
        handlePartitioningInQuery(authCtx, inputSD, outputDS, partitioning, query, withFilter, null);
    }

    private static void handlePartitioningInQuery(AuthCtx authCtx, SerializedDataset inputSD, Dataset outputDS, PartitioningScheme partitioning, SelectQueryBuilder query,
                                                  boolean withFilter, String sourceAlias) {
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

        // When true, partition columns come after the other columns instead of before them.
        boolean putPartitioningColumnsAtTheEnd = false;
        try {
            // Only a Trino output whose connection property
            // trino.catalogSettings.<catalog>.hivePartitioningConstraints is true changes the
            // order; for catalog "hive" the key read is
            // trino.catalogSettings.hive.hivePartitioningConstraints, which defaults to false.
            if ("Trino".equals(outputDS.getType())) {
                AbstractSQLDatasetHandler.AbstractSQLConfig config = outputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                SQLConnectionProvider.SQLConnectionData sd = SQLConnectionProvider.getConnectionData_NT(authCtx, outputDS.getModel());
                Params p = sd.getConnection().getDkuPropertiesAsParams();
                if (p.getBoolParam("trino.catalogSettings." + config.catalog + ".hivePartitioningConstraints", false)) {
                    putPartitioningColumnsAtTheEnd = true;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get connection data for input dataset " + inputSD.name, e);
            // A failed lookup is rethrown unchecked; when called from makeInitialPayload, it ends
            // in that method's catch and a null payload.
            throw new RuntimeException(e);
        }

        // An output with no partitioning, or with no dimensions, adds no columns and no filter
        // here.
        if (partitioning != null && !partitioning.getDimensionNames().isEmpty()) {
            // Add to the select all partitioning columns
            if( ! DatasetInspector.isFSLike(outputDS) && ! putPartitioningColumnsAtTheEnd ) {
                for (String dimensionName : partitioning.getDimensionNames()) {
                    // Each dimension becomes a computed column named after it, built from the
                    // input column of that name, typed STRING when the input lacks that column,
                    // and from the output's dimension definition.
                    query.select(ef.dstPartitionId(inputSD.getSchema().getColumnOrDefault(dimensionName, Type.STRING), partitioning.getDimension(dimensionName)), dimensionName);
                }
            }

            // Input columns named like a dimension are skipped in this loop, so none appears both
            // raw and as a partition id; for an FS-like output they are left out of the select
            // entirely.
            HashSet<String> partitioningColumns = Sets.newHashSet(partitioning.getDimensionNames());
            // Add remaining columns
            for (SchemaColumn column : inputSD.getSchema().getColumns()) {
                if (partitioningColumns.contains(column.getName())) {
                    continue;
                }
                if (StringUtils.isBlank(sourceAlias)) {
                    query.select(ef.col(column.getName()));
                } else {
                    query.select(ef.col(sourceAlias, column.getName()), column.getName());
                }
            }


            if( ! DatasetInspector.isFSLike(outputDS) && putPartitioningColumnsAtTheEnd ) {
                for (String dimensionName : partitioning.getDimensionNames()) {
                    query.select(ef.dstPartitionId(inputSD.getSchema().getColumnOrDefault(dimensionName, Type.STRING), partitioning.getDimension(dimensionName)), dimensionName);
                }
            }

            // Filter on the adequate partitions
            if (withFilter) {
                // Example: for input "orders", the WHERE holds ${DKU_PARTITION_FILTER_orders}
                // without an alias and ${DKU_PARTITION_FILTER_ALIAS_orders} with one; the variable
                // is inserted as a raw expression.
                String partitionFilterVariable = StringUtils.isBlank(sourceAlias) ? "${DKU_PARTITION_FILTER_" + inputSD.name + "}" : "${DKU_PARTITION_FILTER_ALIAS_" + inputSD.name + "}";
                query.where(ef.expr(partitionFilterVariable));
            }


        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sql.creation");

}
