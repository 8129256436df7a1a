/*
 * Computes, for each recipe node of a project's flow graph, the engine the recipe runs on, and
 * caches the result in this view together with the set of focused node ids. getFlowState and
 * setFocus both go through computeState. computeState lists the recipes in one read transaction,
 * then opens a new read transaction for each recipe. In it, getEngineStatus derives a status, and
 * when getContainerConfig selects a container configuration, updateEngineStatus relabels that
 * status. The public methods are synchronized on the view, so the cached state and its focus are
 * replaced under one lock.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RecipesEnginesView extends FlowView {
    /* Cached state */
    private RecipesEnginesViewState state;

    public RecipesEnginesView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized FlowState getFlowState(JsonObject options) throws Exception {
        // The focus is captured before computeState runs because computeState overwrites the state
        // field; without restoring it, the focus would fall back to the new state's empty set.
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
    public synchronized RecipesEnginesViewState computeState() throws Exception {
        // The field is assigned before any work, so if anything below throws, the view keeps this
        // partly filled state with an empty focus.
        state = new RecipesEnginesViewState();
        /* First, fetch all the recipes */
        List<SerializedRecipe> recipes;
        // A failure to list the recipes is logged and rethrown, so the whole computation fails;
        // failures for a single recipe, by contrast, are swallowed in the loop.
        try (Transaction listTr = transactionService.beginRead()) {
            recipes = recipesDAO.listUnsafe(projectKey);
        } catch (Exception e) {
            logger.error("Failed to list recipes for project " + projectKey, e);
            throw e;
        }

        for (SerializedRecipe sr : recipes) {
            /* Abort if the user has moved on */
            FutureProgressState.checkInterrupt();

            RecipeEngineStatus engineStatus = null;
            String nodeId = GraphIds.forRecipe(sr.name);

            // Each recipe gets its own read transaction, so its payload and container lookups run
            // inside one, and an exception only drops this recipe's entry while the loop
            // continues.
            try (Transaction recipeTr = transactionService.beginRead()) {
                engineStatus = getEngineStatus(sr);
                if (engineStatus == null) continue;
                // The container type reaches updateEngineStatus as the enum constant's name in
                // lower case, so a constant ABC is passed as "abc".
                ContainerExecRuntimeConfig containerConfig = getContainerConfig(sr);
                if (containerConfig != null) {
                    engineStatus = updateEngineStatus(engineStatus, containerConfig.type.name().toLowerCase());
                }
                state.valueByNode.put(nodeId, engineStatus);
            } catch (Exception e) {
                logger.info("Failed to get recipe settings for recipe " + sr.name + " (nodeId: " + nodeId + ")", e);
            }
        }
        return state;
    }

    /**
     * Returns null when the recipe declares no container selection or when the selector throws; in
     * either case the caller keeps the engine status unchanged. Errors from reading the payload or
     * from the meta lookup are not caught here and propagate to the caller's per-recipe catch.
     */
    private ContainerExecRuntimeConfig getContainerConfig(SerializedRecipe sr) throws Exception {
        String payload = recipesDAO.getPayloadOrNull(projectKey, sr.name);
        RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.getType());
        ContainerExecSelection containerSelection = recipeMeta.getContainerExecSelection(sr, payload);
        if (containerSelection == null) return null;
        RecipeMeta.RecipeCategoryFlags recipeFlags = recipeMeta.getCategoryFlags();
        // Visual recipes go through the visual-workload selector and all other recipes through the
        // generic one; both paths log a warning and return null on failure.
        if (recipeFlags != null && recipeFlags.isVisualRecipe) {
            try {
                return new ContainerExecConfigSelector().select_autoTXN_visualRecipesWorkloads(authCtx, projectKey, containerSelection);
            } catch (Exception e) {
                logger.warn("Unable to get container config for recipe", e);
                return null;
            }
        } else {
            try {
                return new ContainerExecConfigSelector().select_autoTXN(authCtx, projectKey, containerSelection);
            } catch (Exception e) {
                logger.warn("Unable to get container config for recipe", e);
                return null;
            }
        }
    }

    /**
     * Only the DSS type (when not downgraded to local) and the USER_CODE type fall through to the
     * in-place relabel below. PLUGIN_CODE is replaced by a new object, and any other type is
     * returned untouched.
     */
    private RecipeEngineStatus updateEngineStatus(RecipeEngineStatus engineStatus, String containerType) {
        switch (engineStatus.type) {
            case "DSS":
                if (engineStatus.isCDEDowngradedToLocal != null && engineStatus.isCDEDowngradedToLocal) {
                    /* Engine was downgraded to local: the status is already correct */
                    return engineStatus;
                }
                break;
            case "USER_CODE":
                break;
            case "PLUGIN_CODE":
                // A fresh status is built from fixed Docker/Kubernetes labels plus the container
                // type capitalized, so "abc" becomes "Abc"; the incoming status is discarded.
                return new RecipeEngineStatus("DOCKER/KUBERNETES", "Docker/Kubernetes",
                                              StringUtils.capitalize(containerType), StringUtils.capitalize(containerType), "Docker/Kubernetes");
            default:
                return engineStatus;
        }
        // This mutates the object passed in, which is the copy made by getEngineStatus. For
        // example, type DSS with variantLabel "X" and container "abc" becomes type "DSS in
        // container" with variantLabel "X (abc)".
        engineStatus.variantLabel = engineStatus.variantLabel + String.format(" (%s)", containerType);
        engineStatus.type = engineStatus.type + " in container";
        return engineStatus;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (this.state == null) {
            this.state = computeState();
        }
        if (focused == null) {
            this.state.focused = new HashSet<String>();
        } else {
            this.state.focused = focused;
        }
    }

    /* Computes the engine type/title for a single recipe */
    private RecipeEngineStatus getEngineStatus(SerializedRecipe sr) throws Exception {
        // This OTHER status is returned whenever no status computer, no status or no selected
        // engine is available.
        RecipeEngineStatus lightStatus = new RecipeEngineStatus();
        lightStatus.type = "OTHER";
        lightStatus.typeLabel = "Other";
        lightStatus.label = "Other";

        try {
            RecipeMeta meta = RecipeRegistry.getMeta(sr);
            String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);

            RecipeStatusComputer cs = meta.buildStatusComputer(sr, payload);
            if (cs ==  null) return lightStatus;
            // The fast status uses the caller's auth context and is computed without looking at
            // partitions.
            RecipeStatus status = cs.fastStatusIgnorePartitions(authCtx);
            if (status == null) return lightStatus;
            RecipeEngineStatus engineStatus = status.selectedEngine;
            if (engineStatus == null) return lightStatus;

            // The fields are copied into a new object instead of returning selectedEngine itself,
            // so the later in-place edits in updateEngineStatus never touch the status computer's
            // own object.
            lightStatus.type = engineStatus.type;
            lightStatus.typeLabel = engineStatus.typeLabel;
            lightStatus.variant = engineStatus.variant;
            lightStatus.variantLabel = engineStatus.variantLabel;
            lightStatus.label = engineStatus.label;
            lightStatus.statusWarnLevel = engineStatus.statusWarnLevel;
            lightStatus.statusMessage = engineStatus.statusMessage;
            lightStatus.isCDEDowngradedToLocal = engineStatus.isCDEDowngradedToLocal;
        } catch (Exception e) {
            logger.error("Failed to compute recipe status: ", e);
            lightStatus.type = "ERROR";
            lightStatus.typeLabel = "Error";
            lightStatus.label = "Error";
        }
        return lightStatus;
    }

    /**
     * valueByNode is keyed by the GraphIds.forRecipe node id, and recipes that failed in the loop
     * have no key.
     */
    public class RecipesEnginesViewState implements FlowState {
        Map<String, RecipeEngineStatus> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.engines");
}
