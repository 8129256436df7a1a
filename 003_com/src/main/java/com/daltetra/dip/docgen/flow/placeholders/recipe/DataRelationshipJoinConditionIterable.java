/*
 * Exposes the join conditions of a relationship as an iterable placeholder, whose elements
 * templates reach through the "$condition" variable.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.MatchingCondition;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder.IterablePlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.Collection;
import java.util.Collections;

public class DataRelationshipJoinConditionIterable implements IterablePlaceholder<DataRelationshipFullDesc, MatchingCondition> {

	@Override
	public Collection<MatchingCondition> resolve(FlowDocumentContext flowDocumentContext,
			DataRelationshipFullDesc dataRelationship) throws PlaceholderExpectedException {
		// A missing relationship description yields an empty list instead of failing. Otherwise a
		// read-only view is returned, so template code cannot alter the relationship's own list.
		return dataRelationship.relationshipDesc == null ? Collections.emptyList() :
			Collections.unmodifiableList(dataRelationship.relationshipDesc.getJoinConditions());
	}

	@Override
	public IterableDescription<DataRelationshipFullDesc, MatchingCondition> getDescription() {
		// Declares the input type, the element type and the per-element variable name that
		// templates use inside the loop.
		return IterableDescription.iterablePlaceholder(DataRelationshipFullDesc.class, MatchingCondition.class,
				"$condition");
	}

}
