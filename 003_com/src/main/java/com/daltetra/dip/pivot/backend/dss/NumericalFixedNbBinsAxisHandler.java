/*
 * Splits a numeric column into a fixed number of histogram bins whose bounds come from the
 * observed minimum and maximum. The observe methods gather the range from finite values of rows or
 * blocks; getNbBins then derives the histogram bounds and the final bin count from that range;
 * getBins and getAxisElts both read those bounds, so getNbBins has to run first. When nothing was
 * observed, getNbBins throws PivotAllFilteredOutException.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.PivotAllFilteredOutException;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.sql.utils.BinUtils;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;

import java.util.ArrayList;
import java.util.List;

public class NumericalFixedNbBinsAxisHandler implements AxisHandler {
    private NumericalVariableAnalysis analysis;
    private final Column col;
    private final NumericalAxisParams params;

    public NumericalFixedNbBinsAxisHandler(Column col, NumericalAxisParams params) {
        if (params == null) {
            // Without parameters the handler defaults to 20 requested bins.
            params = new NumericalAxisParams();
            params.nbBins = 20;
        }
        this.params = params;
        this.col = col;
        this.analysis = new NumericalVariableAnalysis();
        this.analysis.min = Double.MAX_VALUE;
        this.analysis.max = Double.NEGATIVE_INFINITY;
    }

    @Override
    public void observe(Row row) {
        String v = row.get(col);
        // Empty, missing, unparseable, NaN and infinite values leave the range unchanged; parse
        // errors are swallowed.
        if (v == null || v.isEmpty()) {
            return;
        }
        try {
            double d = Double.parseDouble(v);
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                onObservation(d);
            }
        } catch (Exception e) {}
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); i++) {
            if (filters == null || filters[i]) {
                double d = block.doubles[i];
                if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                    onObservation(d);
                }
            }
        }
    }

    private void onObservation(double value) {
        analysis.min = Math.min(analysis.min, value);
        analysis.max = Math.max(analysis.max, value);
    }

    @Override
    public int getNbBins() {
        BinUtils.HistogramParams histogramParams = BinUtils.getHistogramParams(params.niceBounds, params.nbBins, analysis.min, analysis.max);
        // The bin count derived by BinUtils overwrites params.nbBins, so the params object passed
        // to the constructor is updated too.
        params.nbBins = histogramParams.nbBins;
        analysis.histogramLowerBounds = BinUtils.buildLowerBounds(histogramParams.nbBins, histogramParams.fixedMin, histogramParams.step);
        analysis.histogramUpperBounds = BinUtils.buildUpperBounds(histogramParams.nbBins, histogramParams.fixedMin, histogramParams.fixedMax, histogramParams.step);
        // The range is still at its starting values, minimum above maximum, only when no finite
        // value was observed.
        if (analysis.min > analysis.max) throw new PivotAllFilteredOutException();
        return params.nbBins;
    }

    int requested = -1;

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); i++) {
            if (filters != null && !filters[i]) {
                ret[i] = -1;
                continue;
            }
            requested ++;
            double v = block.doubles[i];
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                ret[i] = -1;
            } else {
                // Values outside of all bins go to the last bin
                int bin = findValueBin(analysis.histogramLowerBounds, analysis.histogramUpperBounds, v);
                // A value matching no [lower, upper) interval goes to the last bin, for example a
                // value equal to the last upper bound.
                ret[i] = bin == -1 ? analysis.histogramLowerBounds.length - 1 : bin;
            }
        }
    }

    /**
     * Binary search over ascending, contiguous intervals: with lower bounds [0, 10, 20] and upper
     * bounds [10, 20, 30], 15 is found at index 1, while 30 moves the left index past the end and
     * returns -1.
     */
    private int findValueBin(double[] lowerBounds, double[] upperBounds, double value) {
        int l = 0;
        int r = lowerBounds.length - 1;
        while (l <= r) {
            int mid = l + (r - l) / 2;
            if (lowerBounds[mid] <= value && value < upperBounds[mid]) {
                return mid;
            } else if (value < lowerBounds[mid]) {
                r = mid - 1;
            } else {
                l = mid + 1;
            }
        }

        return -1;
    }

    @Override
    public List<AxisElt> getAxisElts() {
        List<AxisElt> ret = new ArrayList<>();
        // The formatter is given the observed range and bin count so it can choose how to print
        // the bounds.
        PivotTableUtils.NumberFormatter formatter = new PivotTableUtils.NumberFormatter(analysis.min, analysis.max, params.nbBins, false);

        for (int i = 0; i < params.nbBins; i++) {
            NumericalAxisElt elt = new NumericalAxisElt();
            // Each bin sorts by the midpoint of its bounds and is labelled lower-upper with both
            // bounds formatted.
            elt.sortValue = (analysis.histogramUpperBounds[i] + analysis.histogramLowerBounds[i]) / 2;
            elt.min = analysis.histogramLowerBounds[i];
            elt.max = analysis.histogramUpperBounds[i];
            elt.label = formatter.format(analysis.histogramLowerBounds[i]) + "-" + formatter.format(analysis.histogramUpperBounds[i]);
            ret.add(elt);
        }

        return ret;
    }
}
