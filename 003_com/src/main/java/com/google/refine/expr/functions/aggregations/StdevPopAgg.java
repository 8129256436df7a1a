/*
 * Registers the population standard deviation aggregation with GREL through its documentation and
 * its name. It holds no computation and only fills in what AggregatedFunction requires.
 */
package com.google.refine.expr.functions.aggregations;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

public class StdevPopAgg extends AggregatedFunction {

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "GREL.FUNCTION.StdevPopAgg.DOCUMENTATION",
                "Returns the population standard deviation of an expression over the rows"
        ).withParams("column c").withReturns("number").withCategory(
                "GREL.FUNCTIONS.CATEGORY.AGGREGATIONS",
                "Aggregations"
        ).withExample(
                Example.with("ColumnA").returns("population standard deviation of ColumnA")
        );
    }

    @Override
    public String prettyName() {
        // The name is the UdafUtils population constant, not STDEV, so this aggregation stays
        // distinct from StdevAgg even though the two classes are otherwise alike.
        return UdafUtils.STDEV_POPULATION;
    }
}
