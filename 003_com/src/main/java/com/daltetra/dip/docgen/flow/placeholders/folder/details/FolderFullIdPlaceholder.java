/*
 * Resolves a managed folder's text placeholder to the folder's full id, which is wrapped directly
 * as a text output.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder.details;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;

public class FolderFullIdPlaceholder implements FlowPlaceholder.TextPlaceholder<ManagedFolder> {

    @Override
    public Class<ManagedFolder> getInputType() {
        return ManagedFolder.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // The id goes straight to the Text constructor with no helper, so whatever getFullId
        // returns becomes the output text.
        return new PlaceholderOutput.Text(folder.getFullId());
    }
}
