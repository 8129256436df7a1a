/*
 * Gives code-based recipe status computers one shared step: it looks up the substitution variables
 * available to a recipe's runnable subgraph and stores them, with their messages, on a
 * CodeBasedRecipeStatus.
 */
package com.daltetra.dip.recipes.code;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.RecipeSubstitutionVariablesResult;

public abstract class AbstractCodeBasedRecipeStatusComputer extends RecipeStatusComputer {
    protected AbstractCodeBasedRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Asks RecipeVariablesHelper for the variables of the recipe's project and the given subgraph,
     * passing null as the last argument. The status then replaces its variable map and merges the
     * helper's messages. Nothing here validates the variables.
     */
    protected void addVariablesSubstitutionWithoutCheck(AuthCtx authCtx, CodeBasedRecipeStatus ret,
            RecipeRunnableSubgraph subgraph) throws Exception {
        RecipeSubstitutionVariablesResult vresult = new RecipeVariablesHelper().getRecipeVariables(authCtx,
                recipe.projectKey, subgraph, null);
        ret.mergeSubstitutionResult(vresult);
    }
}
