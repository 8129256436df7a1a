/*
 * Records the Spark override configuration for each recipe of a project that runs on Spark, keyed
 * by recipe node id. computeState reads every recipe's payload inside one read transaction and
 * keeps a recipe only when hasActiveSparkEngine accepts it. For a kept recipe, it asks the
 * recipe's meta for the configuration. getFlowState recomputes on every call, and setFocus builds
 * the state lazily before storing the focus.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SparkConfigView extends FlowView {
    static DKULogger logger = DKULogger.getLogger("dku.flow.tools.spark");

    /* Cached state */
    private SparkConfigViewState state;

    public SparkConfigView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }


    @Override
    public synchronized FlowState getFlowState(JsonObject options) throws Exception {
        // Each call returns a freshly built state, so no earlier focus is carried over.
        return computeState();
    }

    @Override
    public synchronized SparkConfigViewState computeState() throws Exception {
        state = new SparkConfigViewState();
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                String nodeId = GraphIds.forRecipe(sr.name);
                try {                    
                    // The payload is read once and reused both for the engine check and for
                    // extracting the Spark configuration.
                    String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                    if(!hasActiveSparkEngine(sr, payload)) continue;
                    RecipeMeta meta = RecipeRegistry.getMeta(sr);
                    SparkOverrideConfig sparkConf = meta.getSparkConf(sr,  payload);
                    add(nodeId, sparkConf);
                } catch (Exception e) {
                    logger.info("Failed to get recipe settings", e);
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
        if(focused == null) {
            this.state.focused = new HashSet<String>();
        } else {
            this.state.focused = focused;
        }

    }

    protected void add(String nodeId, SparkOverrideConfig sparkConf){
        // An existing entry for the same node is overwritten.
        state.valueByNode.put(nodeId, sparkConf);
    }


    /**
     * Recipes in the Spark category are accepted without computing any status. Other recipes need
     * a status computer, a computed fast status, and a selected engine whose type equals "SPARK";
     * a missing computer or status returns false.
     */
    private boolean hasActiveSparkEngine(SerializedRecipe sr, String payload) throws Exception {
        RecipeMeta meta = RecipeRegistry.getMeta(sr);
        if (meta.getCategoryFlags().isSpark) return true;
        RecipeStatusComputer cs = meta.buildStatusComputer(sr, payload);
        if(cs == null) {
            return false;
        }
        RecipeStatus status = cs.fastStatusIgnorePartitions(authCtx);
        if(status == null) {
            return false;
        }
        // The comparison is exact and case-sensitive, so only the literal "SPARK" engine type
        // qualifies.
        if(!status.selectedEngine.type.equals("SPARK")) {
            return false;
        }
        return true;
    }


    /* Objects exported to frontend */
    public static class SparkConfigViewState implements FlowState {
        /**
         * This map is keyed by GraphIds.forRecipe node id, and only recipes judged to use Spark
         * appear in it.
         */
        Map<String, SparkOverrideConfig> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }


}
