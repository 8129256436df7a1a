/*
 * Estimates drawable elements from binning settings rather than from actual results. Axes with a
 * computed binning mode use its bin count. Other axes use the fixed bin number or the alphanumeric
 * max-values setting. Anything else counts as 1. The check is skipped when no modes were computed.
 */
package com.daltetra.dip.pivot.backend.common.highcardinality;

import com.daltetra.dip.pivot.backend.common.automaticbin.ComputedBinningModes;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import java.util.Optional;

public class ComputedBinningModesHighCardinalityChecker extends AbstractHighCardinalityChecker {
    /**
     * 1 leaves the product unchanged, so an axis of unknown size does not inflate the total.
     */
    private static final int UNKNOWN_COUNT = 1;
    private final ComputedBinningModes computedBinningModes;

    public ComputedBinningModesHighCardinalityChecker(PivotTableTensorRequest request, ComputedBinningModes computedBinningModes) {
        super(request);
        this.computedBinningModes = computedBinningModes;
    }

    @Override
    protected String prefix() {
        return "Computed binning mode";
    }

    @Override
    protected boolean skipValidation() {
        // With no computed modes, nothing is checked at all.
        return this.computedBinningModes.isEmpty();
    }

    @Override
    protected int getElementCountForAxis(int axisIndex) {
        // Computed modes take precedence over the axis configuration in the request.
        Optional<ComputedBinningModes.AxisComputedBinningMode> axisComputedBinningMode = this.computedBinningModes.getSafe(axisIndex);
        boolean isAutomaticAxis = axisComputedBinningMode.isPresent();
        if (isAutomaticAxis) {
            return axisComputedBinningMode.get().getNumberOfBin();
        }

        AxisDef axisDef = request.axes[axisIndex];
        boolean isFixedBinNumericalAxis =
                    AxisDef.Type.NUMERICAL.equals(axisDef.type) &&
                        NumericalAxisParams.BinningMode.FIXED_NB.equals(axisDef.numParams.mode);
        // Only numerical axes in fixed-number mode have a known bin count up front.
        if (isFixedBinNumericalAxis) {
            return axisDef.numParams.nbBins;
        }

        boolean isAlphanumWithMaxValues =
                    AxisDef.Type.ALPHANUM.equals(axisDef.type) &&
                        axisDef.sortPrune.isMaxValuesDefined();
        // Alphanumeric axes are bounded only when a max-values prune is set.
        if (isAlphanumWithMaxValues) {
            return (int) axisDef.sortPrune.maxValues;
        }

        log("Could not compute count of element for configuration of axis %s with index %s", axisDef.column, axisIndex);
        return UNKNOWN_COUNT; // count unknown, the axis is counted as a single bin
    }
}
