/*
 * Calls guessCustomTrainTestIntervals with a series' first and last dates and a quarterly step,
 * and checks that it proposes a single fold. The train part runs from the start to the last date,
 * and the test part covers one prediction step after it. Because 1 July begins a quarter, that
 * quarter is kept whole in the test part, ending on 1 October.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The default train/test fold that the guess of a forecasting task proposes. */
public class TimeseriesForecastingGuesserTest {
    @Test
    public void quarterlySeriesEndingInTheFirstMonthOfAQuarterKeepsThatQuarterInTheTestPart() {
        TimeseriesForecastingMLTask task = new TimeseriesForecastingMLTask();
        task.timestepParams.timeunit = TimestepParams.Timeunit.QUARTER;
        task.timestepParams.numberOfTimeunits = 1;
        task.timestepParams.unitAlignment = 1;
        // One quarter per step, alignment 1 and a single predicted step make the test part exactly
        // one quarter long.
        task.predictionLength = 1;

        List<FoldInterval> folds = TimeseriesForecastingGuesser.guessCustomTrainTestIntervals(
                Date.from(Instant.parse("2020-01-01T00:00:00Z")), Date.from(Instant.parse("2022-07-01T00:00:00Z")), task);

        // Only one fold is proposed.
        assertEquals(1, folds.size());
        // Bounds come back as formatted strings with milliseconds.
        assertEquals(List.of("2020-01-01 00:00:00.000", "2022-07-01 00:00:00.000"), folds.get(0).train);
        // The test part starts where the train part ends.
        assertEquals(List.of("2022-07-01 00:00:00.000", "2022-10-01 00:00:00.000"), folds.get(0).test);
    }
}
