/*
 * Builds the axis elements for a numerical axis whose values are already integer bin ids, and maps
 * each id to an element index. Custom mode takes its elements from the validated custom bins. The
 * natural order emits one element for every id between the smallest and largest, and the other
 * order emits one element per value in the order given. FIXED_NB and FIXED_SIZE turn a bin id back
 * into its numeric interval, either from histogram parameters derived from the column stats or
 * from the bin size. An optional total bin is appended last, and assign resolves an id either by
 * its offset from minVal or through the map, depending on natural.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.EmptyCustomBinsException;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.BinUtils;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BinnedNumericalAxisBinner implements LongAxisBinner {

    /**
     * Bounds of the id range in natural mode; they stay 0 in the custom and non-natural paths.
     */
    private long maxVal;
    private long minVal;
    private final List<AxisElt> elts = new ArrayList<AxisElt>();
    /**
     * Bin id to element index, filled only in the non-natural path.
     */
    private final HashMap<Long, Integer> map = new HashMap<Long, Integer>();
    private boolean natural;
    private NumericalAxisElt allBin;

    public BinnedNumericalAxisBinner(NullableLongArrayList values, AxisDef def, BasicStatsBuilder.BasicStats stats, boolean natural, boolean generateTotalBin) {
        // With no values the binner has no elements and no total bin, and natural stays false.
        if (values.isEmpty()) {
            return;
        }

        if (def.numParams.mode.equals(NumericalAxisParams.BinningMode.CUSTOM)) {
            // Custom bins are kept in the order of customBinValues
            this.natural = true;
            BasicStatsBuilder.ColStats colStats = stats.columnStats.get(def.column);
            elts.addAll(PivotUtils.getCustomBinsAxisElts(PivotUtils.getValidatedCustomBins(def), colStats.minValue, colStats.maxValue));
            if (generateTotalBin) {
                allBin = new NumericalAxisElt();
                allBin.max = Double.MAX_VALUE;
                allBin.min = -Double.MAX_VALUE;
                allBin.sortValue = Double.MAX_VALUE;
                allBin.binIndex = elts.size();
                allBin.label = "___dku_total_value___";
                elts.add(allBin);
            }
            return;
        }

        this.natural = natural;

        if (natural) {
            if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
                long[] fixedNbRange = computeFixedNbRangeFromStats(def, stats);
                if (fixedNbRange != null) {
                    // The range is widened to include every bin the column's min and max fall
                    // into, so bins between the stats bounds appear even when no value lands in
                    // them.
                    this.minVal = Math.min(fixedNbRange[0], values.min());
                    this.maxVal = Math.max(fixedNbRange[1], values.max());
                } else {
                    this.minVal = values.min();
                    this.maxVal = values.max();
                }
            } else {
                this.minVal = values.min();
                this.maxVal = values.max();
            }
            int cnt = 0;
            // The range is inclusive and has no gaps: with minVal 3 and maxVal 6 this builds four
            // elements indexed 0 to 3, and assign(5) later returns 2.
            for (long i = minVal; i <= maxVal; i++) {
                AxisElt elt = createNumericalBin(def, stats, i);
                elt.binIndex = cnt++;
                elts.add(elt);
            }
        } else {
            for (int i = 0; i < values.size(); i++) {
                long val = values.get(i);
                // A repeated id adds another element, and the map keeps the position of its last
                // occurrence.
                map.put(val, i);
                AxisElt elt = createNumericalBin(def, stats, val);
                elt.binIndex = i;
                elts.add(elt);
            }
        }

        // The total bin spans the whole double range, and its MAX_VALUE sort value places it after
        // every real bin.
        if (generateTotalBin) {
            allBin = new NumericalAxisElt();
            allBin.max = Double.MAX_VALUE;
            allBin.min = -Double.MAX_VALUE;
            allBin.sortValue = Double.MAX_VALUE;
            allBin.binIndex = elts.size();
            allBin.label = "___dku_total_value___";
            elts.add(allBin);
        }
    }

    // Bin range covered by the column stats, or null if the stats are missing or NaN
    private static long[] computeFixedNbRangeFromStats(AxisDef def, BasicStatsBuilder.BasicStats stats) {
        // Null means the range cannot be derived, and the caller then falls back to the values'
        // own min and max.
        if (stats == null || stats.columnStats == null || def.column == null) return null;

        BasicStatsBuilder.ColStats minmax = stats.columnStats.get(def.column);
        if (minmax == null || Double.isNaN(minmax.minValue) || Double.isNaN(minmax.maxValue) || def.numParams.nbBins <= 0) return null;

        BinUtils.HistogramParams histogramParams = BinUtils.getHistogramParams(def.numParams.niceBounds, def.numParams.nbBins, minmax.minValue, minmax.maxValue);
        final long minBin = toFixedNbBin(histogramParams, def.numParams.nbBins, minmax.minValue);
        final long maxBin = toFixedNbBin(histogramParams, def.numParams.nbBins, minmax.maxValue);

        // An inverted range is treated the same as missing stats.
        if (maxBin < minBin) return null;
        return new long[] { minBin, maxBin };
    }

    private static long toFixedNbBin(BinUtils.HistogramParams histogramParams, int configuredNbBins, double value) {
        // Scales the value into [0, nbBins): with fixedMin 0, fixedMax 100 and 10 bins, 37 gives
        // floor(0.1 * 37) = 3, while 100 gives 10 and is clamped to 9 so the top edge falls in the
        // last bin.
        final long bin = (long) Math.floor((configuredNbBins / (histogramParams.fixedMax - histogramParams.fixedMin)) * (value - histogramParams.fixedMin));
        if (bin < 0) return 0;
        return Math.min(bin, configuredNbBins - 1L);
    }

    @Override
    public int assign(Long val) {
        // A null value means the total bin, so this case needs a binner built with
        // generateTotalBin.
        if (val == null) {
            return allBin.binIndex;
        } else if (natural) {
            return (int) (val - minVal);
        } else {
            // val must be one of the constructor's ids; an unknown id makes the lookup null, and
            // unboxing it throws.
            return map.get(val);
        }
    }

    private static AxisElt createNumericalBin(AxisDef def, BasicStatsBuilder.BasicStats stats, long binVal) {
        // FIXED_NB derives its histogram parameters again from the column stats for each bin, so
        // those stats must contain the axis column.
        if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
            BasicStatsBuilder.ColStats minmax = stats.columnStats.get(def.column);
            BinUtils.HistogramParams histogramParams = BinUtils.getHistogramParams(def.numParams.niceBounds, def.numParams.nbBins, minmax.minValue, minmax.maxValue);
            return createFixedNbNumericalBin(histogramParams, binVal);
        } else if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
            return createFixedSizeNumericalBin(def, binVal);
        } else if (def.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
            return createCustomNumericalBins(def, binVal);
        } else {
            throw new RuntimeException("Cannot handle non binned axis here");
        }
    }

    private static AxisElt createFixedNbNumericalBin(BinUtils.HistogramParams histogramParams, long binVal) {
        NumericalAxisElt elt = new NumericalAxisElt();

        // With fixedMin 0 and step 10, bin 3 covers 30 to 40.
        double start = histogramParams.fixedMin + (binVal * histogramParams.step);
        double end = histogramParams.fixedMin + ((binVal + 1) * histogramParams.step);

        fillAxisElt(elt, start, end);
        return elt;
    }

    private static AxisElt createFixedSizeNumericalBin(AxisDef def, long binVal) {
        NumericalAxisElt elt = new NumericalAxisElt();

        // Bins are anchored at zero: with binSize 5, bin -2 covers -10 to -5.
        double start = binVal * def.numParams.binSize;
        double end = (binVal + 1) * def.numParams.binSize;

        fillAxisElt(elt, start, end);
        return elt;
    }

    private static AxisElt createCustomNumericalBins(AxisDef def, long binVal) {
        NumericalAxisElt elt = new NumericalAxisElt();

        int index = (int) binVal;
        List<Double> customBins = def.numParams.customBinValues;

        double start, end;
        // n boundaries define n + 1 intervals: with [10, 20], index 0 is -infinity to 10, index 1
        // is 10 to 20, and index 2 is 20 to +infinity.
        if (customBins == null || customBins.isEmpty()) {
            throw new EmptyCustomBinsException("Please add some custom bins to your dimension.");
        } else if (index == 0) {
            start = Double.NEGATIVE_INFINITY;
            end = customBins.get(0);
        } else if (index == customBins.size()) {
            start = customBins.get(customBins.size() - 1);
            end = Double.POSITIVE_INFINITY;
        } else {
            start = customBins.get(index - 1);
            end = customBins.get(index);
        }
        fillAxisElt(elt, start, end);
        return elt;
    }

    private static void fillAxisElt(NumericalAxisElt elt, double start, double end) {
        elt.max = end;
        elt.min = start;
        elt.label = start + " - " + end;
        // With an infinite bound the midpoint is also infinite; for -infinity to 10 the sort value
        // is -infinity, which keeps the open first bin first.
        elt.sortValue = (start + end) / 2.0;
    }

    @Override
    public AxisElt getOtherBin() {
        // Values are never put in an others bin on this axis.
        return null;
    }

    @Override
    public List<AxisElt> getAxisElts() {
        return elts;
    }
}
