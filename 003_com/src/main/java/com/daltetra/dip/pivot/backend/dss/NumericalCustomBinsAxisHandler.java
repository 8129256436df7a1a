/*
 * Maps numeric values onto user-defined boundaries, giving one bin below the first boundary, one
 * bin between each pair of neighbouring boundaries and one bin from the last boundary upward. The
 * observe methods do nothing; the minimum and maximum used for the axis labels are tracked only
 * from the values getBins bins, so getAxisElts reflects the blocks binned before it is called.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;

import java.util.List;

public class NumericalCustomBinsAxisHandler implements AxisHandler {
    private final List<Double> bins;
    private final NumericalVariableAnalysis analysis;

    public NumericalCustomBinsAxisHandler(AxisDef axis) {
        this.bins = PivotUtils.getValidatedCustomBins(axis);
        this.analysis = new NumericalVariableAnalysis();
        // Starting at the largest double and negative infinity lets the first finite value set
        // both.
        this.analysis.min = Double.MAX_VALUE;
        this.analysis.max = Double.NEGATIVE_INFINITY;
    }

    @Override
    public void observe(Row row) {
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
    }

    private void onObservation(double value) {
        analysis.min = Math.min(analysis.min, value);
        analysis.max = Math.max(analysis.max, value);
    }

    @Override
    public int getNbBins() {
        if (bins == null || bins.isEmpty()) {
            return 0;
        } else {
            // n boundaries give n+1 bins, for example [10, 20, 30] gives 4 bins.
            return bins.size() + 1;
        }
    }

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); i++) {
            if (filters != null && !filters[i]) {
                ret[i] = -1;
                continue;
            }

            double v = block.doubles[i];
            // Filtered-out, NaN and infinite values get bin -1 and do not update the minimum or
            // maximum.
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                ret[i] = -1;
            } else {
                ret[i] = findValueBin(v);
                onObservation(v);
            }
        }
    }

    /**
     * With boundaries [10, 20, 30], 5 goes to bin 0, 15 to bin 1, 25 to bin 2, and both 30 and 100
     * to bin 3.
     */
    private int findValueBin(double value) {
        // First bin is considered to be of infinite lower bound
        if (value < bins.get(0)) {
            return 0;
        }

        for (int i = 0; i < bins.size() - 1; i++) {
            // Bin is in [x, y[
            if (value >= bins.get(i) && value < bins.get(i + 1)) {
                return i + 1;
            }
        }
        // Last bin is considered to be of infinite upper bound
        return bins.size();
    }

    @Override
    public List<AxisElt> getAxisElts() {
        return PivotUtils.getCustomBinsAxisElts(bins, analysis.min, analysis.max);
    }
}
