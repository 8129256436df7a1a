/*
 * Renders a dataset's full name as template text, wrapping the value from getFullName() in a new
 * text output.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.details;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class DatasetFullNamePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        // Unlike the connection placeholder, this value is not routed through the maybe-null
        // factory; whatever getFullName() returns goes straight to the Text constructor.
        return new PlaceholderOutput.Text(dataset.getFullName());
    }
}
