/*
 * Sets up a new single-input, single-output summarization recipe. The output dataset gets the
 * input dataset's schema followed by the summary and LLM error message columns. The stored JSON
 * payload comes either from the creation request or from default parameters.
 */
package com.daltetra.dip.recipes.nlp.summarization;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SummarizationRecipeCreator extends SISORecipeCreator {
    public SummarizationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // The input schema is copied first so that the two result columns are appended after every
        // input column, in the same order the schema computer produces.
        ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
        Schema schema = outputDataset.getSchema();
        // The columns come from the enum shared with the schema computer and runner, so creation,
        // schema prediction and execution agree on names and types.
        for (SummarizationRecipeSchemaComputer.SummarizationRecipeColumn column : SummarizationRecipeSchemaComputer.SummarizationRecipeColumn.values()) {
            schema.withColumn(column.name, column.type);
        }
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset)
            throws Exception {
        return makeInitialPayload(data);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset,
            JsonObject data) {
        return makeInitialPayload(data);
    }

    /**
     * Both overrides funnel here. A request field "initialPayload" is pretty-printed as given.
     * Otherwise a fresh params object is serialized with its defaults, e.g. targetLength 3 in
     * SENTENCE units.
     */
    private String makeInitialPayload(JsonObject data) {
        JsonElement initialPayload = data.get("initialPayload");
        if (initialPayload != null) {
            return JSON.pretty(initialPayload);
        } else {
            return JSON.pretty(new SummarizationRecipePayloadParams());
        }
    }
}
