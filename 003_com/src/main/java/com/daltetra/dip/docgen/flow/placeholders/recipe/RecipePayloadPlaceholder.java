/*
 * Gives a recipe's payload as raw, unparsed template text.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class RecipePayloadPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

	@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

	@Override
	public PlaceholderOutput.Text resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		// Reads the same per-recipe cached payload that RecipeBaseJoinIterable parses as JSON, so
		// the text here is exactly what that parsing sees.
		return new PlaceholderOutput.Text(context.getCachedPayload(recipe));
	}

}
