/*
 * Lists the datasets that a managed folder feeds through implicit recipes of the files-in-folder
 * type. The folder is found in the project's flow graph, and its direct successors are filtered
 * down to those recipes. The successor of each kept recipe is then turned back into a serialized
 * dataset by the document context.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.managedfolder.ManagedFolder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class FilesInFolderDatasetsIterable implements FlowPlaceholder.IterablePlaceholder<ManagedFolder, SerializedDataset> {

    @Override
    public IterableDescription<ManagedFolder, SerializedDataset> getDescription() {
        // Declares that this iterable takes a ManagedFolder and yields SerializedDataset items
        // bound as $dataset.
        return IterableDescription.iterablePlaceholder(ManagedFolder.class, SerializedDataset.class, "$dataset");
    }

    @Override
    public Collection<SerializedDataset> resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // The graph node is looked up by the folder's project key and id.
        FlowManagedFolder flowManagedFolder = flowDocumentContext.getProjectFlowGraph().getFolder(folder.projectKey, folder.id);

        // Only direct successors are checked: other recipe kinds and implicit recipes of any other
        // dataset type are dropped. Each kept recipe's successor is cast to FlowDataset, and a
        // folder with no match gives an empty list.
        List<FlowDataset> flowDatasets = flowManagedFolder.getSuccessors().stream()
                .filter(recipe -> recipe instanceof FlowImplicitRecipe)
                .map(recipe -> (FlowImplicitRecipe) recipe)
                .filter(implicitRecipe -> BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(implicitRecipe.getDatasetType()))
                .map(implicitRecipe -> (FlowDataset) implicitRecipe.getSuccessor())
                .collect(Collectors.toList());

        return flowDocumentContext.getSerializedDatasets(flowDatasets);
    }
}
