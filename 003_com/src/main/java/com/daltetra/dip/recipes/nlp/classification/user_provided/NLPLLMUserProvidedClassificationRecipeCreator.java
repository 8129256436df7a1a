/*
 * Prepares a new user-provided classification recipe: it shapes the output dataset's schema and
 * builds the recipe's initial JSON payload. setOutputSchema copies the input dataset's schema into
 * the output dataset and then adds the columns listed in the user-provided schema computer's enum,
 * so creation and later schema computation add the same columns. Both makeInitialPayload overrides
 * ignore their recipe and dataset arguments and hand off to one private helper.
 */
package com.daltetra.dip.recipes.nlp.classification.user_provided;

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

public class NLPLLMUserProvidedClassificationRecipeCreator extends SISORecipeCreator {

    public NLPLLMUserProvidedClassificationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String initialPayload, Dataset dataset) throws Exception {
        // We use the "copy" mode
        ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), dataset);
        // Add other columns
        Schema schema = dataset.getSchema();
        // Columns are added one per enum constant, in declaration order, each with the name and
        // type that constant holds.
        for (NLPLLMUserProvidedClassificationRecipeSchemaComputer.NLPLLMUserProvidedClassificationRecipeColumn col : NLPLLMUserProvidedClassificationRecipeSchemaComputer.NLPLLMUserProvidedClassificationRecipeColumn.values()) {
            schema.withColumn(col.name, col.type);
        }
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        return makeInitialPayload(data);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        return makeInitialPayload(data);
    }

    /**
     * A payload supplied under "initialPayload" is passed through unchanged. When the key is
     * absent, the default params are serialized instead: an empty possibleClasses list, no
     * examples and the hypothesis template "This example is {class}.".
     */
    private String makeInitialPayload(JsonObject data) {
        JsonElement initialPayload = data.get("initialPayload");
        if (initialPayload != null) {
            return JSON.pretty(initialPayload);
        }
        return JSON.pretty(new NLPLLMUserProvidedClassificationRecipePayloadParams());
    }
}
