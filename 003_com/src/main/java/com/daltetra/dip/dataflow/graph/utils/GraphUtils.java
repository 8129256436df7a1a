/*
 * Helpers that fetch the sole input or output of a recipe, throwing an error that names the recipe
 * and the actual count otherwise, and read the project key of a runnable subgraph.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;

public class GraphUtils {

    /**
     * For recipes that have one single source
     */
    public static FlowDataset getSingleSource(FlowRecipe recipe)
    {
        // Zero or several predecessors both fail, with the count in the message.
        if(recipe.getPredecessors().size() != 1) {
            throw ErrorContext.iaef("Recipe %s has %d source datasets, expected 1",
                                    recipe.getName(), recipe.getPredecessors().size());
        }
        // A single predecessor that is not a FlowDataset throws ClassCastException.
        return (FlowDataset)recipe.getPredecessors().get(0);
    }
    
    public static FlowComputable getSingleTargetAnyComputable(FlowRecipe recipe) {
        if (recipe.getSuccessors().size() != 1) {
            throw ErrorContext.iaef("Recipe %s has %d outputs, expected 1",
                    recipe.getName(), recipe.getSuccessors().size());
        }
        // Accepts any computable output, while getSingleTarget requires the output to be a
        // dataset.
        return (FlowComputable)recipe.getSuccessors().get(0);
    }

    public static FlowDataset getSingleTarget(FlowRecipe recipe) {
        if (recipe.getSuccessors().size() != 1) {
            throw ErrorContext.iaef("Recipe %s has %d target datasets, expected 1",
                    recipe.getName(), recipe.getSuccessors().size());
        }
        return (FlowDataset)recipe.getSuccessors().get(0);
    }
    
    public static String getProjectKey(RunnableSubgraph subgraph) {
    	// Only recipe subgraphs are supported, and the key comes from their recipe; any other
    	// subgraph throws NotImplementedException.
    	if (subgraph instanceof RecipeRunnableSubgraph) {
    		return ((RecipeRunnableSubgraph)subgraph).getRecipe().getProjectKey();
    	} else {
    		throw new NotImplementedException();
    	}
    }

}
