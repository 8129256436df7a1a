/*
 * Defines a recipe type backed by an application manifest. The type string is "App_" followed by
 * the app id, and it runs through AppRecipeParams and AppRecipeRunner. Its input and output roles
 * come from the manifest's use-as-recipe role mappings. Each mapping with a non-blank object id
 * becomes a role that accepts only the kind of flow object the mapping names. The Spark
 * configuration hooks throw on any call. A static helper reports whether a project is an app
 * template whose derived recipe type is present in the recipe registry.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.AppManifest.AppUseAsRecipeSettings.RoleMapping;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.spark.SparkOverrideConfig;

import org.apache.commons.lang.StringUtils;

public class AppRecipeMeta extends RecipeMeta {
    public static final String APP_RECIPE_BASE_ID = "App_";

    private String appId;
    private AppManifest appManifest;

    public AppRecipeMeta(String appId, AppManifest appManifest) {
        this.appId = appId;
        this.appManifest = appManifest;
    }

    @Override
    public String getType() {
        // For an app id of abc, the type is App_abc. isAppAsRecipeTemplate rebuilds this same
        // prefix from a project key when it queries the registry.
        return APP_RECIPE_BASE_ID + appId;
    }

    public String getAppId() {
        return appId;
    }

    public AppManifest getManifest() {
        return appManifest;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return AppRecipeParams.class;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new AppRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Every one of the five arguments is the same "DSS" string.
        return defaultStatusComputer("DSS", "DSS", "DSS", "DSS", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc rd = new RecipeDesc();
        // Mappings with a blank object id produce no role at all. The remaining mappings keep the
        // order of the manifest's input list, and then of its output list.
        for (RoleMapping rm : appManifest.useAsRecipeSettings.inputRoles) {
            if (StringUtils.isBlank(rm.objectId))
                continue;
            IORoleDef def = roleFromMapping(rm);
            rd.inputRoles.add(def);
        }
        for (RoleMapping rm : appManifest.useAsRecipeSettings.outputRoles) {
            if (StringUtils.isBlank(rm.objectId))
                continue;
            IORoleDef def = roleFromMapping(rm);
            rd.outputRoles.add(def);
        }
        return rd;
    }

    private IORoleDef roleFromMapping(RoleMapping rm) {
        // Every accepts flag is first cleared, so exactly the flags chosen below stay true. A
        // mapping type outside the four handled cases leaves a role that accepts nothing.
        IORoleDef def = new IORoleDef(rm.objectId, rm.roleLabel);
        def.acceptsDataset = false;
        def.acceptsManagedFolder = false;
        def.acceptsMLModel = false;
        def.acceptsModelEvaluationStore = false;
        def.acceptsPromptableModel = false;
        if (rm.type == com.daltetra.dip.dataflow.graph.FlowComputable.FCType.DATASET) {
            def.acceptsDataset = true;
        } else if (rm.type == FlowComputable.FCType.MANAGED_FOLDER) {
            def.acceptsManagedFolder = true;
        } else if (rm.type == FlowComputable.FCType.MODEL_EVALUATION_STORE) {
            def.acceptsModelEvaluationStore = true;
        } else if (rm.type == FlowComputable.FCType.SAVED_MODEL) {
            // A saved model mapping is the only case that turns on two flags: both ML model and
            // promptable model.
            def.acceptsMLModel = true;
            def.acceptsPromptableModel = true;
        }
        return def;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags();
    }

    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // This and the next two Spark hooks throw an Error instead of returning, so callers must
        // not use them for app recipes.
        throw new Error("unreachable");
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        throw new Error("unreachable");
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        throw new Error("unreachable");
    }

    public static boolean isAppAsRecipeTemplate(String projectKey, SerializedProject.ProjectAppType projectAppType) {
        // Both conditions must hold. The project must be typed APP_TEMPLATE, and the registry must
        // hold a meta under "App_" plus the application id built from the project key.
        return projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE && RecipeRegistry.hasMeta(buildRecipeType(projectKey));
    }

    private static String buildRecipeType(String projectKey) {
        return AppRecipeMeta.APP_RECIPE_BASE_ID + AppsService.buildApplicationId(projectKey);
    }

}
