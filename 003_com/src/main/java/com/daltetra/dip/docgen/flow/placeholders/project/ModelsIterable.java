/*
 * Gives templates the project's saved models as a root iterable bound to "$model". It takes the
 * flow's saved-model nodes, sorted by the context, and maps each to its saved model.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.Collection;
import java.util.stream.Collectors;

public class ModelsIterable  implements FlowPlaceholder.RootIterablePlaceholder<SavedModel>{

	@Override
	public IterableDescription<Void, SavedModel> getDescription() {
		return IterableDescription.iterablePlaceholder(Void.class, SavedModel.class, "$model");
	}

	@Override
	public Collection<SavedModel> resolve(FlowDocumentContext context, Void unsued)
			throws PlaceholderExpectedException {
		// The mapping is one to one and keeps the order that getSortedFlowNodes gives.
		return context.getSortedFlowNodes(FlowSavedModel.class).stream()
				.map(modelNode -> modelNode.getSavedModel()).collect(Collectors.toList());
	}
}
