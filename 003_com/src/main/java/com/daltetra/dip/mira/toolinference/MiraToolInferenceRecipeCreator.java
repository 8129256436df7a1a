/*
 * Creates the recipe with its fixed output schema and a JSON payload, taking the caller's payload
 * when given and the defaults otherwise.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Recipe creator for the dataset-based tool inference recipe.
 */
public class MiraToolInferenceRecipeCreator extends SISORecipeCreator {

    public MiraToolInferenceRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe sr,
                                   String projectKey,
                                   Dataset outputDataset) {
        // Uses the same fixed schema that the runner writes and the schema computer reports, so
        // all three must agree.
        outputDataset.setSchema(MiraToolInferenceRecipeSupport.computeOutputSchema());
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe sr,
                                        Dataset inputDataset,
                                        Dataset outputDataset,
                                        JsonObject creationObj) {
        // When the creation object has no "initialPayload" member, the recipe starts with the
        // default parameters, i.e. runtime mode AI_SERVICES and 30 history days; when it has one,
        // that JSON is pretty-printed as-is.
        JsonElement initialPayload = creationObj.get("initialPayload");
        return initialPayload == null ?
            JSON.pretty(new MiraToolInferenceRecipePayloadParams()) :
            JSON.pretty(initialPayload);
    }
}
