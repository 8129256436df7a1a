/*
 * Describes the Julia code recipe type to the recipe framework: the params class, the type key
 * "julia", and factories for its creator, runner and status computer. Its params carry a code
 * environment selection and a container selection. They report a Julia environment usage only when
 * an explicit environment is chosen. The payload is plain Julia source rather than JSON. Every
 * Spark, Hive, Impala and engine getter or setter throws a coded runtime exception instead of
 * returning a value. A shared instance is held in META.
 */
package com.daltetra.dip.recipes.code.julia;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.google.common.collect.Lists;

import java.util.List;

public class JuliaRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {
    /**
     * Per-recipe settings; the framework reaches the environment and container choices through the
     * two interfaces this class implements.
     */
    public static class JuliaRecipeParams extends CodeRecipeParams implements ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
        public CodeEnvSelection envSelection = new CodeEnvSelection();
        /**
         * Starts in container mode NONE until a selection is set.
         */
        public ContainerExecSelection containerSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);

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
            if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.JULIA, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE,
                        object.getProjectKey(), object.getId()));
            }
            return usages;
        }
        @Override
        public ContainerExecSelection getContainerSelection() {
            return containerSelection;
        }
        @Override
        public void setContainerSelection(ContainerExecSelection containerSelection) {
            this.containerSelection = containerSelection;
        }
    }
    
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // The Julia status computer reads the recipe params as this same class when it checks the
        // container configuration.
        return JuliaRecipeParams.class;
    }
           
    @Override
    public String getType() {
        // Same key that getRecipeDesc passes as its first argument.
        return "julia";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new JuliaRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        // The runner receives the payload later through setPayload, not through this factory.
        return new JuliaRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new JuliaRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        return RecipeDesc.newDescWithNaryAny("julia", null);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        // Marks the type as user code, matching the "User code" engine that the status computer
        // reports.
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        // False because the payload is the raw Julia source that the runner passes straight to
        // script execution.
        return false;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.JULIA;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Spark configuration is unsupported here; callers get ERR_RECIPE_CANNOT_SPARK naming
        // sr.type instead of a config.
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_SPARK, "Cannot get spark configuration for recipe type " + sr.type);
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_SPARK, "Cannot set spark configuration for recipe type " + sr.type);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        // This and the engine methods below all throw: the Hive, Impala and Spark variants use
        // ERR_RECIPE_CANNOT_USE_ENGINE, while setEngine uses ERR_RECIPE_CANNOT_CHANGE_ENGINE.
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Hive is not a valid engine for recipe type " + sr.type);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_CHANGE_ENGINE, "Cannot change engine for recipe type " + sr.type);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Impala is not a valid engine for recipe type " + sr.type);
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Hive is not a valid engine for recipe type " + sr.type);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
    }

    /**
     * The class declares no instance fields, so one shared instance can serve every caller.
     */
    public static final JuliaRecipeMeta META = new JuliaRecipeMeta(); 
}
