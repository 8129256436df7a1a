/*
 * Builds new Impala SQL recipes that write a single output dataset. Initial params come from the
 * shared Impala setup helper. The initial script is the caller's "script" value if one is given;
 * otherwise it is a generated SELECT over the first main input. How that SELECT names its table
 * depends on the project's initialization mode. Partitioned inputs also get an explicit column
 * list without the partition dimensions, plus a partition filter variable. The output schema is
 * copied from the dataset already bound as the recipe's main output.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ImpalaRecipeCreator extends SingleOutputDatasetRecipeCreator {

    /**
     * Field-injected, so both DAOs are only set after construction and cannot be used from the
     * constructor.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ProjectsDAO projectsDAO;


    public ImpalaRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject data) throws Exception {
        ImpalaRecipeMeta.ImpalaRecipeParams params = new ImpalaRecipeMeta.ImpalaRecipeParams();
        return RecipeCreationUtils.setupImpalaParams(authCtx, sr.projectKey, params);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // Only the first entry of the main input role is used, so at least one main input must
        // exist.
        String firstInputRef = recipe.getInputsForRole("main").get(0).ref;
        SerializedDataset inputSD = datasetsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstInputRef));
        Dataset inputDS = Dataset.fromSerialized(inputSD);
        SQLDialect dialect = new ImpalaSQLDialect();
        String prefill = data.has("script") ? data.get("script").getAsString() : null;

        // An empty or whitespace-only script counts as absent, so a query is generated instead.
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        }

        SelectQueryBuilder query = new SelectQueryBuilder();
        SerializedProject project = projectsDAO.getMandatory(recipe.projectKey);
        // The mode only decides how the FROM table is written; a mode other than these three adds
        // no FROM clause.
        switch (project.settings.relocationSettings.sqlLikeRecipesInitializationMode) {
            case DATASET_REFERENCES:
                SQLUtils.SQLTable sqlTable = DatasetUtils.getUnresolvedTable(inputSD, dialect, true, false); // used only to discover schema name
                // For input ref "orders" this gives ${tbl:orders}, or ${db:orders}.${tbl:orders}
                // when the unresolved table has a non-blank schema.
                String virtualName = "${tbl:" + firstInputRef + "}";

                if (StringUtils.isNotBlank(sqlTable.getSchemaNullIfBlank())) {
                    virtualName = "${db:" + firstInputRef + "}." + virtualName;
                }

                query.from(new QueryAst.TableVariableReference(virtualName, "This variable contains the table name for input dataset " + firstInputRef));
                break;
            case VARIABILIZED_TABLE_REFERENCES:
                SQLUtils.SQLTable table = DatasetUtils.getUnresolvedTable(inputSD, dialect, true, false);
                query.from(table, null);
                break;
            case RESOLVED_TABLE_REFERENCES:
                query.from(DatasetUtils.getResolvedTable(inputSD, dialect, true, false), null);
                break;
        }

        // Columns are listed explicitly only for partitioned inputs, dropping the partition
        // dimensions; for example, schema (id, day) partitioned on day selects only id.
        if (inputDS.getPartitioningSchema() != null && inputDS.getPartitioningSchema().isPartitioned()) {
            Set<String> partitioningColumns = inputDS.getPartitioningSchema().getDimensionNamesSet();
            for (SchemaColumn column : inputDS.getSchema().getColumns()) {
                if (!partitioningColumns.contains(column.getName())) {
                    query.select(column.getName());
                }
            }
        }

        String script = query.toSQL(dialect);

        PartitioningScheme partitioning = inputDS.getPartitioningSchema();
        // The filter is appended as raw text after SQL generation and is keyed by the input
        // dataset's name, for example ${DKU_PARTITION_FILTER_orders}.
        if (partitioning != null && partitioning.getDimensionNames().size() > 0) {
            script += "\nWHERE ${DKU_PARTITION_FILTER_" + inputDS.getName() + "}";
        }
        return script;
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // Copy the schema of the existing output dataset
        SerializedRecipe.RecipeOutput oldOutput = recipe.getOutputsForRole("main").get(0);
        // The schema source is the dataset currently referenced by the first main output. The
        // payload is ignored, so the script's columns do not affect the schema.
        SerializedDataset oldDataset = datasetsDAO.getMandatory(DatasetLocUtils.resolveSmart(recipe.projectKey, oldOutput.ref));
        ManagedDatasetsHelper.copySchema(authCtx, Dataset.fromSerialized(oldDataset).getSchema(), outputDataset);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // This throws an Error rather than an Exception, so handlers catching Exception will not
        // intercept it.
        throw new Error("Unreachable");
    }

}
