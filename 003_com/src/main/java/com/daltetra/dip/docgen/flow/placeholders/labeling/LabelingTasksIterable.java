/*
 * Acts as a root iterable that yields the labeling tasks found among the flow's nodes. Templates
 * can loop over them under the $labeling_task name without any enclosing item.
 */
package com.daltetra.dip.docgen.flow.placeholders.labeling;

import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.labeling.LabelingTask;

import java.util.Collection;
import java.util.stream.Collectors;

public class LabelingTasksIterable implements FlowPlaceholder.RootIterablePlaceholder<LabelingTask> {

    @Override
    public IterableDescription<Void, LabelingTask> getDescription() {
        // Using Void as the input type marks this as a root loop that needs no parent item, which
        // is why resolve ignores its second argument.
        return IterableDescription.iterablePlaceholder(Void.class, LabelingTask.class, "$labeling_task");
    }

    @Override
    public Collection<LabelingTask> resolve(FlowDocumentContext context, Void unused) throws PlaceholderExpectedException {
        // The order comes from getSortedFlowNodes on the context, filtered to labeling task nodes.
        // Each of those nodes is then unwrapped to its labeling task.
        return context.getSortedFlowNodes(FlowLabelingTask.class).stream().map(FlowLabelingTask::getLabelingTask).collect(Collectors.toList());
    }

}
