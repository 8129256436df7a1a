/*
 * Builds a bivariate frequency table card by compiling it into a card whose computation plan comes
 * from the two columns and the per-axis binning settings. The fully available result is then
 * turned into a table fragment and wrapped in a card result.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BivariateFrequencyTableFragment;

public class BivariateFrequencyTableCard extends Abstract2DPivotCard {
    public static final String TYPE = "bivariate_frequency_table";

    /**
     * The returned anonymous card reads the enclosing card's fields each time its plan is
     * requested, so settings changed after compilation are still picked up.
     */
    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<Computation, AvailableResult>() {
            @Override
            public Computation getComputationPlan() {
                // Each setting pair is passed X first, then Y, and this order has to match the
                // fragment method's parameters.
                return BivariateFrequencyTableFragment.getFrequencyTablePlan(
                        xColumn, yColumn,
                        xBinningMode, yBinningMode,
                        maxValuesX, maxValuesY,
                        groupWithOthersX, groupWithOthersY,
                        xCustomBinningBoundaries, yCustomBinningBoundaries);
            }

            @Override
            public CardResult buildFromFullyAvailableResult(AvailableResult result) {
                BivariateFrequencyTableFragment data = BivariateFrequencyTableFragment.buildFrequencyTable(result);
                return new BivariateFrequencyTableCardResult(data);
            }
        };
    }

    public static class BivariateFrequencyTableCardResult extends CardResult {
        public BivariateFrequencyTableFragment table;

        public BivariateFrequencyTableCardResult(BivariateFrequencyTableFragment table) {
            this.table = table;
        }

        private BivariateFrequencyTableCardResult() {}
    }
}
