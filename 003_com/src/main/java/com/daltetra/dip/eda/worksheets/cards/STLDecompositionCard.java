/*
 * Defines a time-series card that runs an STL decomposition of one series column over a time
 * column and copies the observed, trend, seasonal and residual arrays into its result. The two
 * overrides are hooks of TimeSeriesCard: getMainComputation supplies the decomposition, and
 * buildCardResult receives its result along with box-plot and time-info fragments. The card also
 * carries display settings: the compact-chart flag and the series to show.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.STLDecompositionParams;
import com.daltetra.dip.eda.compute.computations.timeseries.STLDecomposition;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class STLDecompositionCard extends TimeSeriesCard {

    /**
     * Names the four series that selectedSeries can pick from.
     */
    public enum SeriesKind {
        OBSERVED,
        TREND,
        SEASONALITY,
        RESIDUALS
    }

    public static final String TYPE = "stl_decomposition";

    public STLDecompositionParams params;
    public boolean showCompactChart = false;
    /**
     * values() returns a fresh array on each call, so each card starts with its own array holding
     * all four kinds.
     */
    public SeriesKind[] selectedSeries = SeriesKind.values();

    public STLDecompositionCard(Variable seriesColumn, Variable timeColumn, STLDecompositionParams params) {
        super(seriesColumn, timeColumn);
        this.params = params;
    }

    /** Constructor for jackson */
    private STLDecompositionCard() {}

    @Override
    protected TimeSeriesComputation getMainComputation() {
        // Column names and params are passed as stored; any defaults for params are handled by
        // STLDecomposition.
        return new STLDecomposition(seriesColumn.name, timeColumn.name, params);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        // Fails at runtime unless the main computation is the STLDecomposition built above.
        STLDecomposition.STLDecompositionResult result = mainComputationResult.as(STLDecomposition.STLDecompositionResult.class);
        return new STLDecompositionCardResult(result, boxPlot, timeInfo);
    }

    public static class STLDecompositionCardResult extends TimeSeriesCardResult {

        public double[] trend;
        public double[] observed;
        public String[] time;
        public double[] seasonal;
        public double[] resid;

        public STLDecomposition.STLDecompositionResult.STLGuessedParams guessedParams;

        /**
         * Copies the array references and guessed parameters from the computation result; box plot
         * and time info go to the TimeSeriesCardResult base.
         */
        public STLDecompositionCardResult(STLDecomposition.STLDecompositionResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(boxPlot, timeInfo);
            this.trend = result.trend;
            this.observed = result.observed;
            this.seasonal = result.seasonal;
            this.resid = result.resid;
            this.time = result.time;
            this.guessedParams = result.guessedParams;
        }

        protected STLDecompositionCardResult() {}
    }

}
