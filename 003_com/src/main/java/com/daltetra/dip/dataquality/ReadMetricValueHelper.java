/*
 * Validates a metric data point's value and parses it for checks. When it cannot, it raises
 * ReadMetricError with the outcome a check should report. Each read method fetches the current
 * value from the context, runs the type check for that type, then parses the string as a double, a
 * long, a JSON string list or a JSON map of longs. Checks run in a fixed order: a missing point or
 * null value gives EMPTY, a wrong type gives WARNING, and an empty string gives EMPTY.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class ReadMetricValueHelper {
    /**
     * A checked exception that carries both an outcome and a message. Callers such as
     * DriftRulesHelper.runRule can return it directly as a check result, or skip the point while
     * browsing history.
     */
    public static class ReadMetricError extends Exception {
        public final AbstractCheckContext.CheckOutcome outcome;
        public final String message;

        ReadMetricError(AbstractCheckContext.CheckOutcome outcome, String message) {
            this.outcome = outcome;
            this.message = message;
        }
    }

    private static void checkMetricHasValue(ReadOnlyJobsInternalDB.MetricDataPoint metricValue) throws ReadMetricError {
        if (metricValue == null) {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot check: no value");
        }
        if (metricValue.value == null) {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot check: empty value");
        }
    }

    /**
     * Runs only after the type check, so a correctly typed but empty value maps to EMPTY rather
     * than to a parse failure.
     */
    private static void checkMetricValueNotEmpty(ReadOnlyJobsInternalDB.MetricDataPoint metricValue) throws ReadMetricError {
        if (StringUtils.isEmpty(metricValue.value)) {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot check: empty value");
        }
    }

    public static void checkMetricIsNumeric(ReadOnlyJobsInternalDB.MetricDataPoint metricValue) throws ReadMetricError {
        checkMetricHasValue(metricValue);
        // checkMetricHasValue runs first, so the type is never read from a null point.
        if (metricValue.type.isNumeric()) {
            checkMetricValueNotEmpty(metricValue);
        } else {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.WARNING, "Cannot check: " + metricValue.type + " is not numeric");
        }
    }

    public static void checkMetricIsInteger(ReadOnlyJobsInternalDB.MetricDataPoint metricValue) throws ReadMetricError {
        checkMetricHasValue(metricValue);
        if (metricValue.type.isInteger()) {
            checkMetricValueNotEmpty(metricValue);
        } else {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.WARNING, "Cannot check: " + metricValue.type + " is not integer");
        }
    }

    public static void checkMetricIsArray(ReadOnlyJobsInternalDB.MetricDataPoint metricValue) throws ReadMetricError {
        checkMetricHasValue(metricValue);
        if (metricValue.type.isCompatibleWith(Type.ARRAY)) {
            checkMetricValueNotEmpty(metricValue);
        } else {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.WARNING, "Cannot check: " + metricValue.type + " is not an array");
        }
    }

    public static double readDoubleMetricsValue(AbstractCheckContext context, String metricId) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
        checkMetricIsNumeric(metricValue);
        // Double.parseDouble can still throw NumberFormatException for text that is not a number.
        // That exception is not converted into ReadMetricError.
        return Double.parseDouble(metricValue.value);
    }

    public static long readLongMetricsValue(AbstractCheckContext context, String metricId) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
        checkMetricIsInteger(metricValue);
        // Long.parseLong can likewise throw NumberFormatException, which propagates unchanged.
        return Long.parseLong(metricValue.value);
    }

    public static List<String> readStringArrayMetricsValue(AbstractCheckContext context, String metricId) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
        checkMetricIsArray(metricValue);
        try {
            // The anonymous TypeToken subclass keeps the generic element type so the JSON parser
            // can build a list of strings.
            return JSON.parse(metricValue.value, new TypeToken<List<String>>() {});
        } catch (JsonSyntaxException e) {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.WARNING, "Cannot read metric value: it is not valid json array");
        }
    }

    public static Map<String,Long> readLongMapMetricsValue(AbstractCheckContext context, String metricId) throws Exception {
        ReadOnlyJobsInternalDB.MetricDataPoint metricValue = context.getCurrentValue(metricId);
        // The point must pass the same ARRAY-compatible type check as the list reader before its
        // text is parsed as an object whose values are longs.
        checkMetricIsArray(metricValue);
        try {
            return JSON.parse(metricValue.value, new TypeToken<Map<String, Long>>() {});
        } catch (JsonSyntaxException e) {
            throw new ReadMetricError(AbstractCheckContext.CheckOutcome.WARNING, "Cannot read metric value: it is not a valid JSON object");
        }
    }
}
