/*
 * Shows the unique key columns of an Update recipe as one comma-separated text. getParams checks
 * the recipe type before casting its params to UpdateRecipeParams, and UniqueKeys joins the key
 * names. A recipe of another type gives a template error naming the recipe and its type.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.update.UpdateRecipeMeta;
import com.daltetra.dip.dataflow.exec.update.UpdateRecipeParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class UpdateRecipePlaceholders {
    private UpdateRecipePlaceholders() {}

    public static void assertIsUpdateRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        // Calling equals on the constant means a recipe with a null type fails the check instead
        // of throwing.
        if (!UpdateRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for an Update recipe. " + sr.name + " has type " + sr.type + ".");
        }
    }

    public static UpdateRecipeParams getParams(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        assertIsUpdateRecipe(sr);
        // The settings come from the params object held on the recipe, not from the cached
        // payload.
        return (UpdateRecipeParams)sr.params;
    }

    public static class UniqueKeys implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // The keys are joined with ", ", so ["id", "region"] prints "id, region", and an empty
            // key list prints an empty string.
            return new PlaceholderOutput.Text(String.join(", ", getParams(recipe).uniqueKey));
        }
    }
 }
