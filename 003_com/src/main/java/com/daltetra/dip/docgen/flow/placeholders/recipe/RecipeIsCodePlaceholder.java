/*
 * Reports as a template boolean whether a recipe is one of a fixed set of code recipe types.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

import java.util.Arrays;

public class RecipeIsCodePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

	@Override public Class<SerializedRecipe> getInputType() { return SerializedRecipe.class; }

	@Override
	public PlaceholderOutput.Text resolve(final FlowDocumentContext flowDocumentContext, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		// The type string must match exactly, case included: "python" gives true, while any type
		// not in this list, and a null type, gives false.
		return PlaceholderOutputFactory.makeBoolean(Arrays.asList(
			"python", "r", "julia", "sql_query", "shell", "hive", "impala", "pig", "spark_sql_query", "spark_scala", "sparkr"
		).contains(recipe.type));
	}
}
