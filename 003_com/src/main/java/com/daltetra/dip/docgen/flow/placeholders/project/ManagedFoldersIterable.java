/*
 * Gives templates the project's managed folders as a root iterable bound to "$folder". It takes
 * the flow's managed-folder nodes in the context's sorted order and unwraps each one to its
 * folder.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.managedfolder.ManagedFolder;

import java.util.Collection;
import java.util.stream.Collectors;

public class ManagedFoldersIterable implements FlowPlaceholder.RootIterablePlaceholder<ManagedFolder>{

	@Override
	public IterableDescription<Void, ManagedFolder> getDescription() {
		return IterableDescription.iterablePlaceholder(Void.class, ManagedFolder.class, "$folder");
	}

	@Override
	public Collection<ManagedFolder> resolve(FlowDocumentContext context, Void unused)
			throws PlaceholderExpectedException {
		// Order follows getSortedFlowNodes; the stream maps nodes one to one, so the output list
		// keeps that order and length.
		return context.getSortedFlowNodes(FlowManagedFolder.class).stream()
				.map(managedFolder -> managedFolder.getManagedFolder()).collect(Collectors.toList());
	}
}
