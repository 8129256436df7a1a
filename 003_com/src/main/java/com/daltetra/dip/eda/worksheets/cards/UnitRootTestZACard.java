/*
 * Configures a ZA unit root test card on a series column against a time column. getMainComputation
 * builds a UnitRootTestZA from the card's columns, regression mode and lag count, and
 * buildCardResult narrows the generic result to the ZA type and packages it with the given box
 * plot and time info fragments.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestZA;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class UnitRootTestZACard extends UnitRootTestCard {
    public static final String TYPE = "unit_root_test_za";

    /**
     * Constant-only by default; it is public, so callers may change it before the computation is
     * built.
     */
    public UnitRootTestZA.RegressionMode regressionMode = UnitRootTestZA.RegressionMode.CONSTANT_ONLY;

    public UnitRootTestZACard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    @SuppressWarnings("unused") // for deserialization
    private UnitRootTestZACard() {
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        return new UnitRootTestZA(seriesColumn.name, timeColumn.name, regressionMode, nLags);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        // Only the main result is converted here; the box plot and time info fragments arrive
        // already built and are passed straight to the result constructor.
        var result = mainComputationResult.as(UnitRootTestZA.UnitRootTestZAResult.class);
        return new UnitRootTestZACardResult(result, boxPlot, timeInfo);
    }

    public static class UnitRootTestZACardResult extends UnitRootTestCard.UnitRootTestCardResult {
        public UnitRootTestZACardResult(UnitRootTestZA.UnitRootTestZAResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(result, boxPlot, timeInfo);
        }

        @SuppressWarnings("unused") // for deserialization
        private UnitRootTestZACardResult() {}
    }
}
