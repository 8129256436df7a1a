/*
 * Gives a recipe's display name as plain template text.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class RecipeNamePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

	@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

	@Override
	public PlaceholderOutput.Text resolve(final FlowDocumentContext flowDocumentContext, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		// RecipeInputsOutputsIterable uses this same display name to find the recipe in the flow
		// graph, so the text shown matches the name flow lookups key on.
		return new PlaceholderOutput.Text(recipe.getDisplayName());
	}
}
