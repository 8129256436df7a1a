/*
 * Lists the labeling tasks directly linked to a dataset or managed folder in the project flow
 * graph, as an iterable under the $labeling_task name. Each subclass looks up its item's graph
 * node, by project key plus dataset name or folder id. The shared helper then takes that node's
 * successors or predecessors, keeps only labeling task nodes and unwraps them. The getSuccessors
 * flag, fixed at construction, decides which side is read.
 */
package com.daltetra.dip.docgen.flow.placeholders.labeling;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.managedfolder.ManagedFolder;

import java.util.Collection;
import java.util.stream.Collectors;

public abstract class RelatedLabelingTasksIterable<I> implements FlowPlaceholder.IterablePlaceholder<I, LabelingTask>{

    /**
     * This is the item type the loop runs inside, and getDescription reports it as the iterable's
     * input type.
     */
    private final Class<I> input;
    /**
     * True reads the node's successors, and false reads its predecessors.
     */
    private final boolean getSuccessors;

    protected RelatedLabelingTasksIterable(Class<I> input, boolean getSuccessors) {
        this.input = input;
        this.getSuccessors = getSuccessors;
    }

    @Override
    public IterableDescription<I, LabelingTask> getDescription() {
        return IterableDescription.iterablePlaceholder(input, LabelingTask.class, "$labeling_task");
    }

    protected Collection<LabelingTask> getRelatedLabelingTasks(FlowComputable flowComputable) {
        // Only direct neighbours are examined, so a labeling task reached through some other node
        // is not included.
        Collection<? extends GraphNode> resultAsNodes = getSuccessors ? flowComputable.getSuccessors() : flowComputable.getPredecessors();

        // The instanceof filter runs before the cast in map, so the cast cannot fail. An item with
        // no linked labeling tasks gives an empty list.
        return resultAsNodes.stream()
                            .filter(successor -> successor instanceof FlowLabelingTask)
                            .map(successor -> ((FlowLabelingTask) successor).getLabelingTask())
                            .collect(Collectors.toList());
    }

    public static class Dataset extends RelatedLabelingTasksIterable<SerializedDataset> {

        public Dataset(boolean getSuccessors) {
            super(SerializedDataset.class, getSuccessors);
        }

        @Override
        public Collection<LabelingTask> resolve(FlowDocumentContext context, SerializedDataset dataset) throws PlaceholderExpectedException {
            // The dataset node is found by the serialized dataset's project key and name.
            return getRelatedLabelingTasks(context.getProjectFlowGraph().getDataset(dataset.projectKey, dataset.name));
        }
    }

    public static class Folder extends RelatedLabelingTasksIterable<ManagedFolder> {

        public Folder(boolean getSuccessors) {
            super(ManagedFolder.class, getSuccessors);
        }

        @Override
        public Collection<LabelingTask> resolve(FlowDocumentContext context, ManagedFolder folder) throws PlaceholderExpectedException {
            // The folder node is found by project key and folder id, not by name.
            return getRelatedLabelingTasks(context.getProjectFlowGraph().getFolder(folder.projectKey, folder.id));
        }
    }
}
