/*
 * Describes the "sql_query" recipe type: its params class, and factories for the runner, schema
 * computer, status computer, creator and pipeline helper, each built fresh on every call. The
 * params hold connection, execution-plan, pipeline, dynamic-repeat and notebook-link settings, and
 * expose the variables-expansion loop config through the ParamsWithVariablesExpansionLoopConfig
 * interface. getRecipeDesc declares SQL-capable n-ary main inputs, exactly one output and an extra
 * non-editable "veloop" input role with translated labels. A shared META instance is available to
 * callers.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SqlQueryRecipePipelineHelper;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeSchemaComputer;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import org.jspecify.annotations.Nullable;

public class SQLQueryRecipeMeta extends RecipeMeta {
    public enum DynamicRepeatErrorHandling {
        FAIL_WHEN_ERROR,
        CONTINUE_ON_ERROR;
    }

    public static class SQLQueryRecipeParams extends CodeRecipeParams implements ParamsWithVariablesExpansionLoopConfig {
        /**
         * These default to a single connection and to showing the execution plan.
         */
        public boolean allowMultipleConnections = false;
        public String mainConnectionDataset;
        public boolean displayExecutionPlan = true;
        public SqlPipelineRecipeParams sqlPipelineParams = new SqlPipelineRecipeParams();
        /**
         * Dynamic repeat defaults to FAIL_WHEN_ERROR.
         */
        public DynamicRepeatErrorHandling dynamicRepeatErrorHandling = DynamicRepeatErrorHandling.FAIL_WHEN_ERROR;

        /**
         * Starts non-null, but the setter below stores whatever it is given, null included.
         */
        public VariablesExpansionLoopConfig variablesExpansionLoopConfig = new VariablesExpansionLoopConfig();

        @Override
        public VariablesExpansionLoopConfig getVariablesExpansionLoopConfig() {
            return variablesExpansionLoopConfig;
        }
        @Override
        public void setVariablesExpansionLoopConfig(VariablesExpansionLoopConfig config) {
            variablesExpansionLoopConfig = config;
        }

        /**
         * SQLQueryRecipeCreator.create_NT reads this; when it is non-blank, the newly created
         * recipe is linked to that notebook.
         */
        public @Nullable String sqlNotebookId;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SQLQueryRecipeParams.class;
    }

    @Override
    public String getType() {
        return "sql_query";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity jobActivity) {
        return new SQLQueryRecipeRunner(jobActivity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Reports output schema computation as expensive; the computation itself is done by
        // SQLQueryRecipeSchemaComputer.
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity jobActivity) {
        return new SQLQueryRecipeSchemaComputer(authCtx, jobActivity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SQLQueryRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Uses English labels.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String language) {
        // Looks up the TranslationService bean on every call, so the Spring context must be
        // available.
        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        // Starts from the n-ary dataset template and then edits its first input role and first
        // output role in place, so both must exist in the template.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("SQL query", null);
        desc.inputRoles.get(0).mustBeSQLAble = true;
        RecipeDesc.IORoleDef out = desc.outputRoles.get(0);
        // Narrows the output to exactly one dataset, which matches the single-target check in the
        // runners' init.
        out.arity = RecipeDesc.IOArity.UNARY;

        String secondaryRoleLabel = ts.translateNoContext(language, "RECIPE.SHAKER.DESC.VELOOP_DATASET", "Parameters dataset");
        // The "veloop" role is created with both editable flags false and n-ary arity; its label
        // and help text come from translation keys, with English text passed as defaults.
        RecipeDesc.IORoleDef secondaryRole = new RecipeDesc.IORoleDef("veloop", secondaryRoleLabel).withEditable(false, false);
        secondaryRole.arity = RecipeDesc.IOArity.NARY;
        secondaryRole.description = ts.translateNoContext(language, "RECIPE.SHAKER.DESC.VELOOP_DATASET.HELP",
                "This input is added for 'dynamic repeat' recipes.\nEdit the recipe parameters dataset to change it.");
        desc.inputRoles.add(secondaryRole);

        return desc;
    }

    /**
     * Shared stateless instance; each factory method still returns a new object.
     */
    public static final SQLQueryRecipeMeta META = new SQLQueryRecipeMeta();


    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SQLQueryRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is not JSON; it matches the SQL text that the creator's makeInitialPayload
        // produces.
        return false;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(
            SerializedRecipe serializedRecipe,
            String payload,
            RecipePipelineHelper.PipelineType pipelineType,
            AuthCtx authCtx,
            JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService
    ) {
        // Builds a new helper on each call and forwards every argument unchanged.
        return new SqlQueryRecipePipelineHelper(authCtx,serializedRecipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }
}
