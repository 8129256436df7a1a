/*
 * Sum aggregation whose behaviour lives in the date-forbidding base; each constructor passes it
 * the same error message used for non-numeric input.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;

public class SumAggregator extends DateForbiddenAggregator {
    private static final String ERROR_MESSAGE = "Cannot sum non numeric values.";

    public SumAggregator(Aggregation req) {
        super(req, ERROR_MESSAGE);
    }

    public SumAggregator(Aggregation req, int [] numBins) {
        super(req, numBins, ERROR_MESSAGE);
    }

    public SumAggregator(Aggregation req, int bins) {
        super(req, bins, ERROR_MESSAGE);
    }
}
