/*
 * Shows a dataset's partition count from the cached summary status, or Not computed when the count
 * has not been computed.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.status;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;

public class PartitionCountPlaceholder extends AbstractStatusPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        DatasetMetricsStatusService.DatasetSummaryStatus status = getStatus(dataset);
        // A partitionsLastCompute of zero counts as never computed, so any stored count is
        // ignored. Otherwise the count is printed as is: a partitions value of 12 shows as 12.
        if (status.partitionsLastCompute == 0) {
            return new PlaceholderOutput.Text("Not computed");
        }
        return new PlaceholderOutput.Text(String.valueOf(status.partitions));
    }
}
