/*
 * Yields the managed folder that a files-in-folder dataset reads from, as an iterable placeholder
 * mapping a dataset to managed-folder items. It checks the dataset type, reads the folder's smart
 * id from the typed params, and looks that id up in the current project's flow graph. Every miss
 * ends as an empty list rather than an exception.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.recipes;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;

public class SourceFolderIterable implements FlowPlaceholder.IterablePlaceholder<SerializedDataset, ManagedFolder> {

    @Override
    public IterableDescription<SerializedDataset, ManagedFolder> getDescription() {
        return IterableDescription.iterablePlaceholder(
                SerializedDataset.class,
                ManagedFolder.class,
                "$folder"
        );
    }

    @Override
    public Collection<ManagedFolder> resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        // Datasets of any other type have no source folder, so they produce no iterations.
        if (!BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(dataset.type)) {
            return new ArrayList<>();
        }
        // Only safe after the type check above, since the params are read as the files-in-folder
        // config.
        BuiltinFSDatasets.FilesInFolderConfig params = dataset.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);
        String targetFolderId = params.getFolderSmartId();
        // The folder is looked up under the context's project key, so the smart id is resolved
        // against the project being documented.
        FlowManagedFolder folder = flowDocumentContext.getProjectFlowGraph().getFolder(flowDocumentContext.projectKey, targetFolderId);
        if (folder == null) {
            return new ArrayList<>();
        }
        // A found folder gives a one-element list, so the iteration body runs exactly once.
        return Lists.newArrayList(folder.getManagedFolder());
    }
}
