/*
 * Gives document templates the project's datasets as a root iterable bound to "$dataset". It takes
 * the flow's dataset nodes in the order the context sorts them and has the context turn that list
 * into serialized datasets. The constructor runs Spring autowiring on each new instance.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.server.SpringUtils;

import java.util.Collection;
import java.util.List;

public class DatasetsIterable implements FlowPlaceholder.RootIterablePlaceholder<SerializedDataset>{

	public DatasetsIterable() {
        SpringUtils.getInstance().autowire(this);
    }
	
	@Override
	public IterableDescription<Void, SerializedDataset> getDescription() {
		// The Void input type fits a root iterable that needs no parent value; each element is
		// exposed to the template as "$dataset".
		return IterableDescription.iterablePlaceholder(Void.class, SerializedDataset.class, "$dataset");
	}

	@Override
	public Collection<SerializedDataset> resolve(FlowDocumentContext context, Void unused)
			throws PlaceholderExpectedException {
		List<FlowDataset> flowDatasets = context.getSortedFlowNodes(FlowDataset.class);
		return context.getSerializedDatasets(flowDatasets);
	}
	
}
