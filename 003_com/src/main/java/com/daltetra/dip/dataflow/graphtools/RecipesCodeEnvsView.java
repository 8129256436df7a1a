/*
 * Records, for each recipe of one project, its code environment setting and the environment that
 * setting resolves to, keyed by the recipe's graph node id. computeState lists the recipes inside
 * a read transaction and shares one CodeEnvSelector across all of them. A recipe is left out of
 * the map when its type has no selectable environment or when reading its settings throws.
 * getFlowState ignores its options and rebuilds the state while keeping the current focus.
 * setFocus builds the state first when needed.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RecipesCodeEnvsView extends AbstractFlowTool.FlowView {
    private RecipesCodeEnvsViewState state;

    public RecipesCodeEnvsView(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        // Rebuilding replaces `state`, so the focus set is carried over by hand.
        if (state != null) {
            Collection<String> currentFocus = state.focused;
            computeState();
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    public synchronized RecipesCodeEnvsViewState computeState() throws Exception {
        this.state = new RecipesCodeEnvsViewState();
        try (Transaction tr = transactionService.beginRead()) {
            // Created once per rebuild and reused for every recipe.
            CodeEnvSelector envSelector = new CodeEnvSelector();
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                String nodeId = GraphIds.forRecipe(sr.name);
                // One recipe that fails is logged and skipped, so the rest of the project is still
                // shown.
                try {
                    RecipeCodeEnvsViewState codeEnv = getCodeEnvState(sr, envSelector);
                    if (codeEnv != null) {
                        state.valueByNode.put(nodeId, codeEnv);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get recipe settings", e);
                }
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null) {
            computeState();
        }
        if (focused == null) {
            state.focused = new HashSet<>();
        } else {
            state.focused = focused;
        }
    }

    /**
     * Returns null for recipe types whose meta is not MetaWithSelectableCodeEnv, which keeps them
     * out of the map. Otherwise it copies the language, mode and name from the recipe's params and
     * resolves the effective environment.
     */
    private RecipeCodeEnvsViewState getCodeEnvState(SerializedRecipe sr, CodeEnvSelector envSelector) throws Exception{
        RecipeMeta meta = RecipeRegistry.getMeta(sr);
        if (!(meta instanceof MetaWithSelectableCodeEnv)) {
            return null;
        }
        MetaWithSelectableCodeEnv metaWithSelectableCodeEnv = (MetaWithSelectableCodeEnv) meta;
        // Assumes the params class of such a meta implements ParamsWithSelectableCodeEnv. Any
        // exception from here reaches the caller's catch.
        ParamsWithSelectableCodeEnv paramsWithSelectableCodeEnv = (ParamsWithSelectableCodeEnv) sr.getParamsAs(meta.paramsClass());
        CodeEnvSelection envSelection = paramsWithSelectableCodeEnv.getCodeEnvSelection();
        RecipeCodeEnvsViewState state = new RecipeCodeEnvsViewState();
        state.envLang = metaWithSelectableCodeEnv.getEnvLang();
        state.envMode = envSelection.envMode;
        state.envName = envSelection.envName;
        // An IllegalArgumentException from the selector is taken to mean that project settings
        // forbid this selection. In that case selectedEnvName stays null and the flag is true.
        try {
            state.selectedEnvName = envSelector.selectForRecipe(projectKey, metaWithSelectableCodeEnv.getEnvLang(), envSelection);
            state.preventedByProjectSettings = false;
        } catch(IllegalArgumentException e) {
            state.preventedByProjectSettings = true;
        }
        return state;
    }

    /**
     * Per-recipe value: the stated envMode and envName alongside the selectedEnvName they resolved
     * to.
     */
    public class RecipeCodeEnvsViewState {
        public CodeEnvModel.EnvLang envLang;
        public CodeEnvSelection.EnvMode envMode;
        public String envName;
        public boolean preventedByProjectSettings;
        public String selectedEnvName;
    }

    public class RecipesCodeEnvsViewState implements AbstractFlowTool.FlowState {
        /**
         * Only recipes with a selectable code environment whose settings were read without error
         * get an entry.
         */
        Map<String, RecipeCodeEnvsViewState> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.codeenvs");
}
