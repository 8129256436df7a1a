/*
 * Shows a dataset's total size from the cached summary status as a byte size in the report locale,
 * or Not computed when no size metric is present.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.status;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.util.DKUNumberUtils;

public class TotalSizePlaceholder extends AbstractStatusPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        DatasetMetricsStatusService.DatasetSummaryStatus status = getStatus(dataset);
        // hasData is checked before totalValue is read, so an absent metric never shows as a size
        // of zero.
        if (!status.size.hasData) {
            return new PlaceholderOutput.Text("Not computed");
        }
        // The choice of unit and the number format are left to DKUNumberUtils.printSmartBytesSize
        // with the report locale.
        return new PlaceholderOutput.Text(DKUNumberUtils.printSmartBytesSize(status.size.totalValue, flowDocumentContext.reportLocale));
    }
}
