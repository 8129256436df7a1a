/*
 * Shared base for placeholders that show one figure from a dataset's cached summary status. The
 * constructor has Spring fill the status service, and subclasses call getStatus at the start of
 * resolve, then format one field of the result.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.status;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStatusPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    public AbstractStatusPlaceholder() {
        // Fills the @Autowired service field on this instance; getStatus depends on it being set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    protected DatasetMetricsStatusService.DatasetSummaryStatus getStatus(SerializedDataset dataset) throws PlaceholderExpectedException {
        // Any exception, whether from converting the serialized dataset or from the service call,
        // is rethrown as a PlaceholderExpectedException that names the dataset.
        try {
            return datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset));
        } catch (Exception e) {
            throw PlaceholderExpectedException.createWithLog("Unable to retrieve dataset status for " + dataset.getFullName(), e);
        }
    }
}
