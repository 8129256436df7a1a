/*
 * Configures a Mann-Kendall trend test on a series column ordered by a time column, and turns the
 * test's output into a card result. The base card calls getMainComputation to get the computation
 * to run. It then hands the available result, with box plot and time info fragments, to
 * buildCardResult. Alpha is derived from confidenceLevel at the moment the computation is built,
 * so setConfidenceLevel has to be called before that.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.MannKendallTest;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

import org.jspecify.annotations.Nullable;

public class MannKendallTestCard extends TimeSeriesCard implements CardWithConfidenceLevel {
    public static final String TYPE = "mann_kendall_test";

    /**
     * getMainComputation reads this only as its complement, alpha.
     */
    public double confidenceLevel; // 0..1

    public MannKendallTestCard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    /**
     * Leaves confidenceLevel at 0, which gives an alpha of 1 unless a level is set afterwards.
     */
    private MannKendallTestCard() {
    }

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        // The significance level is one minus the confidence level: a level of 0.95 gives an alpha
        // of about 0.05.
        double alpha = 1d - confidenceLevel;
        return new MannKendallTest(seriesColumn.name, timeColumn.name, alpha);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        // Narrows the generic available result to the Mann-Kendall result type that the main
        // computation produces.
        MannKendallTest.MannKendallTestResult result = mainComputationResult.as(MannKendallTest.MannKendallTestResult.class);
        return new MannKendallTestCardResult(result, boxPlot, timeInfo);
    }

    public static class MannKendallTestCardResult extends TimeSeriesCardResult {
        public double statistic;
        public double pValue;
        public MannKendallTest.Trend trend;
        public double tau;
        /**
         * Slope and intercept are copied as they are, including null, so the card result can leave
         * them absent.
         */
        @Nullable
        public Double slope;
        @Nullable
        public Double intercept;

        public MannKendallTestCardResult(MannKendallTest.MannKendallTestResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(boxPlot, timeInfo);

            this.statistic = result.statistic;
            this.pValue = result.pValue;
            this.trend = result.trend;
            this.tau = result.tau;
            this.slope = result.slope;
            this.intercept = result.intercept;
        }

        private MannKendallTestCardResult() {
        }

    }
}
