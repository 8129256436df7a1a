/*
 * Builds a time-series card that computes the Durbin-Watson statistic for a series column ordered
 * by a time column. The superclass calls getMainComputation to plan the work. It then calls
 * buildCardResult with the main result and the box plot and time info fragments. buildCardResult
 * keeps only the statistic from the main result, alongside those two fragments.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.DurbinWatson;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class DurbinWatsonCard extends TimeSeriesCard {
    public final static String TYPE = "durbin_watson";

    public DurbinWatsonCard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    private DurbinWatsonCard() {
        // used by json deserializer
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        // Only the column names reach the computation, and a new plan object is created on every
        // call. A null seriesColumn or timeColumn throws a NullPointerException here.
        return new DurbinWatson(seriesColumn.name, timeColumn.name);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        // Views the generic result as the Durbin-Watson result type before its statistic is read.
        DurbinWatson.DurbinWatsonResult result = mainComputationResult.as(DurbinWatson.DurbinWatsonResult.class);
        return new DurbinWatsonCardResult(result, boxPlot, timeInfo);
    }

    public static class DurbinWatsonCardResult extends TimeSeriesCardResult {
        public double statistic;

        public DurbinWatsonCardResult(DurbinWatson.DurbinWatsonResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(boxPlot, timeInfo);
            // Only the statistic value is copied out, and no reference to the computation result
            // is kept.
            this.statistic = result.statistic;
        }

        private DurbinWatsonCardResult() {
            // used by json deserializer
        }
    }
}
