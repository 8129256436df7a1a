/*
 * Creates the pipeline helper for one recipe, with a pipeline type fixed at construction. It loads
 * the recipe payload, asks the recipe type's registry entry to build the helper and wraps any
 * failure in RecipePipelineHelperException.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class RecipePipelineHelperFactory {
    private final RecipePipelineHelper.PipelineType pipelineType;

    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    public RecipePipelineHelperFactory(RecipePipelineHelper.PipelineType pipelineType) {
        // Populates the @Autowired fields through the application context, because this object is
        // created with new.
        SpringUtils.getInstance().autowire(this);
        this.pipelineType = pipelineType;
    }

    RecipePipelineHelper build(JobActivity jobActivity, AuthCtx authCtx) throws RecipePipelineHelperException {
        // Only recipe activities carry a recipe; any other subgraph type is rejected, with its
        // class in the message.
        if (!(jobActivity.getSubgraph() instanceof RecipeRunnableSubgraph)) {
            throw new RecipePipelineHelperException(String.format("unexpected subgraph type: %s", jobActivity.getSubgraph().getClass()));
        }
        return build(((RecipeRunnableSubgraph)jobActivity.getSubgraph()).getRecipe().getModel(), jobActivity, authCtx);
    }

    public RecipePipelineHelper build(SerializedRecipe recipe, AuthCtx authCtx) throws RecipePipelineHelperException {
        // Builds without a job activity, so the helper's initialize hook receives null.
        return build(recipe, null, authCtx);
    }

    private RecipePipelineHelper build(SerializedRecipe recipe, JobActivity jobActivity, AuthCtx authCtx) throws RecipePipelineHelperException {
        try {
            // The payload may be null for a recipe without one; it is passed on as is.
            String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            return RecipeRegistry.getMeta(recipe).buildPipelineHelper(recipe, payload, pipelineType, authCtx, jobActivity, cdeCompatibilityCheckerService);
        } catch (Exception e) {
            throw new RecipePipelineHelperException(recipe, e);
        }
    }
}
