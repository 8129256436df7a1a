/*
 * Declares the percentile aggregation, the only one here documented with a second argument, the
 * percentile in (0, 100]; a direct call gets the inherited error.
 */
package com.google.refine.expr.functions.aggregations;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

public class PercentileAgg extends AggregatedFunction {

    @Override
    public Documentation getDocumentation() {
        // The example passes 90 as the percentile, documented as the 90th percentile of the
        // column.
        return new Documentation(
                "GREL.FUNCTION.PercentileAgg.DOCUMENTATION",
                "Returns the given percentile, in (0, 100], of an expression over the rows"
        ).withParams("column c, number percentile").withReturns("number").withCategory(
                "GREL.FUNCTIONS.CATEGORY.AGGREGATIONS",
                "Aggregations"
        ).withExample(
                Example.with("ColumnA", "90").returns("90th percentile of ColumnA")
        );
    }

    @Override
    public String prettyName() {
        // Printed calls use the shared UdafUtils.PERCENTILE constant.
        return UdafUtils.PERCENTILE;
    }
}
