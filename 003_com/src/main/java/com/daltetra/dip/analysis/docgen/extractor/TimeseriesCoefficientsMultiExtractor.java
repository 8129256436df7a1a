/*
 * Builds coefficient tables for a model with several time series. For each coefficient that has
 * values, it writes a header row, one row per series and an empty separator row. Series keys are
 * JSON objects: their keys become the identifier column names and their values become cells.
 * getHeaderRow and getValuesRows add the stderr, p-value and t-stat columns based on the same
 * shared Helper tests of the same coefficient, so each block's columns line up. Single-series
 * models are refused and pointed to the single-table placeholder.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeseriesCoefficientsMultiExtractor extends GenericMultiTimeseriesExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        assertModelIsSupported(model, MODELS_WITH_COEFFICIENTS);

        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // No identifiers means a single-series model, whose coefficient keys are not identifier
        // JSON.
        if (timeseriesModelDetails.getCoreParams().timeseriesIdentifiers.isEmpty()) {
            throw new IOException(String.format("Wrong placeholder. Extractor '%s' does not support single time series. Use {{%s}} instead.", getClass().getSimpleName(), Placeholder.RESULT_TIMESERIES_COEFFICIENTS_SINGLE_TABLE.placeholderName));
        }
        List<TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients> modelCoefficients = timeseriesModelDetails.iperf.modelCoefficients;
        List<List<String>> output = new ArrayList<>();
        // No coefficients gives an empty table.
        if (modelCoefficients.isEmpty()) {
            return output;
        }
        for (int i = 0; i < modelCoefficients.size(); i++) {
            // A coefficient with no values is skipped entirely, separator included. For example, A
            // with two series and an empty B give A's header, two rows and one blank row.
            if (!modelCoefficients.get(i).values.isEmpty()) {
                output.add(getHeaderRow(modelCoefficients.get(i)));
                output.addAll(getValuesRows(modelCoefficients.get(i)));
                // The empty row splits blocks; the last block is followed by one too.
                output.add(new ArrayList<>()); // add separators rows
            }
        }
        return output;
    }

    private List<String> getHeaderRow(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient) throws IOException {
        List<String> row = new ArrayList<>();
        try {
            // Identifier column names come only from the first key, so every key of the
            // coefficient is expected to carry the same identifier names. The check on values in
            // extract means a first key is always there.
            String firstRowKey = modelCoefficient.values.keySet().iterator().next();
            JsonObject tsIdentifiersHeaders = JSON.parse(firstRowKey, JsonObject.class);
            row.addAll(tsIdentifiersHeaders.keySet());
        } catch (JsonSyntaxException e) {
            throw new IOException(String.format("Extractor '%s' is only usable on multi time series models", getClass().getSimpleName()));

        }
        row.add(modelCoefficient.displayName);
        // Each extra column appears when the matching map has at least one non-null value. For
        // example, for displayName "ar.L1" with stderrs and p-values the header is store, item,
        // ar.L1, ar.L1 stderr, ar.L1 p-value.
        if (TimeseriesCoefficientsSingleExtractor.Helper.hasStderrs(modelCoefficient)) {
            row.add(modelCoefficient.displayName + " stderr");
        }
        if (TimeseriesCoefficientsSingleExtractor.Helper.hasPvalues(modelCoefficient)) {
            row.add(modelCoefficient.displayName + " p-value");
        }
        if (TimeseriesCoefficientsSingleExtractor.Helper.hasTvalues(modelCoefficient)) {
            row.add(modelCoefficient.displayName + " t-stat");
        }
        return row;
    }

    private List<List<String>> getValuesRows(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        // Rows follow the iteration order of the values map, one per series key.
        for (String identifierName: modelCoefficient.values.keySet()) {
            JsonObject tsIdentifiersHeaders = JSON.parse(identifierName, JsonObject.class);
            List<String> row = new ArrayList<>();
            for (String identifier: tsIdentifiersHeaders.keySet()) {
                row.add(tsIdentifiersHeaders.get(identifier).getAsString());
            }
            // Cells are formatted to four decimals. A series missing from one of the statistic
            // maps gets an empty cell, which keeps the row as wide as the header.
            TimeseriesCoefficientsSingleExtractor.Helper.addNullableValueToRow(row, modelCoefficient.values.get(identifierName));
            if (TimeseriesCoefficientsSingleExtractor.Helper.hasStderrs(modelCoefficient)) {
                TimeseriesCoefficientsSingleExtractor.Helper.addNullableValueToRow(row, modelCoefficient.stderrs.get(identifierName));
            }
            if (TimeseriesCoefficientsSingleExtractor.Helper.hasPvalues(modelCoefficient)) {
                TimeseriesCoefficientsSingleExtractor.Helper.addNullableValueToRow(row, modelCoefficient.pvalues.get(identifierName));
            }
            if (TimeseriesCoefficientsSingleExtractor.Helper.hasTvalues(modelCoefficient)) {
                TimeseriesCoefficientsSingleExtractor.Helper.addNullableValueToRow(row, modelCoefficient.tvalues.get(identifierName));
            }
            rows.add(row);
        }
        return rows;
    }
}
