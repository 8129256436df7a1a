/*
 * Renders a dataset's connection parameter as template text by reading it from the dataset's
 * params and handing it to the output factory's maybe-null text builder.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.details;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class DatasetConnectionPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        // The connection sits inside the params object, so a dataset whose getParams() returns
        // null throws NullPointerException here before the factory is called.
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(dataset.getParams().getConnection());
    }
}
