/*
 * Reports as a template boolean whether a recipe is a plain, fuzzy or geo join, judged by its type
 * string.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

import java.util.Arrays;

public class RecipeIsJoinPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

	@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

	@Override
	public PlaceholderOutput.Text resolve(final FlowDocumentContext flowDocumentContext, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		// These are the same three types RecipeBaseJoinIterable parses. A true result therefore
		// means that iterable accepts the recipe's type instead of throwing
		// BadTemplatePlaceholderException, and a null type gives false.
		return PlaceholderOutputFactory.makeBoolean(Arrays.asList(
			JoinRecipeMeta.META.getType(), FuzzyJoinRecipeMeta.META.getType(), GeoJoinRecipeMeta.META.getType()).contains(recipe.type));
	}
}
