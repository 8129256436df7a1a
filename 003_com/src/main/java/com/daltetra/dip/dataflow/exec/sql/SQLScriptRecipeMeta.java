/*
 * Registers the "sql_script" recipe type: it names the parameter class and builds the runner,
 * status computer and creator for this type. It also describes the dataset roles, a user-code
 * category flag and a raw, non-JSON payload. A single shared instance is exposed as META.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLScriptRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;

public class SQLScriptRecipeMeta extends RecipeMeta {

    /**
     * Defaults: one connection, psql on, no output-schema inference, and statements split one by
     * one.
     */
    public static class SQLScriptRecipeParams extends CodeRecipeParams {
        public boolean allowMultipleConnections = false;
        /**
         * Names the dataset whose connection the script runs on; it matters when multiple
         * connections are allowed.
         */
        public String mainConnectionDataset;
        public boolean usePsql = true;
        public boolean inferOutputDatasetsSchema = false;
        public SQLNotebookQuery.QueryStatementsParsingMode statementsParsingMode = SQLNotebookQuery.QueryStatementsParsingMode.SPLIT;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SQLScriptRecipeParams.class;
    }

    @Override
    public String getType() {
        return "sql_script";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SQLScriptRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SQLScriptRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SQLScriptRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Inputs and outputs are n-ary, and the SQL flags are set only on the first input role and
        // first output role.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("SQL script", null);
        desc.inputRoles.get(0).mustBeSQLAble = true;
        desc.outputRoles.get(0).mustBeSQL = true;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is the script text itself, not a JSON document.
        return false;
    }

    public static final SQLScriptRecipeMeta META = new SQLScriptRecipeMeta();
}
