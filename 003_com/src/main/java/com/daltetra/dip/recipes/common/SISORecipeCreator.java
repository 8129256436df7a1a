/*
 * Builds the initial payload for recipes with one main input and one output by finding out what
 * kind each side is and passing both to one of four overloads. The output kind comes from which
 * inherited entry point is called. The input kind is found by first looking up the main input as a
 * streaming endpoint and, if that returns null, loading it as a dataset. Only the
 * dataset-to-dataset overload is abstract; the three overloads that involve a streaming endpoint
 * throw UnsupportedOperationException unless a subclass overrides them.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public abstract class SISORecipeCreator extends SingleOutputDatasetRecipeCreator {
    public SISORecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }
    
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // Looks up the main input, which may be a dataset or a streaming endpoint, and hands it,
        // together with the output dataset, to the matching subclass overload.
        StreamingEndpoint inputSE = getInputStreamingEndpointOrNull(recipe);
        // The streaming-endpoint lookup is tried first, so an input that resolves as an endpoint
        // never reaches the dataset path.
        if (inputSE != null) {
            return makeInitialPayload(recipe, inputSE, outputDataset, data);
        }
        return makeInitialPayload(recipe, getInputDataset(recipe), outputDataset, data);
    }
    
    /**
     * Returns the initial payload built from the main input dataset and the output dataset.
     */
    protected abstract String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data);

    protected Dataset getInputDataset(SerializedRecipe recipe) throws IOException {
        // Only the first entry of the main role is used and any further main inputs are ignored;
        // an empty role fails before any lookup.
        List<RecipeInput> inputsForRole = recipe.getInputsForRole("main");
        if (inputsForRole.isEmpty()) throw new IllegalArgumentException("Illegal inputs parameters for recipe: missing main role");
        RecipeInput input = inputsForRole.get(0);
        // The ref is resolved against the recipe's project key in the same way as the
        // streaming-endpoint lookup, so both lookups see the same location.
        DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, input.ref);
        return datasetAccessService.getMandatory(inputLoc);
    }

    /**
     * With a streaming endpoint as output, the payload is built from the main input, which may be
     * a dataset or a streaming endpoint.
     */
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        StreamingEndpoint inputSE = getInputStreamingEndpointOrNull(recipe);
        if (inputSE != null) {
            return makeInitialPayload(recipe, inputSE, outputStreamingEndpoint, data);
        }
        return makeInitialPayload(recipe, getInputDataset(recipe), outputStreamingEndpoint, data);
    }

    /**
     * These are defaults for the streaming combinations; a subclass overrides only the pairs it
     * handles, and any pair it leaves alone fails when it is called.
     */
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, StreamingEndpoint outputStreamingEndpoint, JsonObject data) {
        throw new UnsupportedOperationException("This recipe doesn't work with streaming endpoints");
    }

    protected String makeInitialPayload(SerializedRecipe recipe, StreamingEndpoint inputStreamingEndpoint, Dataset outputDataset, JsonObject data) {
        throw new UnsupportedOperationException("This recipe doesn't work with streaming endpoints");
    }

    protected String makeInitialPayload(SerializedRecipe recipe, StreamingEndpoint inputStreamingEndpoint, StreamingEndpoint outputStreamingEndpoint, JsonObject data) {
        throw new UnsupportedOperationException("This recipe doesn't work with streaming endpoints");
    }

    /**
     * The first input in the main role, as a streaming endpoint; throws if it is none.
     */
    protected StreamingEndpoint getInputStreamingEndpoint(SerializedRecipe recipe) throws IOException {
        StreamingEndpoint se = getInputStreamingEndpointOrNull(recipe);
        if (se == null) throw new IllegalArgumentException("Main input of recipe is not a streaming endpoint");
        return se;
    }

    /**
     * This runs first on both dispatch paths, so a recipe with no main input fails here rather
     * than in getInputDataset.
     */
    private StreamingEndpoint getInputStreamingEndpointOrNull(SerializedRecipe recipe) throws IOException {
        List<RecipeInput> inputsForRole = recipe.getInputsForRole("main");
        if (inputsForRole.isEmpty()) throw new IllegalArgumentException("Illegal inputs parameters for recipe: missing main role");
        // A null result signals that the input is not a streaming endpoint and lets callers fall
        // back to loading a dataset.
        return streamingEndpointsDAO.getOrNull(DatasetLocUtils.resolveSmart(recipe.projectKey, inputsForRole.get(0).ref));
    }
    
    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.siso.creator");
}
