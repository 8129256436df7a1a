/*
 * Lists the joins of a join-type recipe for document templates, each paired with the references of
 * the two inputs it joins. The recipe type decides which payload class the cached payload text is
 * parsed into. The virtual inputs declared in that payload then link each join's two tables to
 * positions in the recipe's "main" role inputs.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class RecipeBaseJoinIterable implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, JoinDescWithNames> {
	@Override
	public Collection<JoinDescWithNames> resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
		final JoinLikeRecipePayloadParams<?, ?, ?> payload;
		// Only the plain, fuzzy and geo join types are accepted, compared by exact type string.
		// Any other type ends in BadTemplatePlaceholderException before any parsing.
		if (JoinRecipeMeta.META.getType().equals(recipe.type)){
			payload = JSON.parse(context.getCachedPayload(recipe), JoinRecipePayloadParams.class);
		} else if (FuzzyJoinRecipeMeta.META.getType().equals(recipe.type)){
			payload = JSON.parse(context.getCachedPayload(recipe), FuzzyJoinRecipePayloadParams.class);
		} else if (GeoJoinRecipeMeta.META.getType().equals(recipe.type)){
			payload = JSON.parse(context.getCachedPayload(recipe), GeoJoinRecipePayloadParams.class);
		} else {
			throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.name + ". "+ recipe.type +" doesn't have joins.");
		}

		// A payload with an empty join list yields an empty list. For each join, table1 and table2
		// pick virtual inputs whose index points into the main inputs. For example, if table1
		// resolves to index 0 and table2 to index 1, the join is paired with the refs of the first
		// and second main inputs.
		return payload.joins.stream().map(j -> {
			final List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
			final int leftIndex = ((JoinInputDescBase) payload.virtualInputs.get(j.table1)).index;
			final int rightIndex = ((JoinInputDescBase) payload.virtualInputs.get(j.table2)).index;
			return new JoinDescWithNames(j, inputs.get(leftIndex).ref, inputs.get(rightIndex).ref);
		}).collect(Collectors.toList());
	}

	@Override
	public IterableDescription<SerializedRecipe, JoinDescWithNames> getDescription() {
		return IterableDescription.iterablePlaceholder(SerializedRecipe.class, JoinDescWithNames.class, "$join");
	}
}
