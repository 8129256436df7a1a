/*
 * Renders whether a dataset is partitioned as template text, reading the flag from the dataset's
 * public partitioning field and formatting it with the factory's boolean helper.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.details;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class DatasetIsPartitionedPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        // The partitioning field is read directly, so a dataset whose partitioning is null throws
        // NullPointerException here, before the factory is reached.
        return PlaceholderOutputFactory.makeBoolean(dataset.partitioning.isPartitioned());
    }
}
