/*
 * Turns a join description into a sequence of its matching conditions, one per template loop step.
 * The "$condition" binding has the element type MatchingConditionBase, which is the input type
 * that BaseConditionPlaceholder's placeholders accept.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.ArrayList;
import java.util.Collection;

public class BaseJoinConditionIterable implements FlowPlaceholder.IterablePlaceholder<JoinDescWithNames, MatchingConditionBase>{
    @Override
    public Collection<MatchingConditionBase> resolve(FlowDocumentContext context, JoinDescWithNames joinDesc) throws PlaceholderExpectedException {
        // The conditions are copied into a new ArrayList, so template iteration works on a
        // snapshot of the join description's list.
        return new ArrayList<>(joinDesc.joinDesc.getJoinConditions());
    }

    @Override
    public IterableDescription<JoinDescWithNames, MatchingConditionBase> getDescription() {
        return IterableDescription.iterablePlaceholder(JoinDescWithNames.class, MatchingConditionBase.class, "$condition");
    }
}
