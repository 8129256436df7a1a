/*
 * Configures a KPSS unit root test card on a series column against a time column.
 * getMainComputation builds a UnitRootTestKPSS from the current column names, regression mode and
 * lag count, and buildCardResult narrows the generic result to the KPSS type and wraps it with the
 * supplied box plot and time info fragments.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.timeseries.TimeSeriesComputation;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestKPSS;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.TimeInfoFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;

public class UnitRootTestKPSSCard extends UnitRootTestCard {
    public static final String TYPE = "unit_root_test_kpss";

    /**
     * Defaults to a constant only, unlike the ADF card's trend default; it is read afresh on each
     * getMainComputation call.
     */
    public UnitRootTestKPSS.RegressionMode regressionMode = UnitRootTestKPSS.RegressionMode.CONSTANT;

    public UnitRootTestKPSSCard(Variable seriesColumn, Variable timeColumn) {
        super(seriesColumn, timeColumn);
    }

    @SuppressWarnings("unused") // for deserialization
    private UnitRootTestKPSSCard() {
    }

    @Override
    protected TimeSeriesComputation getMainComputation() {
        return new UnitRootTestKPSS(seriesColumn.name, timeColumn.name, regressionMode, nLags);
    }

    @Override
    protected TimeSeriesCardResult buildCardResult(AvailableResult mainComputationResult, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
        var result = mainComputationResult.as(UnitRootTestKPSS.UnitRootTestKPSSResult.class);
        return new UnitRootTestKPSSCardResult(result, boxPlot, timeInfo);
    }

    public static class UnitRootTestKPSSCardResult extends UnitRootTestCard.UnitRootTestCardResult {
        public UnitRootTestKPSSCardResult(UnitRootTestKPSS.UnitRootTestKPSSResult result, BoxPlotFragment boxPlot, TimeInfoFragment timeInfo) {
            super(result, boxPlot, timeInfo);
            // Unlike the ADF and ZA card results, this one also carries the test's warnings over
            // from the computation result.
            this.warnings = result.warnings;
        }

        @SuppressWarnings("unused") // for deserialization
        private UnitRootTestKPSSCardResult() {}
    }
}
