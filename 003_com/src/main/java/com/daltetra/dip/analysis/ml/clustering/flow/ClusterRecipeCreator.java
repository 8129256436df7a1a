/*
 * Sets up clustering recipes that write one output dataset, passing the auth context and recipe
 * metadata to the shared single-output creator. The dataset schema hook returns without changing
 * anything, while the streaming-endpoint schema hook and the initial-payload hook throw an Error.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.google.gson.JsonObject;

public class ClusterRecipeCreator extends SingleOutputDatasetRecipeCreator {

	public ClusterRecipeCreator(AuthCtx authCtx, RecipeMeta desc) {
        super(authCtx, desc);
    }

	@Override
	protected void setOutputSchema(SerializedRecipe newRecipe, String scriptString, Dataset newDataset)
			throws Exception {
	}
	
	@Override
	protected void setOutputSchema(SerializedRecipe newRecipe, String scriptString,
			StreamingEndpoint outputStreamingEndpoint) throws Exception {
		// An Error is not a subclass of Exception, so a caller that catches Exception will not
		// absorb this.
		throw new Error("Unreachable");
	}

	@Override
	protected String makeInitialPayload(SerializedRecipe newRecipe, JsonObject params,
			Dataset inputDataset) throws Exception {
		// Throws in the same way as the streaming-endpoint hook, so no initial payload is ever
		// built here.
		throw new Error("Unreachable");
	}
}
