/*
 * Resolves a managed folder's text placeholder to whether the folder is partitioned, rendered as
 * text through the output factory's boolean helper.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder.details;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;

public class FolderIsPartitionedPlaceholder implements FlowPlaceholder.TextPlaceholder<ManagedFolder> {

    @Override
    public Class<ManagedFolder> getInputType() {
        return ManagedFolder.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // makeBoolean converts the result of isPartitioned, so the text that appears in the
        // document is decided by that helper and not here. The extra parentheses around folder
        // have no effect.
        return PlaceholderOutputFactory.makeBoolean((folder).isPartitioned());
    }
}
