/*
 * Creates a single-input, single-output tool-inference recipe. The output schema is fixed by the
 * support class, and the output is switched to append mode. The initial payload comes from the
 * caller's "initialPayload" parameter, or from default payload parameters when that is absent.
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

public class MiraToolInferenceRecipeCreator extends SISORecipeCreator {
    public MiraToolInferenceRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe model, String uiPayload, Dataset output) {
        // The uiPayload is ignored; the schema is always the fixed tool-inference output schema.
        output.setSchema(MiraToolInferenceRecipeSupport.computeOutputSchema());
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe model, Dataset input, Dataset output, JsonObject params) {
        // Append mode means runs add rows to the output instead of replacing it.
        model.getSingleOutput("main").appendMode = true;
        JsonElement payload = params.get("initialPayload");
        // With no "initialPayload" key, the defaults are serialized instead: historyDays 30, with
        // no infra or agent.
        return payload == null
                ? JSON.pretty(new MiraToolInferenceRecipePayloadParams())
                : JSON.pretty(payload);
    }
}
