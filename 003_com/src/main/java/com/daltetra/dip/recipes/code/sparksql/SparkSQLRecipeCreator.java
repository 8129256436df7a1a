/*
 * Creates SparkSQL recipes with one output dataset. Initial params get the project's Spark SQL
 * engine settings, and output schemas are left untouched at creation. The initial payload is the
 * caller's "script" if it is not blank; otherwise it is a SELECT * over the first main input,
 * adjusted for the output's partitioning and rendered in the Spark SQL dialect.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeCreator;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkSQLRecipeCreator extends SingleOutputDatasetRecipeCreator {
    @Autowired
    private DatasetsDAO datasetsDAO;

    public SparkSQLRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) {
        SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams ret = new SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams();
        RecipeCreationUtils.setupSparkSQLRecipeEngineParams(authCtx, sr.projectKey, ret);
        return ret;
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // No-op
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // No-op
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // A missing "script" field gives null, which falls through to generation just like an
        // empty or whitespace-only script.
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        }

        // Generate a basic "SELECT * FROM" script
        String firstInputRef = recipe.getInputsForRole("main").get(0).ref;
        String firstOutputRef = recipe.getOutputsForRole("main").get(0).ref;
        SerializedDataset inputSD = datasetsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstInputRef));
        SerializedDataset outputSD = datasetsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstOutputRef));
        Dataset inputDS = Dataset.fromSerialized(inputSD);
        Dataset outputDS = Dataset.fromSerialized(outputSD);
        PartitioningScheme partitioning = outputDS.getPartitioningSchema();

        SQLDialect dialect = new SparkSQLDialect();
        // useGlobalMetastore is read from the recipe's own params and decides how the input table
        // name is resolved.
        SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams newlyCreatedRecipeParams = recipe.getParamsAs(SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams.class);
        boolean useGlobalMetastore = newlyCreatedRecipeParams.useGlobalMetastore;

        SQLUtils.SQLTable table = DatasetUtils.getResolvedTable(inputDS, dialect, useGlobalMetastore, true);

        SelectQueryBuilder query = new SelectQueryBuilder();
        query.from(table, null);

        // The shared SQL-recipe helper adjusts the query using the input dataset and the output's
        // partitioning scheme before it is rendered.
        SQLQueryRecipeCreator.handlePartitioningInQuery(authCtx, inputSD, outputDS, partitioning, query, false);

        // Rendering uses the same dialect that resolved the table, so quoting of the table name
        // matches the query.
        return query.toSQL(dialect);
    }
}
