/*
 * Builds a two-column table of general settings: target and time variables, the number of time
 * series, the identifiers when there are any, and the external feature count and list. Series
 * counts are the size of perTimeseriesMetrics in the forecasting performance loaded through
 * FullModelId, counted per partition for a partitioned base model. The identifier, feature count
 * and feature list rows reuse the matching extractors.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeseriesGeneralSettingsTableExtractor implements ModelExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (!(model instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        List<List<String>> output = new ArrayList<>();

        output.add(Arrays.asList("Target variable", timeseriesModelDetails.coreParams.target_variable));

        output.add(Arrays.asList("Time variable", timeseriesModelDetails.coreParams.timeVariable));
        FullModelId fmi = FullModelId.parse(timeseriesModelDetails.fullModelId);
        // A partitioned base model gets a heading row with an empty value, then one row per
        // trained partition, for example "Partition: north" and "3 time series".
        if (fmi.isPartitionedBaseModel()) {
            output.add(Arrays.asList("Number of time series per partition", ""));
            for (String partitionName: fmi.listTrainedPartitions()) {
                FullModelId partition_fmi = fmi.getModelPartition(partitionName);
                output.add(Arrays.asList("Partition: " + partitionName, partition_fmi.getTimeseriesForecastingPerf(true).perTimeseriesMetrics.size() + " time series"));
            }
        } else {
            TimeseriesForecastingModelPerf fullPerf = fmi.getTimeseriesForecastingPerf(true);
            output.add(Arrays.asList("Number of time series", Integer.toString(fullPerf.perTimeseriesMetrics.size())));
        }

        // The identifiers row appears only for multi-series models.
        if (timeseriesModelDetails.coreParams.timeseriesIdentifiers.size() > 0) {
            output.add(Arrays.asList("Time series identifiers", new TimeseriesIdentifiersExtractor().extract(documentContext, model)));
        }
        String numExternalFeatures = new TimeseriesNumExternalFeaturesExtractor().extract(documentContext, model);
        output.add(Arrays.asList("Number of external features", numExternalFeatures));
        // The count comes back as text and is parsed back to an int; the feature list row is added
        // only when that count is above zero.
        if (Integer.parseInt(numExternalFeatures) > 0) {
            output.add(Arrays.asList("External features", new TimeseriesExternalFeaturesExtractor().extract(documentContext, model)));
        }
        return output;
    }

}
