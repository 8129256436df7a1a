/*
 * Bins a column into categories for a pivot axis, working on column blocks. observe gives each
 * distinct value, as a string, the next bin number in first-seen order; getBins then maps each
 * record to that number, and getAxisElts lists the labels in bin order. Every value passed to
 * getBins must have been seen by observe first, with the same formatting, or an Error is thrown.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class AnumAxisHandler implements AxisHandler {
    /**
     * Labels by bin number: list.get(bin) is the label that map gives that bin, and both grow
     * together. For example, values b, a, b give map {b=0, a=1} and list [b, a].
     */
    List<String> list = new ArrayList<>();
    Map<String, Integer> map = new HashMap<>();

    private LinoMetaFile.ColumnHeader col;

    public AnumAxisHandler(LinoMetaFile.ColumnHeader col) {
        this.col = col;
    }

    @Override
    public void observe(Row row) {
        // Only block-based observation is supported.
        throw new UnsupportedOperationException("Axis handler on rows directly");
    }

    private String getValueForDouble(double x) {
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            // NaN and infinite values map to the no-value label
            return "___dku_no_value___";
        }
        // Temporal columns go through formatTemporal with their real type and other numbers
        // through formatDouble, so values that format to the same string share one bin.
        if (col != null && col.realType != null && col.realType.isTemporal()) {
            return PivotTableUtils.formatTemporal(x, col.realType);
        } else {
            return PivotTableUtils.formatDouble(x);
        }
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        // Only checked before observing the block, so the bin count may exceed the limit by one block.
        BinsAndTensorsSafetyChecks.failIfTooManyBinsOnSingleAxis(null, map.size());

        switch (block.getMemoryType()) {
            case DOUBLE:
                // DOUBLE blocks iterate the doubles array and STRING blocks use nbRecords();
                // filtered-out records never create a bin.
                for (int i = 0; i < block.doubles.length; i++) {
                    if (filters != null && !filters[i]) {
                        continue;
                    }
                    String v = getValueForDouble(block.doubles[i]);
                    Integer bin = map.get(v);
                    if (bin == null) {
                        // A new bin number equals the current size, so bins run 0, 1, 2 and so on
                        // without gaps.
                        bin = map.size();
                        map.put(v, bin);
                        list.add(v);
                    }
                }
                break;
            case STRING:
                for (int i = 0; i < block.nbRecords(); i++) {
                    if (filters != null && !filters[i]) {
                        continue;
                    }
                    String v = block.getAsStringSlow(i);
                    Integer bin = map.get(v);
                    if (bin == null) {
                        bin = map.size();
                        map.put(v, bin);
                        list.add(v);
                    }
                }
                break;
            default:
                throw new NotImplementedException();
        }
    }

    @Override
    public int getNbBins() {
        return map.size();
    }

    @Override
    public void getBins(ColumnBlock block, int[] ret, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); i++) {
            String v;
            switch (block.getMemoryType()) {
                case DOUBLE:
                    v = getValueForDouble(block.doubles[i]);
                    break;
                case STRING:
                    v = block.getAsStringSlow(i);
                    break;
                default:
                    throw new NotImplementedException();
            }
            // Filtered records are still formatted, but they get bin 0 without any lookup, so
            // their ret entry is not a real bin.
            if (filters != null && !filters[i]) {
                ret[i] = 0;
            } else {
                Integer bin = map.get(v);
                if (bin == null) {
                    // Any value that observe never saw is fatal, for example in a block that was
                    // not observed before.
                    throw new Error("Bin not found for value -->" + v + "<--");
                }
                ret[i] = bin;
            }
        }
    }

    @Override
    public List<AxisElt> getAxisElts() {
        List<AxisElt> ret = new ArrayList<>();
        for (String label : list) {
            AxisElt elt = new AxisElt();
            elt.label = label;
            ret.add(elt);
        }
        return ret;
    }
}
