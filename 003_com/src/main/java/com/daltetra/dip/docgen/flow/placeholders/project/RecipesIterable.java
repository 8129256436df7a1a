/*
 * Gives templates the project's recipes as a root iterable bound to "$recipe". It takes the flow's
 * recipe nodes in the context's sorted order and maps each to its serialized recipe.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.Collection;
import java.util.stream.Collectors;

public class RecipesIterable implements FlowPlaceholder.RootIterablePlaceholder<SerializedRecipe>{

	@Override
	public IterableDescription<Void, SerializedRecipe> getDescription() {
		return IterableDescription.iterablePlaceholder(Void.class, SerializedRecipe.class, "$recipe");
	}

	@Override
	public Collection<SerializedRecipe> resolve(FlowDocumentContext context, Void unused)
			throws PlaceholderExpectedException {
		// getModel on a recipe node yields its SerializedRecipe; the list has one entry per node,
		// in the sorted order.
		return context.getSortedFlowNodes(FlowRecipe.class).stream()
				.map(recipeNode -> recipeNode.getModel()).collect(Collectors.toList());
	}

}
