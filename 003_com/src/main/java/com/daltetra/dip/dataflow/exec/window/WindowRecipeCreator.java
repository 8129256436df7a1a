/*
 * Creates a window recipe with a single input and a single output. makeInitialPayload builds
 * default parameters for a new recipe and returns them serialized as JSON. setOutputSchema parses
 * a payload back through WindowRecipeService, computes the output schema and assigns it to the
 * output dataset. The service is created per instance and autowired through Spring in the
 * constructor, so both methods depend on that wiring having run.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Set;

public class WindowRecipeCreator extends SISORecipeCreator {

    private WindowRecipeService service = new WindowRecipeService();

    public WindowRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
        SpringUtils.getInstance().autowire(service);
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.window.creator");

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        Dataset inputDataset = getInputDataset(recipe);
        WindowRecipePayloadParams params = service.loadParams(payload, recipe);
        Schema outputSchema = service.getOutputSchemaAfterOverride(inputDataset, params, false, null);
        outputDataset.setSchema(outputSchema);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        WindowRecipePayloadParams params = new WindowRecipePayloadParams();
        // Starts with one default window description, so the runner's window loop produces at
        // least one windower.
        params.windows = Lists.newArrayList(new WindowRecipePayloadParams.WindowDesc());
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);
        // New recipes ask for a lower-cased schema when the engine requires it, and switch off the
        // legacy unbounded-window stream behaviour.
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        params.legacyUnboundedWindowStreamBehavior = false;

        Set<String> excludedFromInput = Sets.newHashSet();
        // Partition dimension names are excluded only when the output is partitioned and the
        // inspector reports that partitioning columns are forbidden in its schema.
        if (outputDataset.getPartitioningSchema() != null && outputDataset.getPartitioningSchema().isPartitioned() && DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDataset)) {
            // Exclude partitioning columns when they are forbidden in the output schema
            excludedFromInput.addAll(outputDataset.getPartitioningSchema().getDimensionNames());
        }
        // With nothing excluded the mode is ALL; otherwise it is EXPLICIT, and the per-column
        // flags below mark what is retrieved.
        if (excludedFromInput.isEmpty()) {
            params.retrievedColumnsSelectionMode = WindowRecipePayloadParams.RetrievedColumnsSelectionMode.ALL;
        } else {
            params.retrievedColumnsSelectionMode = WindowRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT;
        }
        // Adds one value entry per input column, true unless excluded. For example, inputs a and p
        // with partition dimension p give a=true and p=false.
        for(SchemaColumn col : inputDataset.getSchema().getColumns()) {
            WindowRecipePayloadParams.WindowValue cc = new WindowRecipePayloadParams.WindowValue();
            cc.column = col.getName();
            cc.value = !excludedFromInput.contains(cc.column);
            params.values.add(cc);
        }

        return JSON.json(params);
    }
}
