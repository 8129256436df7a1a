/*
 * Gives templates the project's model evaluation stores as a root iterable bound to
 * "$model_evaluation_store". It reads the flow's evaluation-store nodes in the context's sorted
 * order and maps each node to the store it holds.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.mec.ModelEvaluationStore;

import java.util.Collection;
import java.util.stream.Collectors;

public class ModelEvaluationStoresIterable implements FlowPlaceholder.RootIterablePlaceholder<ModelEvaluationStore> {
    @Override
    public IterableDescription<Void, ModelEvaluationStore> getDescription() {
        return IterableDescription.iterablePlaceholder(Void.class, ModelEvaluationStore.class, "$model_evaluation_store");
    }

    @Override
    public Collection<ModelEvaluationStore> resolve(FlowDocumentContext context, Void unused) throws PlaceholderExpectedException {
        // Each node yields one store, and the collected list keeps the sorted node order; an empty
        // flow gives an empty list.
        return context.getSortedFlowNodes(FlowModelEvaluationStore.class).stream()
                .map(modelEvaluationStore -> modelEvaluationStore.getModelEvaluationStore())
                .collect(Collectors.toList());
    }
}
