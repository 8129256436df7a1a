/*
 * Configures an ADF unit root test card on a series column against a time column.
 * getMainComputation turns the card's current settings into a UnitRootTestADF computation, and
 * buildCardResult narrows the generic computation result to the ADF result type and bundles it
 * with the box plot and time info fragments it is given.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestADF;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class UnitRootTestADFCard extends UnitRootTestCard {
    public static final String TYPE = "unit_root_test_adf";

    /**
     * Defaults to a constant plus linear trend; because it is public and is read in
     * getMainComputation, a change affects the next computation built.
     */
    public UnitRootTestADF.RegressionMode regressionMode = UnitRootTestADF.RegressionMode.CONSTANT_WITH_LINEAR_TREND;

    public UnitRootTestADFCard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    /**
     * Field initializers still run in this constructor, so a card made this way starts with the
     * trend default.
     */
    @SuppressWarnings("unused") // for deserialization
    private UnitRootTestADFCard() {
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        return new UnitRootTestADF(seriesColumn.name, timeColumn.name, regressionMode, nLags);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        var result = mainComputationResult.as(UnitRootTestADF.UnitRootTestADFResult.class);
        return new UnitRootTestADFCardResult(result, boxPlot, timeInfo);
    }

    public static class UnitRootTestADFCardResult extends UnitRootTestCard.UnitRootTestCardResult {
        public UnitRootTestADFCardResult(UnitRootTestADF.UnitRootTestADFResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(result, boxPlot, timeInfo);
        }

        @SuppressWarnings("unused") // for deserialization
        private UnitRootTestADFCardResult() {}
    }
}
