/*
 * Builds a flow view that marks each recipe of a project with the Spark execution engine its
 * settings select. computeState lists every recipe inside a read transaction and passes each one
 * to the private add method. That method finds where the engine setting lives for the recipe's
 * kind and records it through the inherited add(nodeId, mode). Recipes that do not resolve to a
 * mode get no entry. Any exception while reading one recipe is logged and skipped, so one
 * unreadable recipe does not stop the view. setFocus computes the state first when none exists
 * yet.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeMeta;
import com.daltetra.dip.recipes.customcode.SparkCustomCodeRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;

public class SparkEngineView extends SimpleFlowView {

    public SparkEngineView(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized SimpleFlowViewState computeState() throws Exception {
        this.state = new SimpleFlowViewState();

        // The read transaction stays open while add reads each recipe's params and payload,
        // because add is called inside this block.
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                // Node ids come from the recipe name through GraphIds.forRecipe, so nodes match
                // the recipe nodes of the flow graph.
                String nodeId = GraphIds.forRecipe(sr.name);
                add(nodeId, sr);
            }
        }
        return state;
    }

    @Override
    public void setFocus(Collection<String> focused) throws Exception {
        // Ensures a state exists to hold the focus.
        if (this.state == null) {
            computeState();
        }
        if (focused == null) {
            // A null focus is stored as an empty set, so later readers never see null. A non-null
            // collection is stored as given.
            this.state.focused = new HashSet<>();
        } else {
            this.state.focused = focused;
        }
    }

    /**
     * Only one branch runs per recipe. SQL, Python, R and Scala Spark code recipes are matched
     * first by type string, then plugin code recipes, and every other recipe goes through its
     * status computer. In the first four branches, a null executionEngine raises
     * NullPointerException; the catch at the end logs it, and the recipe gets no mode.
     */
    private void add(String nodeId, SerializedRecipe sr) {
        try {
            if (SparkSQLQueryRecipeMeta.META.getType().equals(sr.getType())) {
                SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams.class);
                String mode = params.executionEngine.toString();
                add(nodeId, mode);
            } else if (PySparkRecipeMeta.META.getType().equals(sr.getType())) {
                PySparkRecipeMeta.PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeMeta.PySparkRecipeParams.class);
                String mode = params.executionEngine.toString();
                add(nodeId, mode);
            } else if (SparkRRecipeMeta.META.getType().equals(sr.getType())) {
                SparkRRecipeMeta.SparkRRecipeParams params = sr.getParamsAs(SparkRRecipeMeta.SparkRRecipeParams.class);
                String mode = params.executionEngine.toString();
                add(nodeId, mode);
            } else if (SparkScalaRecipeMeta.META.getType().equals(sr.getType())) {
                SparkScalaRecipeMeta.SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeMeta.SparkScalaRecipeParams.class);
                String mode = params.executionEngine.toString();
                add(nodeId, mode);
            } else if (RecipeRegistry.getMeta(sr) instanceof CustomCodeRecipeMeta){
                CustomCodeRecipeMeta meta = (CustomCodeRecipeMeta) RecipeRegistry.getMeta(sr);
                // Plugin recipes whose params class is not a SparkCustomCodeRecipeParams subtype
                // have no Spark engine setting, so they are skipped.
                if(!SparkCustomCodeRecipeParams.class.isAssignableFrom(meta.paramsClass())){
                    return;
                }

                SparkCustomCodeRecipeParams params = sr.getParamsAs(SparkCustomCodeRecipeParams.class);
                // A Spark plugin recipe with no engine chosen is skipped without logging.
                if (params.executionEngine == null) {
                    return;
                }
                String mode = params.executionEngine.toString();
                add(nodeId, mode);
            } else {
                // For other recipes, the engine is known only after computing the recipe's status
                // from its stored payload. Each null along the way ends the method quietly, with
                // no mode recorded.
                RecipeMeta meta = RecipeRegistry.getMeta(sr);

                String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                if (payload == null) {
                    return;
                }

                RecipeStatusComputer cs = meta.buildStatusComputer(sr, payload);
                if (cs == null) {
                    return;
                }

                RecipeStatus status = cs.fastStatusIgnorePartitions(authCtx);
                if (status == null) {
                    return;
                }

                RecipeEngineStatus engineStatus = status.selectedEngine;
                // Only recipes whose selected engine type is exactly "SPARK" get a mode; all
                // others are left out of the view.
                if (engineStatus != null && "SPARK".equals(engineStatus.type)) {
                    String mode;
                    // Where the mode is stored depends on the recipe kind. For sync recipes it is
                    // in params engineParams.sparkSQL, and for shaker recipes in params
                    // engineParams.spark. For the rest it is in the payload, parsed as
                    // VisualSQLRecipePayloadParams, under engineParams.sparkSQL.
                    if (meta instanceof SyncRecipeMeta) {
                        SyncRecipeParams syncParams = sr.getParamsAs(SyncRecipeParams.class);
                        if (syncParams == null || syncParams.engineParams == null || syncParams.engineParams.sparkSQL == null || syncParams.engineParams.sparkSQL.executionEngine == null) {
                            return;
                        }
                        mode = syncParams.engineParams.sparkSQL.executionEngine.toString();
                    } else if (meta instanceof ShakerRecipeMeta) {
                        ShakerRecipeParams shakerParams = sr.getParamsAs(ShakerRecipeParams.class);
                        if (shakerParams == null || shakerParams.engineParams == null || shakerParams.engineParams.spark == null || shakerParams.engineParams.spark.executionEngine == null) {
                            return;
                        }
                        mode = shakerParams.engineParams.spark.executionEngine.toString();
                    } else {
                        VisualSQLRecipePayloadParams payloadParams = JSON.parse(payload, VisualSQLRecipePayloadParams.class);
                        if (payloadParams == null || payloadParams.engineParams == null || payloadParams.engineParams.sparkSQL == null || payloadParams.engineParams.sparkSQL.executionEngine == null) {
                            return;
                        }
                        mode = payloadParams.engineParams.sparkSQL.executionEngine.toString();
                    }
                    add(nodeId, mode);
                }

            }
        } catch (Exception e) {
            // The failure is logged at info level and this recipe gets no mode; computeState then
            // carries on with the next recipe.
            logger.info("Failed to get recipe settings", e);
        }
    }

    /**
     * Shared by all instances of the view under the "dku.flow.tools.spark" logger name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.spark");
}
