/*
 * Adds a confidence level and a lag setting to time-series cards that run a unit-root test. It
 * copies the test's p-value, statistic and used lag into the card result. Subclasses still supply
 * the main computation and the concrete result type.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTest;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

import org.jspecify.annotations.Nullable;

public abstract class UnitRootTestCard extends TimeSeriesCard implements CardWithConfidenceLevel {

    public double confidenceLevel;
    public @Nullable Integer nLags;

    public UnitRootTestCard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    protected UnitRootTestCard() {}

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public static abstract class UnitRootTestCardResult extends TimeSeriesCardResult {
        public double pValue;
        public double statistic;
        public int usedLag;

        /**
         * The box plot and time info go to the base result; the three test values are copied from
         * the unit-root test result.
         */
        public UnitRootTestCardResult(UnitRootTest.UnitRootTestResult unitRootTestResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(boxPlot, timeInfo);
            this.pValue = unitRootTestResult.pValue;
            this.statistic = unitRootTestResult.statistic;
            this.usedLag = unitRootTestResult.usedLag;
        }

        protected UnitRootTestCardResult()  {}
    }
}
