/*
 * Holds static helpers and one text placeholder for the Distinct recipe. getPayload first checks
 * the recipe's type and only then parses the context's cached payload JSON into Distinct
 * parameters. DistinctKeys calls getPayload and prints either a fixed sentence when all columns
 * are selected, or the key column names joined by commas.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

import java.util.stream.Collectors;

/** Placeholders that require to fetch information about the Distinct recipe. */
public class DistinctRecipePlaceholders {

    /**
     * Only static members and nested classes are meant to be used, so construction is blocked.
     */
    private DistinctRecipePlaceholders() {
        // Avoid instantiation of the class
    }


    /**
     * Check that the input recipe is a Distinct recipe.
     */
    public static void assertIsDistinctRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {
        // equals is called on the meta type, so a recipe with a null type fails the check with the
        // template exception instead of throwing NullPointerException.
        if (!DistinctRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Distinct recipe. " +
                    sr.name + " has type " + sr.type + ".");
        }
    }

    /** Get the parameters of a Distinct recipe. */
    public static DistinctRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsDistinctRecipe(sr);
        // The type check comes first so that another recipe's payload is never parsed as Distinct
        // parameters.
        return JSON.parse(context.getCachedPayload(sr), DistinctRecipePayloadParams.class);
    }


    /** Get the keys of a Distinct recipe. */
    public static class DistinctKeys implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            DistinctRecipePayloadParams params = getPayload(context, recipe);
            // selectAllColumns takes precedence; the keys list is not read in that case.
            if(params.selectAllColumns) {
                return new PlaceholderOutput.Text("All columns from the input dataset");
            } else {
                // Key columns a and b give "a, b"; an empty keys list gives an empty string.
                PlaceholderOutput.Text text = new PlaceholderOutput.Text(params.keys.stream().map(gk -> gk.column).collect(Collectors.joining(", ")));
                return text;
            }
        }
    }

}
