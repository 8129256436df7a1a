/*
 * Resolves the group keys placeholder of a Grouping recipe. getPayload first checks the recipe
 * type, throwing BadTemplatePlaceholderException for any other type, and then parses the cached
 * payload into GroupingRecipePayloadParams. GroupKeys joins the column of each raw grouping key.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

import java.util.stream.Collectors;

public class GroupRecipePlaceholders {
    /**
     * The class holds only static helpers and nested placeholders, so it is never instantiated.
     */
    private GroupRecipePlaceholders() {}

    /**
     * Compares the type with the Grouping meta's type string. The message names the recipe and its
     * actual type.
     */
    public static void assertIsGroupingRecipe(SerializedRecipe sr) throws BadTemplatePlaceholderException {

        if (!GroupingRecipeMeta.META.getType().equals(sr.type)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Grouping recipe. " + sr.name + " has type "
                    + sr.type + ".");
        }
    }

    /**
     * The type check runs before parsing, so a payload of another recipe kind is never parsed as
     * grouping parameters.
     */
    public static GroupingRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe sr) throws PlaceholderExpectedException {
        assertIsGroupingRecipe(sr);
        return JSON.parse(context.getCachedPayload(sr), GroupingRecipePayloadParams.class);

    }

    public static class GroupKeys implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            GroupingRecipePayloadParams params = getPayload(context, recipe);
            // Columns are joined with ", " in key order. For example, keys on country and year
            // give "country, year", and no keys give empty text.
            return new PlaceholderOutput.Text(params.getRawGroupingKeys().stream().map(gk -> gk.column).collect(Collectors.joining(", ")));
        }

    }

}
