/*
 * Builds a two-column table describing time steps, the forecast horizon, the evaluation length and
 * the gap of a forecasting model. Rows come in a fixed order: time step, then day of week for
 * weekly steps or selected day for monthly-or-longer steps, then forecast horizon, evaluation
 * length and skipped steps. Durations in time units come from TimeSeriesUtil.prettyTimeStep, and
 * the counts in parentheses come from plural.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.helpers.TimeSeriesUtil;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeseriesForecastingTableExtractor implements ModelExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (!(model instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        List<List<String>> output = new ArrayList<>();
        TimestepParams.Timeunit timeunit = timeseriesModelDetails.coreParams.timestepParams.timeunit;
        long numberOfTimeunits = timeseriesModelDetails.coreParams.timestepParams.numberOfTimeunits;
        String timeStep = TimeSeriesUtil.prettyTimeStep(numberOfTimeunits, timeunit);
        output.add(Arrays.asList("Time step", timeStep));
        // Only weekly steps get the day-of-week row.
        if (timeunit == TimestepParams.Timeunit.WEEK) {
            output.add(Arrays.asList("Day of week", TimeSeriesUtil.prettyEndOfWeekDay(timeseriesModelDetails.coreParams.timestepParams)));
        }
        // Only month, quarter, half-year and year steps get the selected-day row.
        if (timeunit == TimestepParams.Timeunit.MONTH || timeunit == TimestepParams.Timeunit.QUARTER || timeunit == TimestepParams.Timeunit.HALF_YEAR || timeunit == TimestepParams.Timeunit.YEAR) {
            output.add(Arrays.asList("Selected day", TimeSeriesUtil.prettySelectedDate(timeseriesModelDetails.coreParams.timestepParams)));
        }
        // Reuses the horizon extractor, which checks the model type again and returns
        // numberOfTimeunits times predictionLength in time units.
        String forecastHorizonInTimeUnits = new TimeseriesForecastHorizonExtractor().extract(documentContext, model);
        long forecastHorizonInTimeSteps = timeseriesModelDetails.coreParams.predictionLength;
        // For example, a step of 1 week and a predictionLength of 4 gives the 4-week duration text
        // followed by "(4 time steps of" and the 1-week text.
        output.add(Arrays.asList("Forecast horizon", forecastHorizonInTimeUnits + " (" + plural(forecastHorizonInTimeSteps, "time step") + " of " + timeStep + ")"));

        // The division is integer division: testSize 10 with predictionLength 4 gives 2 horizons,
        // and the remainder is dropped. The cast makes it a long division.
        long horizonsInEvaluation = ((long)  timeseriesModelDetails.coreParams.evaluationParams.testSize) / timeseriesModelDetails.coreParams.predictionLength;
        // Converts the test size from steps to time units; for example, 10 steps of 2 units each
        // give 20.
        long evaluationLength = timeseriesModelDetails.coreParams.evaluationParams.testSize * numberOfTimeunits;
        output.add(Arrays.asList("Evaluation length", TimeSeriesUtil.prettyTimeStep(evaluationLength, timeunit) + " (" + plural(horizonsInEvaluation, "horizon") + " of " + forecastHorizonInTimeUnits + ")"));
        long numSkippedTimeSteps = timeseriesModelDetails.coreParams.evaluationParams.gapSize;
        long skippedTimeStepsInTimeUnits = numSkippedTimeSteps * numberOfTimeunits;
        // A zero gap gets fixed text instead of a duration; the result is also zero when
        // numberOfTimeunits is 0.
        if (skippedTimeStepsInTimeUnits == 0) {
            output.add(Arrays.asList("Skipped time steps in each forecast horizon", "0 time steps"));
        } else {
            output.add(Arrays.asList("Skipped time steps in each forecast horizon", TimeSeriesUtil.prettyTimeStep(skippedTimeStepsInTimeUnits, timeunit) + " (" + plural(numSkippedTimeSteps, "time step") + " of " + timeStep + ")"));
        }
        return output;
    }

    /**
     * Adds "s" to every count except 1: 1 gives "1 horizon", 0 gives "0 horizons" and 3 gives "3
     * time steps".
     */
    private String plural(long numberOfItems, String word) {
        if (numberOfItems != 1) {
            word += "s";
        }
        return numberOfItems + " " + word;
    }
}
