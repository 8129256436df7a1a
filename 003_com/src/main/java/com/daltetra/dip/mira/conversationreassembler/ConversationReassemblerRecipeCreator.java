/*
 * Sets up a conversation reassembler recipe when it is created. Both methods parse a payload into
 * params and run it through sanitizeParams before using it. setOutputSchema builds the output
 * schema from the input dataset's schema and those params, then sets it on the output dataset.
 * makeInitialPayload starts from the "initialPayload" entry when there is one, otherwise from
 * default params, adapts the params to the input schema and returns them as pretty JSON.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ConversationReassemblerRecipeCreator extends SISORecipeCreator {

    public ConversationReassemblerRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        logger.info("Setting output schema for ConversationReassemblerRecipe with payload: " + payload);
        ConversationReassemblerRecipePayloadParams params = ConversationReassemblerRecipeSupport
                .sanitizeParams(JSON.parse(payload, ConversationReassemblerRecipePayloadParams.class));
        logger.info("Clean params after sanitization: " + JSON.prettyLog(params));
        // The schema is computed once here for the log line and again below for assignment, from
        // the same input schema and params.
        logger.info("Resulting schema: "
                + ConversationReassemblerRecipeSupport.computeOutputSchema(getInputDataset(recipe).getSchema(), params));
        Schema outputSchema = ConversationReassemblerRecipeSupport.computeOutputSchema(getInputDataset(recipe).getSchema(),
                params);
        outputDataset.setSchema(outputSchema);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        // When the key is absent this is null, which selects a fresh params object carrying the
        // default column names.
        JsonElement initialPayloadElt = data.get("initialPayload");
        ConversationReassemblerRecipePayloadParams params = ConversationReassemblerRecipeSupport.sanitizeParams(
                initialPayloadElt == null
                        ? new ConversationReassemblerRecipePayloadParams()
                        : JSON.parse(JSON.json(initialPayloadElt), ConversationReassemblerRecipePayloadParams.class)
        );
        // The return value is ignored, so any adaptation to the input schema must land on params
        // itself before it is serialized below.
        ConversationReassemblerRecipeSupport.adaptParamsToInputSchema(inputDataset.getSchema(), params);
        return JSON.pretty(params);
    }
}
