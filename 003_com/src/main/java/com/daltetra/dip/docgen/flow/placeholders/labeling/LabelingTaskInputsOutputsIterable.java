/*
 * Lists the datasets or managed folders linked to a labeling task in the project flow graph, so a
 * generated document can loop over them. The shared base looks up the task's graph node and takes
 * its successors when set up for outputs, or its predecessors when set up for inputs. It then
 * keeps only nodes of a requested flow class. Datasets turns the matching dataset nodes into
 * serialized datasets through the document context, while Folders unwraps each folder node to its
 * managed folder.
 */
package com.daltetra.dip.docgen.flow.placeholders.labeling;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.managedfolder.ManagedFolder;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class LabelingTaskInputsOutputsIterable<O>  implements FlowPlaceholder.IterablePlaceholder<LabelingTask, O> {

    /**
     * The element type and loop variable name are reported by getDescription, and they must match
     * what the subclass's resolve returns.
     */
    private final Class<O> outputClazz;
    private final String replacement;
    /**
     * True reads the task node's successors, and false reads its predecessors. This lets one class
     * serve both the inputs and the outputs placeholders.
     */
    private final boolean isOutput;

    LabelingTaskInputsOutputsIterable(Class<O> outputClazz, String replacement, boolean isOutput) {
        this.outputClazz = outputClazz;
        this.replacement = replacement;
        this.isOutput = isOutput;
    }

    @Override
    public IterableDescription<LabelingTask, O> getDescription() {
        return IterableDescription.iterablePlaceholder(LabelingTask.class, outputClazz, replacement);
    }

    protected <T extends FlowComputable> Stream<T> getFlowItemStream(FlowDocumentContext context, LabelingTask labelingTask, Class<T> flowItemClazz) throws PlaceholderExpectedException {
        // The task node is located by project key and id. The lookup must find a node, because flt
        // is dereferenced on the next line without a check.
        FlowLabelingTask flt = context.getProjectFlowGraph().getLabelingTask(labelingTask.getProjectKey(), labelingTask.getId());
        Collection<? extends GraphNode> resultAsNodes = isOutput ? flt.getSuccessors() : flt.getPredecessors();
        // isInstance filters before the cast, so nodes of any other class are dropped instead of
        // raising ClassCastException. The order follows the node collection returned by the graph,
        // and a task with no matching neighbours yields an empty stream.
        return resultAsNodes.stream().filter(flowItemClazz::isInstance).map(flowItemClazz::cast);
    }

    /**
     * Iterates over datasets bound to the $dataset loop variable. The constructor flag chooses
     * outputs over inputs.
     */
    public static class Datasets extends LabelingTaskInputsOutputsIterable<SerializedDataset> {
        public Datasets(boolean isOutput) {
            super(SerializedDataset.class, "$dataset", isOutput);
        }

        @Override
        public Collection<SerializedDataset> resolve(FlowDocumentContext context, LabelingTask labelingTask) throws PlaceholderExpectedException {
            // The dataset nodes are first collected into a list, then handed to the context in one
            // call, which produces the serialized datasets returned.
            return context.getSerializedDatasets( getFlowItemStream(context, labelingTask, FlowDataset.class).collect(Collectors.toList()));
        }
    }

    /**
     * Iterates over managed folders bound to the $folder loop variable. The constructor flag
     * chooses outputs over inputs.
     */
    public static class Folders extends LabelingTaskInputsOutputsIterable<ManagedFolder>{
        public Folders(boolean isOutput) {
            super(ManagedFolder.class, "$folder", isOutput);
        }

        @Override
        public Collection<ManagedFolder> resolve(FlowDocumentContext context, LabelingTask labelingTask) throws PlaceholderExpectedException {
            // Each folder node is mapped to its managed folder, and the node order is kept.
            return getFlowItemStream(context, labelingTask, FlowManagedFolder.class)
                    .map(FlowManagedFolder::getManagedFolder).collect(Collectors.toList());
        }
    }
}
