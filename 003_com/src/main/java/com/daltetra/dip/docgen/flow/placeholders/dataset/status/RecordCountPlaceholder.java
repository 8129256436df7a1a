/*
 * Shows a dataset's total record count from the cached summary status as a grouped whole number in
 * the report locale, or Not computed when no record metric is present.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.status;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class RecordCountPlaceholder extends AbstractStatusPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        DatasetMetricsStatusService.DatasetSummaryStatus status = getStatus(dataset);
        // When hasData is false the records metric is absent, so no number is formatted.
        if (!status.records.hasData) {
            return new PlaceholderOutput.Text("Not computed");
        }
        // The pattern groups digits in threes and shows no fraction digits. With a German report
        // locale, 1234567 shows as 1.234.567.
        DecimalFormat df = new DecimalFormat("#,##0");
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(flowDocumentContext.reportLocale));
        return new PlaceholderOutput.Text(df.format(status.records.totalValue));
    }
}
