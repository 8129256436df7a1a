/*
 * Gives every distinct numeric value its own bin, with bin 0 reserved for missing values.
 * Observation gives each new value the next index and keeps map (value to index) and list (index
 * to value) in step, so a value's position in list equals its bin index. getBins looks values up
 * in map, and getAxisElts walks list in that order. Every value later passed to getBins must have
 * been observed first.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumericalNotBinnedAxisHandler implements AxisHandler {

    List<Double> list = new ArrayList<>();
    Map<Double, Integer> map = new HashMap<>();
    private final Column col;

    public NumericalNotBinnedAxisHandler(Column col) {
        this.col = col;
        // This seeds bin 0 for missing values; Double.equals treats NaN as equal to itself, so NaN
        // works as a HashMap key.
        map.put(Double.NaN, 0);
        list.add(Double.NaN);
    }

    @Override
    public void observe(Row row) {
        String v = row.get(col);
        if (v == null || v.isEmpty()) return;
        double dv = Double.NaN;
        try {
            dv = Double.parseDouble(v);
        } catch(Exception e) {}
        // Only NaN is skipped on this path, so text that parses to an infinity gets its own bin.
        if (Double.isNaN(dv)) return;

        Integer bin = map.get(dv);
        if (bin == null) {
            // The size before insertion becomes the new index: with NaN and 2.5 already present,
            // 7.0 gets bin 2.
            bin = map.size();
            map.put(dv, bin);
            list.add(dv);
        }
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        // Only double-typed blocks are accepted. The bin-count check runs once per block with the
        // count from before that block, so one block can add many bins before a later call raises.
        switch (block.getMemoryType()) {
            case DOUBLE:
                // Raises error before reading this block if there are already too many bins
                BinsAndTensorsSafetyChecks.failIfTooManyBinsOnSingleAxis(null, map.size());

                for (int i = 0; i < block.doubles.length; i++) {
                    if (filters != null && !filters[i]) continue;
                    double v = block.doubles[i];
                    if (Double.isNaN(v) || Double.isInfinite(v)) continue;
                    // Boxed keys compare with Double.equals, so 0.0 and -0.0 land in different
                    // bins.
                    Integer bin = map.get(v);
                    if (bin == null) {
                        bin = map.size();
                        map.put(v, bin);
                        list.add(v);
                    }
                }
                break;

            default:
                throw new UnsupportedOperationException("Unbinned axis on " + block.getMemoryType() + " is not supported");
        }
    }

    @Override
    public int getNbBins() {
        return map.size();
    }

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); ++i) {
            if (filters != null && !filters[i]) {
                ret[i] = 0;
                continue;
            }

            double v = block.doubles[i];
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                ret[i] = 0; // Non-values are aggregated in the ___dku_no_value___ bin
            } else {
                Integer bin = map.get(v);
                if (bin == null) {
                    // A finite value that was never observed has no bin and stops processing with
                    // an Error.
                    throw new Error("Bin not found for value -->" + v + "<--");
                }
                ret[i] = bin;
            }
        }
    }

    @Override
    public List<AxisElt> getAxisElts() {
        List<AxisElt> ret = new ArrayList();
        for (double d : list) {
            NumericalAxisElt elt = new NumericalAxisElt();
            if (Double.isNaN(d)) {
                elt.label = "___dku_no_value___";
                // The missing-value bin gets sortValue 0.0, so a natural numerical sort places it
                // among values near zero.
                elt.sortValue = 0.0;
            } else {
                elt.label = "" + PivotTableUtils.formatDouble(d);
                elt.sortValue = d;
            }
            ret.add(elt);
        }
        return ret;
    }
}
