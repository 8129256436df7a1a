/*
 * Fills the abstract tester's hooks with SQL-query-specific answers: connection data and names,
 * input checks, fast-path hints, the multi-connection rule and the full-SQL decision. The
 * constructor asks Spring to autowire the instance, since callers create it with new. Full-SQL
 * detection reuses the predicate the runner uses, so validation and execution agree on the mode.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class SQLQueryRecipeTester extends AbstractSQLQueryRecipeTester {

    public SQLQueryRecipeTester() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected SQLConnectionProvider.SQLConnectionData getConnectionDataFromConnection_NT(AuthCtx authCtx, String projectKey, String sourceConnection) throws IOException, SQLException, DKUSecurityException {
        return SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, sourceConnection);
    }

    @Override
    protected String getRecipeType() {
        return "sql_query";
    }

    @Override
    protected String getRecipeDisplayName() {
        return "SQL query";
    }

    @Override
    protected String getSQLDatasetConnectionName(AuthCtx authCtx, Dataset ds) {
        return DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, ds);
    }

    @Override
    protected void validateSourceDatasets(List<Dataset> sourceDatasets, AuthCtx authCtx) throws IllegalArgumentException {
        // The first input that is not SQL-able aborts validation and names that dataset.
        for (Dataset dataset : sourceDatasets) {
            if (!DatasetInspector.isSQLAble(authCtx, dataset)) {
                throw ErrorContext.iaef("Input dataset %s cannot be used as input of this recipe", dataset.getName());
            }
        }
    }

    @Override
    protected InfoMessage.InfoMessages getFullSqlRecommendation(SerializedRecipe recipe, String mainConnection) throws IOException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // Example: Athena input with S3 output matches the first case; an empty dataset stream
        // also matches, since allMatch is true on no elements.
        if (SQLQueryRecipeUtils.getAllDatasetStream(recipe)
                  .map(ds -> ds.type)
                  .allMatch(Lists.newArrayList(BuiltinFSDatasets.S3_META.getType(), BuiltinSQLDatasets.ATHENA_META.getType())::contains)) {
            messages.withInfo(RecipeCodes.INFO_RECIPE_NO_FAST_PATH, "Results from Athena to S3 are streamed through DSS.");
        } else if (SQLQueryRecipeUtils.getAllDatasetStream(recipe).map(dataset -> dataset.type).distinct().count() == 1
                && SQLQueryRecipeUtils.getTargetConnectionStream(recipe).noneMatch(connection -> connection.equals(mainConnection))) {
            messages.withInfo(RecipeCodes.INFO_RECIPE_POTENTIAL_FAST_PATH, "If the output dataset connection has access to all inputs, selecting it as the main connection will enable fast-path.");
        }
        return messages;
    }

    @Override
    protected boolean checkConnectionsMismatch(Set<String> connections, SerializedRecipe recipe) {
        // The cast requires the recipe params to be SQLQueryRecipeParams.
        SQLQueryRecipeMeta.SQLQueryRecipeParams params = (SQLQueryRecipeMeta.SQLQueryRecipeParams) recipe.params;
        // Example: with allowMultipleConnections false, {a, b} is a mismatch but {a} is not; with
        // it true, no set is a mismatch.
        return !params.allowMultipleConnections && connections.size() > 1;
    }

    @Override
    public String getMainConnection(SerializedRecipe recipe, AuthCtx authCtx) throws IOException {
        return SQLQueryRecipeUtils.getMainConnection(recipe, authCtx);
    }

    @Override
    protected boolean willRunInFullSQL(AuthCtx authCtx, String mainConnection, Dataset outputDataset, String query, SerializedRecipe recipe) {
        return SQLQueryRecipeUtils.runsInSQLMode(mainConnection, outputDataset, query);
    }

}
