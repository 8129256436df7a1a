/*
 * Reads the payload of an Upsert recipe for document placeholders, after checking the recipe type,
 * and resolves the recipe's key columns as text. The payload comes from the context's cache and is
 * parsed as JSON each time it is asked for.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipeMeta;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

import java.util.stream.Collectors;

/** Placeholders that require to fetch information about the Upsert recipe. */
public class UpsertRecipePlaceholders {

    private UpsertRecipePlaceholders() {
        // Avoid instantiation of the class
    }

    /**
     * The check compares the recipe's type with the type of the Upsert recipe meta. The error
     * names the recipe and its actual type so that the template author can see which placeholder
     * was misplaced.
     */
    public static void assertIsUpsertRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        if (!UpsertRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for an Upsert recipe. " +
                    sr.name + " has type " + sr.type + ".");
        }
    }

    public static UpsertRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsUpsertRecipe(sr);
        // The type is checked first, so a payload of another recipe kind is never parsed into the
        // Upsert payload class.
        return JSON.parse(context.getCachedPayload(sr), UpsertRecipePayloadParams.class);
    }

    /** The key columns of an Upsert recipe, joined with ", " in payload order. */
    public static class UpsertKeys implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // Example: keys on columns "id" and "country" give "id, country". An empty key list
            // gives "".
            return new PlaceholderOutput.Text(getPayload(context, recipe).keys.stream().map(k -> k.column).collect(Collectors.joining(", ")));
        }
    }
}
