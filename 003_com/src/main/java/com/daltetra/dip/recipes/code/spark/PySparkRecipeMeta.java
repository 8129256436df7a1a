/*
 * Describes the PySpark recipe type to the recipe framework: it names the type, supplies the
 * params class, and builds the creator, runner and status computer for it. The nested params class
 * adds a Python code environment selection on top of the shared Spark params, and reports that
 * selection as a usage only when it names an explicit environment. The Spark conf and engine
 * accessors read and write fields of the params parsed from the serialized recipe. The setters
 * hand the payload back untouched, because these settings live in the params and not in the
 * payload.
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

public class PySparkRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {
    public static class PySparkRecipeParams extends AbstractSparkRecipeParams implements ParamsWithSelectableCodeEnv {
        /**
         * Starts as a fresh selection, so the getter and collectCodeEnvUsage see an object rather
         * than null unless setCodeEnvSelection is later given null.
         */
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
            // Only an explicit environment yields a usage, built from the env name and the
            // object's project key and id. Every other mode returns an empty list, so such a
            // recipe is not reported against any named env.
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV)
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
            return usages;
        }
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return PySparkRecipeParams.class;
    }

    @Override
    public String getType() {
        return "pyspark";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new PySparkRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new PySparkRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new PySparkRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Declares the recipe as taking any number of inputs and outputs, shown under the label
        // PySpark.
        return RecipeDesc.newDescWithNaryAny("PySpark", null);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode().withSpark();
    }

    /**
     * False because the payload is the user's Python script text: the runner writes it out
     * unchanged as script.py.
     */
    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // The payload argument is ignored; the Spark overrides are read from the recipe's params
        // alone.
        PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeParams.class);
        return params.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        // Only the params object returned here is changed. The payload is returned as given, since
        // no Spark setting is stored in it.
        PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeParams.class);
        params.sparkConfig = config;
        return payload;
    }

    @Override
    public AbstractSparkRecipeParams.SparkExecutionEngine getSparkEngine(SerializedRecipe sr, String payload) {
        PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeParams.class);
        return params.executionEngine;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        // Works the same way as setSparkConf, but for the execution engine field.
        PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeParams.class);
        params.executionEngine = executionEngine;
        return payload;
    }

    /**
     * The class holds no fields, so this single shared instance can serve every caller.
     */
    public static final PySparkRecipeMeta META = new PySparkRecipeMeta();
}
