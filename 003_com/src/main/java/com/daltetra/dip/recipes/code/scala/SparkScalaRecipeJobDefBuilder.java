/*
 * Assembles a SparkScalaRecipeJobDef from a job activity whose subgraph is a recipe subgraph. The
 * constructor autowires the DAO and service fields and pulls out the recipe. build() then fills in
 * the project key, the flow spec, the JSON-encoded partitioning variables and the input and output
 * dataset references, and finally picks where the code comes from. When a loaded plugin
 * description was given, the code and the expanded settings come from the custom code recipe
 * service; otherwise the code is the recipe's stored payload.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.recipes.customcode.SparkCustomCodeRecipeParams;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkScalaRecipeJobDefBuilder {
    private final JobActivity activity;
    private final FlowRecipe recipe;
    private final LoadedCustomCodeRecipeDesc desc;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private CustomCodeRecipesService customCodeRecipeService;

    @Autowired
    private JobAuthCtxService authCtxService;
    
    public SparkScalaRecipeJobDefBuilder(JobActivity activity) {
        this(activity, null);
    }

    public SparkScalaRecipeJobDefBuilder(JobActivity activity, @Nullable LoadedCustomCodeRecipeDesc pluginDesc) {
        // Autowiring runs first so the injected fields are set before build() uses them, because
        // this object is created with new rather than by Spring.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        // The cast assumes the activity's subgraph is a RecipeRunnableSubgraph; any other kind of
        // subgraph throws ClassCastException here.
        recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        desc = pluginDesc;
    }

    public SparkScalaRecipeJobDef build() throws Exception {
        SparkScalaRecipeJobDef jobDef = new SparkScalaRecipeJobDef();
        String projectKey = recipe.getProjectKey();
        jobDef.projectKey = projectKey;

        jobDef.flowSpec = EnvironmentStash.buildNoAppendFlowSpec(activity, projectKey, datasetsDAO);

        Map<String, String> flowVariables = new HashMap<>();
        FlowVariables.addPartitioningVariables(authCtxService.getAuthCtx(), flowVariables, activity.getSubgraph(), datasetsDAO);
        // All flow variables travel as a single JSON string that maps variable names to values.
        jobDef.flowVariables = JSON.json(flowVariables);

        // Inputs are resolved with the global metastore switched off and with default read
        // parameters.
        boolean useGlobalMetastore = false;

        for (FlowDataset in : activity.getSubgraph().getSourceDatasets()) {
            FlowDatasetRef fdr = SparkRecipeUtils.getInputFlowDatasetRef(in, new InputDatasetsReadParams(), useGlobalMetastore, recipe, activity, datasetsDAO);
            jobDef.inputs.add(fdr);
        }
        for (FlowDataset out : activity.getSubgraph().getTargetsDatasets()) {
            FlowDatasetRef fdr = SparkRecipeUtils.getOutputFlowDatasetRef(out, projectKey, activity, datasetsDAO);
            jobDef.outputs.add(fdr);
        }

        // A non-null plugin description marks this as a custom recipe, so the plugin's code is run
        // instead of the recipe's own payload.
        if (desc != null) {
            jobDef.isCustomRecipe = true;
            jobDef.code = customCodeRecipeService.getCode(desc.recipeType);
            SparkCustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, SparkCustomCodeRecipeParams.class);
            // The recipe's customConfig is expanded against the plugin's settings for this user
            // and project. The resulting recipe config and plugin config are then serialized to
            // JSON separately.
            PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customCodeRecipeService.getExpandedPluginSettings(desc.recipeType, authCtxService.getAuthCtx(), recipe.getProjectKey(), params.customConfig);
            jobDef.customRecipeConfig = JSON.json(expandedPluginSettings.config);
            jobDef.customRecipePluginConfig = JSON.json(expandedPluginSettings.pluginConfig);
            final String resourceFolder = customCodeRecipeService.getResourceFolder(desc.recipeType);
            // A null or empty resource folder leaves pluginResourceFolder null rather than set to
            // an empty string.
            if (resourceFolder != null && resourceFolder.length() > 0) {
                jobDef.pluginResourceFolder = resourceFolder;
            }

        } else {
            jobDef.isCustomRecipe = false;
            // For a plain recipe the code is the stored payload, which is null when nothing is
            // stored.
            jobDef.code = recipesDAO.getPayloadOrNull(projectKey, recipe.getName());
        }
        return jobDef;
    }
}
