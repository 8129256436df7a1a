/*
 * Resolves a managed folder's text placeholder to the connection stored in the folder's params, so
 * a flow document can show the connection behind each folder.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder.details;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;

public class FolderConnectionPlaceholder implements FlowPlaceholder.TextPlaceholder<ManagedFolder> {

    @Override
    public Class<ManagedFolder> getInputType() {
        return ManagedFolder.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        // The connection value is passed to the output factory helper rather than to the Text
        // constructor. The params object must be non-null here, because getConnection is called on
        // it directly.
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(folder.getParams().getConnection());
    }
}
