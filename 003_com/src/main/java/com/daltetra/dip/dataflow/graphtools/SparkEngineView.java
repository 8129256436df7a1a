/*
 * Builds a flow view that records, for recipes of a project, the Spark execution engine mode found
 * in their settings. computeState opens a read transaction, lists the project's recipes and passes
 * each one, with the graph node id derived from its name, to the private add. That add works out a
 * mode string and hands it with the node id to the two-argument add. Spark code recipes give the
 * mode straight from their typed params, custom code recipes only when their params class is a
 * Spark one, and every other recipe only when a fast status computation selects the SPARK engine.
 * Both public methods are synchronized, so state building and focus changes never interleave on
 * the shared state.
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
    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.spark");

    public SparkEngineView(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized SimpleFlowViewState computeState() throws Exception {
        // Each call starts from a new state object, so nothing from an earlier computation is
        // reused and recipes deleted since then no longer appear.
        state = new SimpleFlowViewState();
        // The try-with-resources closes the read transaction even if listing fails; per-recipe
        // failures never reach here because add catches its own exceptions.
        try (Transaction tr = transactionService.beginRead()) {
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                String nodeId = GraphIds.forRecipe(sr.name);
                add(nodeId, sr);
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        // Computing state on demand lets focus be set before any explicit computeState, and
        // synchronization makes the null check and the computation one step.
        if (this.state == null) {
            computeState();
        }
        // A null argument is stored as an empty set, so focused is never set to null here; a
        // non-null collection is kept by reference, not copied.
        if (focused == null) {
            this.state.focused = new HashSet<>();
        } else {
            this.state.focused = focused;
        }
    }

    /**
     * Checks run in a fixed order and the first matching recipe kind returns; any exception is
     * logged and the recipe simply gets no mode.
     */
    private void add(String nodeId, SerializedRecipe sr) {
        try {
            // For the Spark code recipe types the mode is executionEngine.toString() on the typed
            // params; a null executionEngine throws, which the catch below turns into a skipped
            // recipe.
            if (SparkSQLQueryRecipeMeta.META.getType().equals(sr.getType())) {
                final SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams.class);
                final String mode = params.executionEngine.toString();
                add(nodeId, mode);
                return;
            }

            if (PySparkRecipeMeta.META.getType().equals(sr.getType())) {
                final PySparkRecipeMeta.PySparkRecipeParams params = sr.getParamsAs(PySparkRecipeMeta.PySparkRecipeParams.class);
                final String mode = params.executionEngine.toString();
                add(nodeId, mode);
                return;
            }

            if (SparkRRecipeMeta.META.getType().equals(sr.getType())) {
                final SparkRRecipeMeta.SparkRRecipeParams params = sr.getParamsAs(SparkRRecipeMeta.SparkRRecipeParams.class);
                final String mode = params.executionEngine.toString();
                add(nodeId, mode);
                return;
            }

            if (SparkScalaRecipeMeta.META.getType().equals(sr.getType())) {
                final SparkScalaRecipeMeta.SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeMeta.SparkScalaRecipeParams.class);
                final String mode = params.executionEngine.toString();
                add(nodeId, mode);
                return;
            }

            
            // Only custom code recipes whose params class is SparkCustomCodeRecipeParams or a
            // subclass are read; all other custom code recipes stop here and never reach the
            // status check.
            if (RecipeRegistry.getMeta(sr) instanceof CustomCodeRecipeMeta) {
                final CustomCodeRecipeMeta meta = (CustomCodeRecipeMeta) RecipeRegistry.getMeta(sr);
                if (!SparkCustomCodeRecipeParams.class.isAssignableFrom(meta.paramsClass()))
                    return;
                
                final SparkCustomCodeRecipeParams params = sr.getParamsAs(SparkCustomCodeRecipeParams.class);
                if (params.executionEngine == null)
                    return;
                final String mode = params.executionEngine.toString();
                add(nodeId, mode);
                return;
            }

            // Remaining recipes need a payload, a status computer and a status in turn; a null at
            // any of these steps leaves the recipe without a mode.
            final RecipeMeta meta = RecipeRegistry.getMeta(sr);
            final String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
            if (payload == null)
                return;

            final RecipeStatusComputer cs = meta.buildStatusComputer(sr, payload);
            if (cs == null)
                return;

            final RecipeStatus status = cs.fastStatusIgnorePartitions(authCtx);
            if (status == null)
                return;

            final RecipeEngineStatus engineStatus = status.selectedEngine;
            // Recipes whose selected engine is missing or not SPARK fall through to the end and
            // get no mode.
            if (engineStatus != null && "SPARK".equals(engineStatus.type)) {
                final String mode;
                // Sync and shaker recipes keep engine settings in their recipe params, while other
                // visual recipes keep them in the payload JSON; each chain is null-checked at
                // every level before toString.
                if (meta instanceof SyncRecipeMeta) {
                    SyncRecipeParams syncParams = sr.getParamsAs(SyncRecipeParams.class);
                    if (syncParams == null || syncParams.engineParams == null || syncParams.engineParams.sparkSQL == null || syncParams.engineParams.sparkSQL.executionEngine == null)
                        return;
                    mode = syncParams.engineParams.sparkSQL.executionEngine.toString();
                } else if (meta instanceof ShakerRecipeMeta) {
                    ShakerRecipeParams shakerParams = sr.getParamsAs(ShakerRecipeParams.class);
                    if (shakerParams == null || shakerParams.engineParams == null || shakerParams.engineParams.spark == null || shakerParams.engineParams.spark.executionEngine == null)
                        return;
                    mode = shakerParams.engineParams.spark.executionEngine.toString();
                } else {
                    final VisualSQLRecipePayloadParams payloadParams = JSON.parse(payload, VisualSQLRecipePayloadParams.class);
                    if (payloadParams == null || payloadParams.engineParams == null || payloadParams.engineParams.sparkSQL == null || payloadParams.engineParams.sparkSQL.executionEngine == null)
                        return;
                    mode = payloadParams.engineParams.sparkSQL.executionEngine.toString();
                }
                add(nodeId, mode);
                return;
            }
            
        } catch (Exception e) {
            // Failures are only logged at info level, so computeState keeps going with the
            // remaining recipes.
            logger.info("Failed to get recipe settings", e);
        }
    }
}
