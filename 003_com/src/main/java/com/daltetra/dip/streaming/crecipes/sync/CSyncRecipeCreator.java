/*
 * Sets up a newly created sync recipe. Whether the output is a dataset or a streaming endpoint, it
 * takes the schema of the recipe's input streaming endpoint. Every payload variant is empty. The
 * initial params select strict schema sync.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.google.gson.JsonObject;

import java.io.IOException;

public class CSyncRecipeCreator extends SISORecipeCreator {
    public CSyncRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String runtimeContext, Dataset output) throws Exception {
        // A dataset output gets the schema through ManagedDatasetsHelper, using the creator's auth
        // context, rather than by direct assignment.
        ManagedDatasetsHelper.copySchema(authCtx, getInputStreamingEndpoint(recipe).schema, output);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String runtimeContext, StreamingEndpoint output) throws Exception {
        // The endpoint output is given the same schema object as the input, with no copy, so a
        // later change to one is seen through the other.
        output.schema = getInputStreamingEndpoint(recipe).schema;
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset input, Dataset output, JsonObject creationSettings) {
        // All four input/output combinations start with an empty payload; the recipe's settings go
        // into the params built by makeInitialParams.
        return "";
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset input, StreamingEndpoint output, JsonObject creationSettings) {
        return "";
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, StreamingEndpoint input, Dataset output,
            JsonObject creationSettings) {
        return "";
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, StreamingEndpoint input, StreamingEndpoint output,
            JsonObject creationSettings) {
        return "";
    }

    @Override
    protected CSyncRecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationSettings) throws IOException {
        // schemaMode already defaults to STRICT_SYNC in CSyncRecipeParams, so the assignment below
        // leaves it unchanged. The other fields keep their class defaults, for example a 10 000 ms
        // checkpoint interval and a 100 000-row checkpoint limit.
        CSyncRecipeParams params = new CSyncRecipeParams();
        params.schemaMode = SyncRecipeParams.SchemaMode.STRICT_SYNC;
        return params;
    }
}
