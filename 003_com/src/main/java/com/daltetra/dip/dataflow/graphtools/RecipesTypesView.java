/*
 * Maps each recipe node id of a project's flow graph to an object holding only that recipe's type
 * string, and caches the result with a set of focused node ids. getFlowState rebuilds everything
 * on each call while keeping the previous focus. setFocus computes the state lazily before storing
 * the focus, and all entry points are synchronized on the view.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RecipesTypesView extends FlowView {
    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.recipe-types");

    /* Cached state */
    private RecipesTypesViewState state;

    public RecipesTypesView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized FlowState getFlowState(JsonObject options) throws Exception {
        // The focus must be saved first, because computeState replaces the state field with a
        // fresh object whose focus is empty.
        if (state != null) {
            /* Recompute everything, keeping the current focus */
            Collection<String> currentFocus = state.focused;
            state = computeState();
            state.focused = currentFocus;
        } else {
            state = computeState();
        }
        return state;
    }

    @Override
    public synchronized RecipesTypesViewState computeState() throws Exception {
        state = new RecipesTypesViewState();
        // A single read transaction covers the whole listing, and a failure to list the recipes
        // propagates to the caller.
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                // The interrupt check runs once per recipe, so a cancelled computation stops
                // between recipes.
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forRecipe(recipe.name);
                try {
                    RecipeTypeViewState recipeType = new RecipeTypeViewState();
                    recipeType.type = recipe.type;
                    state.valueByNode.put(nodeId, recipeType);
                } catch (Exception e) {
                    logger.info("Failed to get recipe type for recipe " + recipe.name + " (nodeId: " + nodeId + ")", e);
                }
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (this.state == null) {
            this.state = computeState();
        }
        // A null focus becomes an empty set; any other collection is kept by reference.
        this.state.focused = focused == null ? new HashSet<>() : focused;
    }

    /* Objects exported to frontend */
    public class RecipeTypeViewState {
        /**
         * This is copied verbatim from the serialized recipe's type field.
         */
        public String type;
    }

    public class RecipesTypesViewState implements FlowState {
        /**
         * This map is keyed by the GraphIds.forRecipe node id.
         */
        Map<String, RecipeTypeViewState> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }



}
