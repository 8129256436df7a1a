/*
 * Counts valid values per bin by adding 1.0 to the destination cell for each one. Finite doubles
 * and non-empty strings count, while NaN, infinities, null and empty strings only mark the output
 * tensor as having nulls.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.Aggregation;

import java.io.IOException;

public class CountAggregator extends DoubleAggregator {
    private static final String ERROR_MESSAGE = "";

    public CountAggregator(Aggregation req, int[] numsBins) {
        super(req, numsBins, ERROR_MESSAGE);
    }

    public CountAggregator(Aggregation req, int bins) {
        super(req, bins, ERROR_MESSAGE);
    }

    public CountAggregator(Aggregation req) {
        super(req, ERROR_MESSAGE);
    }

    @Override
    public void handleBlock(
            ColumnBlock block, int offset, int length, int[] binNums, int[] binAxises,
            boolean[] filtered, boolean foldAggregation)
            throws IOException {
        int blockIdx = offset;
        int bound = length;
        while (blockIdx < bound) {
            // A null filter keeps every row; otherwise only rows whose flag is true are counted.
            if (filtered == null || filtered[blockIdx]) {
                if (blockHasValidValue(block, blockIdx)) {
                    int[] vBinIdx = extractDestBin(blockIdx, binNums, binAxises);
                    // A row whose destination bin cannot be resolved is skipped without marking a
                    // null.
                    if (vBinIdx != null) {
                        super.handle(1.0, vBinIdx, foldAggregation);
                    }
                } else {
                    getOutDT().hasNullValues = true;
                }
            }

            blockIdx++;
        }
    }

    private boolean blockHasValidValue(ColumnBlock block, int idx) {
        if (block == null) {
            // With no block there is no value to check, so every kept row counts.
            return true;
        } else {
            if (block.doubles != null) {
                return Double.isFinite(block.doubles[idx]);
            } else {
                // Non-numeric blocks are read as strings, and an empty or null string is treated
                // as missing.
                String value = block.getAsStringSlow(idx);
                return validString(value);
            }
        }
    }

    @Override
    protected void handle(Object value, int[] binAxises, boolean foldAggregation) throws IOException {
        if (value == null || !validString(value.toString())) {
            getOutDT().hasNullValues = true;
        } else {
            // The value itself is dropped, and 1.0 is passed on in its place.
            super.handle(1.0, binAxises, foldAggregation);
        }
    }

    @Override
    protected void handle(double value, int[] binAxises, boolean foldAggregation) throws IOException {
        if (!Double.isFinite(value)) {
            getOutDT().hasNullValues = true;
        } else {
            super.handle(1.0, binAxises, foldAggregation);
        }
    }

    private boolean validString(String str) {
        return str != null && !str.isEmpty();
    }
}
