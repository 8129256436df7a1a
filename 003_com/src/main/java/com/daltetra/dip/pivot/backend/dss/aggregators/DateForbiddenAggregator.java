/*
 * Rejects date columns before any double aggregation runs and passes every other block to
 * DoubleAggregator.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.Aggregation;

import java.io.IOException;

/**
 * Handles DoubleAggregator exception logic if the column in aggregation is a date type
 */
public class DateForbiddenAggregator extends DoubleAggregator {
    private static final String ERROR_MESSAGE = "Cannot aggregate Date values.";
    /**
     * The constructors are protected, so only subclasses, each with its own message, build this
     * class.
     */
    protected DateForbiddenAggregator(Aggregation req, int[] numsBins, String errorMessage) {
        super(req, numsBins, errorMessage);
    }

    protected DateForbiddenAggregator(Aggregation req, int bins, String errorMessage) {
        super(req, bins, errorMessage);
    }

    protected DateForbiddenAggregator(Aggregation req, String errorMessage) {
        super(req, errorMessage);
    }

    @Override
    public void handleBlock(ColumnBlock block, int offset, int length,
                            int[] binNums, int[] binAxises,
                            boolean[] filtered, boolean foldAggregation) throws IOException {
        // The date check uses this class's fixed message, not the errorMessage given to the
        // constructor, and fails the whole block before any row is processed.
        if(block.realType == Type.DATE){
            throw new IOException(ERROR_MESSAGE);
        } else {
            super.handleBlock(block, offset, length, binNums, binAxises, filtered, foldAggregation);
        }
    }
}
