/*
 * Exposes as a template placeholder how a Split recipe divides its input. getPayload first checks
 * that the recipe is a Split recipe, then parses its cached JSON payload into
 * SplitRecipePayloadParams. Mode reads the payload's mode and prints that mode's UI description. A
 * recipe of any other type fails with a template error naming the recipe and its type.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

public class SplitRecipePlaceholders {
    private SplitRecipePlaceholders() {}

    public static void assertIsSplitRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        // Calling equals on the constant means a recipe with a null type fails this check rather
        // than throwing here.
        if (!SplitRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Split recipe. " + sr.name + " has type " + sr.type + ".");
        }
    }

    public static SplitRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsSplitRecipe(sr);
        // The payload is parsed anew on each call.
        return (SplitRecipePayloadParams)JSON.parse(context.getCachedPayload(sr), SplitRecipePayloadParams.class);
    }

    public static class Mode implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // This prints the mode's user-facing description rather than its enum name.
            return new PlaceholderOutput.Text(getPayload(context, recipe).mode.uiDescription);
        }
    }
 }
