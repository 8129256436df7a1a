/*
 * Builds one coefficient table for a single-series model. The header is Name and Value, plus
 * Standard error, p-value and t-stat when any coefficient has that statistic. Each coefficient
 * then gets one row. extract passes the header's column choice to getValuesRows by checking the
 * header labels, so a coefficient lacking a statistic still gets an empty cell in that column.
 * Helper holds the cell formatting and the presence tests, which the multi-series extractor also
 * uses.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TimeseriesCoefficientsSingleExtractor extends GenericMultiTimeseriesExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        assertModelIsSupported(model, MODELS_WITH_COEFFICIENTS);

        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        // A non-empty identifier list means several series, which belong in the multi-series
        // table.
        if (!timeseriesModelDetails.getCoreParams().timeseriesIdentifiers.isEmpty()) {
            throw new IOException(String.format("Wrong placeholder. Extractor '%s' does not support multi time series. Use {{%s}} instead.", getClass().getSimpleName(), Placeholder.RESULT_TIMESERIES_COEFFICIENTS_MULTI_TABLE.placeholderName));
        }
        List<TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients> modelCoefficients = timeseriesModelDetails.iperf.modelCoefficients;
        List<List<String>> output = new ArrayList<>();
        // No coefficients gives an empty table, with no header row.
        if (modelCoefficients.isEmpty()) {
            return output;
        }

        List<String> header = getHeaderRow(modelCoefficients);
        output.add(header);
        for (int i = 0; i < modelCoefficients.size(); i++) {
            // These contains checks must use exactly the labels written in getHeaderRow; renaming
            // a label there would drop that column from every data row.
            output.addAll(getValuesRows(modelCoefficients.get(i), header.contains("Standard error"), header.contains("p-value"), header.contains("t-stat")));
        }
        return output;
    }

    private List<String> getHeaderRow(List<TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients> modelCoefficients) {
        List<String> row = new ArrayList<>();
        row.add("Name");
        row.add("Value");
        // The test runs over all coefficients: if only one of three has stderrs, the column is
        // still added for all three.
        if (modelCoefficients.stream().anyMatch(Helper::hasStderrs)) {
            row.add("Standard error");
        }
        if (modelCoefficients.stream().anyMatch(Helper::hasPvalues)) {
            row.add("p-value");
        }
        if (modelCoefficients.stream().anyMatch(Helper::hasTvalues)) {
            row.add("t-stat");
        }
        return row;
    }

    private List<List<String>> getValuesRows(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient, boolean withStderrs, boolean withPvalues, boolean withTvalues) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        row.add(modelCoefficient.displayName);
        // With one series each map is expected to hold one entry, so its first value is the
        // coefficient's value; an empty values map gives an empty cell.
        Helper.addNullableValueToRow(row, modelCoefficient.values.values().stream().findFirst().orElse(null));
        if (withStderrs) {
            // When this coefficient has no stderrs but others do, null is passed and the cell is
            // left empty under the shared column.
            Helper.addNullableValueToRow(row, Helper.hasStderrs(modelCoefficient) ? modelCoefficient.stderrs.values().stream().findFirst().get() : null);
        }
        if (withPvalues) {
            Helper.addNullableValueToRow(row, Helper.hasPvalues(modelCoefficient) ? modelCoefficient.pvalues.values().stream().findFirst().get() : null);
        }
        if (withTvalues) {
            Helper.addNullableValueToRow(row, Helper.hasTvalues(modelCoefficient) ? modelCoefficient.tvalues.values().stream().findFirst().get() : null);
        }
        rows.add(row);
        return rows;
    }

    public static class Helper {
        /**
         * Formats to four decimals using the default locale, so 0.123456 becomes 0.1235. A null
         * value still adds an empty cell, which keeps the column count fixed.
         */
        public static void addNullableValueToRow(List<String> row, Double value) {
            if (value == null) {
                row.add("");
            } else {
                row.add(String.format("%.4f", value));
            }
        }

        /**
         * True only when the map exists, is non-empty and holds at least one non-null value; a map
         * holding only nulls counts as absent.
         */
        public static boolean hasStderrs(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient) {
            return modelCoefficient != null && modelCoefficient.stderrs != null && !modelCoefficient.stderrs.isEmpty() && modelCoefficient.stderrs.values().stream().anyMatch(Objects::nonNull);
        }

        public static boolean hasPvalues(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient) {
            return modelCoefficient != null && modelCoefficient.pvalues != null && !modelCoefficient.pvalues.isEmpty() && modelCoefficient.pvalues.values().stream().anyMatch(Objects::nonNull);
        }

        public static boolean hasTvalues(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients modelCoefficient) {
            return modelCoefficient != null && modelCoefficient.tvalues != null && !modelCoefficient.tvalues.isEmpty() && modelCoefficient.tvalues.values().stream().anyMatch(Objects::nonNull);
        }
    }
}
