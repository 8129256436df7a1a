/*
 * Base for visual recipe runners. The constructor takes the recipe from the activity's subgraph
 * and initializes the activity status. getRecipeStatus builds the recipe type's status computer
 * from the model and payload and asks it for a status that ignores partitions. getEngineToUse
 * picks the selected SQL-based engine from that status and may replace an auto-selected Spark
 * engine with a fallback. payload must be set before either method, since both use it.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/** Base class for recipe runners which run visual recipes. Exposes getEngineToUse(). */
public abstract class VisualRecipeRunner {

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected VariablesService variablesService;
    @Autowired protected JobAuthCtxService authCtxService;

    protected JobActivity activity;
    protected FlowRecipe recipe;
    protected String payload;

    public VisualRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // Casts the subgraph to RecipeRunnableSubgraph, so any other subgraph type fails here with
        // a ClassCastException.
        recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
    }

    protected VisualSQLRecipeStatus getRecipeStatus() throws Exception {
        RecipeMeta meta = RecipeRegistry.getMeta(recipe.getModel().type);
        RecipeStatusComputer computer = meta.buildStatusComputer(recipe.getModel(), payload);

        // The result is cast to VisualSQLRecipeStatus, so this suits only recipe types whose
        // computer returns that status.
        return (VisualSQLRecipeStatus) computer.fastStatusIgnorePartitions(authCtxService.getAuthCtx());
    }

    protected VisualSQLRecipesBaseService.SQLBasedEngineStatus getEngineToUse(VisualSQLRecipeStatus recipeStatus) throws Exception {
        VisualSQLRecipesBaseService.SQLBasedEngineStatus engineToUse = recipeStatus.getSelectedSQLBasedEngine();
        // A missing engine and an engine that is not selectable both end the run with an
        // exception.
        if (engineToUse == null || !engineToUse.isSelectable) {
            throw new Exception("No allowed engine could be selected");
        }

        logger.info("Selected engine type: " + engineToUse.type);

        // If the engine has been auto-selected and would be Spark, we may need to fall back
        AuthCtx authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        // The payload is parsed again on every call to read the engine type the user chose, if
        // any.
        VisualSQLRecipePayloadParams payloadParams = JSON.parse(payload, VisualSQLRecipePayloadParams.class);

        // The fallback is considered only when the payload names no engine, that is the engine was
        // auto-selected, and the selected type is exactly "SPARK"; an explicit choice is kept.
        if (payloadParams.engineType == null && engineToUse.type.equals("SPARK")) {
            engineToUse = (VisualSQLRecipesBaseService.SQLBasedEngineStatus) ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), recipe.getType(), recipeStatus.engines, engineToUse);
        }
        return engineToUse;
    }

    /**
     * Shared by all visual recipe runners.
     */
    static Logger logger = Logger.getLogger("dku.recipe.visual");


}
