/*
 * Bins a numeric column into equal-width intervals of params.binSize. The observe calls, fed by
 * rows or by column blocks, track the finite minimum and maximum. getNbBins then snaps that range
 * outward to multiples of binSize and stores fixedMin and nbBins, which getBins and getAxisElts
 * read. So getNbBins must run after all observation and before either of them.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

public class NumericalFixedSizeBinsAxisHandler implements AxisHandler {

    private static final DKULogger logger = DKULogger.getLogger("dku.pivot");

    private Column col;
    private NumericalAxisParams params;

    public NumericalFixedSizeBinsAxisHandler(Column col, NumericalAxisParams params) {
        this.col = col;
        this.params = params;
    }

    /**
     * These start at opposite infinities so the first finite value sets both; if they are still
     * infinite, no finite value was observed.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    private double fixedMin;
    private double fixedMax;

    private int nbBins;

    @Override
    public void observe(Row row) {
        double val = Double.NaN;
        String v = row.get(col);
        if (v == null || v.isEmpty()) return;

        try {
            // A failed parse leaves val as NaN, so the check below drops the text.
            val = Double.parseDouble(v);
        } catch(Exception e) {}
        if (!Double.isNaN(val) && !Double.isInfinite(val)) {
            min = Math.min(min, val);
            max = Math.max(max, val);
        }
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); ++i) {
            if (filters != null && !filters[i]) continue;

            double d = block.doubles[i];

            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
        }
    }

    @Override
    public int getNbBins() {
        // No finite value was seen, so one bin is reported while fixedMin and nbBins keep their
        // defaults.
        if (Double.isInfinite(min) || Double.isInfinite(max)) {
            return 1;
        }
        fixedMin = Math.floor(min / params.binSize) * params.binSize;
        fixedMax = Math.ceil(max / params.binSize) * params.binSize;

        // The +1 covers a max that lies exactly on a multiple. With binSize 10, min 3 and max 30,
        // fixedMin is 0, fixedMax is 30 and (30-0)/10+1 gives 4 bins, the last one holding exactly
        // 30.
        nbBins = (int)((fixedMax - fixedMin) / params.binSize) + 1;
        logger.infoV("min=%f max=%f fixedMin=%f fixedMax=%f nbBins=%d", min, max, fixedMin, fixedMax, nbBins);
        return nbBins;
    }

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); ++i) {
            if (filters != null && !filters[i]) {
                ret[i] = -1;
                continue;
            }

            double v = block.doubles[i];
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                ret[i] = -1;
            } else {
                // Round the value down to the multiple of the binSize
                double scaled = Math.floor(v / params.binSize) * params.binSize;
                // The index counts whole bins from fixedMin: with binSize 10 and fixedMin 0, the
                // value 27 scales to 20 and lands in bin 2. Filtered, NaN and infinite entries get
                // -1.
                ret[i] = (int)((scaled - fixedMin) / params.binSize);

            }
        }
    }

    @Override
    public List<AxisElt> getAxisElts() {
        List<AxisElt> ret = new ArrayList();

        for (int i = 0; i < nbBins; i++) {
            double low = fixedMin + params.binSize * i;
            double high = fixedMin + params.binSize * (i + 1);

            NumericalAxisElt elt = new NumericalAxisElt();
            // sortValue is the bin midpoint, for example 5 for the 0-10 bin.
            elt.sortValue = fixedMin + params.binSize * (i + 0.5);
            elt.min = low;
            elt.max = high;
            elt.label = PivotTableUtils.formatDoubleForStep(low, params.binSize) + "-" + PivotTableUtils.formatDoubleForStep(high, params.binSize);
            ret.add(elt);
        }
        return ret;
    }
}
