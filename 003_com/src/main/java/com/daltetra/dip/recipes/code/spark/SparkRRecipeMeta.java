/*
 * Defines the "sparkr" recipe type. It supplies the parameter class and builds the creator, runner
 * and status computer for a recipe. It also reads and writes the recipe's Spark config and
 * execution engine through the params deserialized from the serialized recipe. The nested params
 * add a mode choice and an R code environment selection on top of the shared Spark params. The
 * Spark setters change only the params and return the payload unchanged, because the payload
 * carries none of these settings. One shared instance is kept in META.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.google.common.collect.Lists;

import java.util.List;

public class SparkRRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv  {

    /**
     * Picks the runner's launch path. SPARKR submits the code as a Spark R job. SPARKLYR starts a
     * local R process set up for sparklyr.
     */
    public enum SparkRRecipeMode {
        SPARKR, SPARKLYR;
    }

    public static class SparkRRecipeParams extends AbstractSparkRecipeParams  implements ParamsWithSelectableCodeEnv {
        /**
         * Field defaults: params built without an explicit mode run the SparkR path, and the env
         * selection starts as a fresh CodeEnvSelection.
         */
        public SparkRRecipeMode recipeMode = SparkRRecipeMode.SPARKR;
        public CodeEnvSelection envSelection = new CodeEnvSelection();

        @Override
        public CodeEnvSelection getCodeEnvSelection() {
            return envSelection;
        }

        @Override
        public void setCodeEnvSelection(CodeEnvSelection envSelection) {
            this.envSelection = envSelection;
        }

        @Override
        public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
            List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
            // Only an explicitly named environment counts as a usage; any other env mode yields an
            // empty list. For example, EXPLICIT_ENV with envName "myenv" yields one R recipe usage
            // tied to the object's project key and id.
            if(envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(
                        new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.R, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
            }
            return usages;
        }
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SparkRRecipeParams.class;
    }

    @Override
    public String getType() {
        return "sparkr";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SparkRRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SparkRRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SparkRRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        return RecipeDesc.newDescWithNaryAny("Spark R", null);
    }

    @Override
    public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
        return new RecipeMeta.RecipeCategoryFlags().withUserCode().withSpark();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is plain R source, which the runner takes as its code through setPayload, so
        // it is not treated as JSON.
        return false;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.R;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Reads the Spark override config from the params parsed out of the recipe; the payload
        // argument is not consulted.
        SparkRRecipeParams params = sr.getParamsAs(SparkRRecipeParams.class);
        return params.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        SparkRRecipeParams params  =  sr.getParamsAs(SparkRRecipeParams.class);
        params.sparkConfig = config;
        // The payload is returned as is because the Spark config lives in the params, not in the R
        // code.
        return payload;
    }

    @Override
    public AbstractSparkRecipeParams.SparkExecutionEngine getSparkEngine(SerializedRecipe sr, String payload) {
        SparkRRecipeParams params  =  sr.getParamsAs(SparkRRecipeParams.class);
        return params.executionEngine;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        SparkRRecipeParams params  =  sr.getParamsAs(SparkRRecipeParams.class);
        params.executionEngine = executionEngine;
        // Same pattern as setSparkConf: only the params object is changed and the payload passes
        // through untouched.
        return payload;
    }

    public static final SparkRRecipeMeta META = new SparkRRecipeMeta();

}
