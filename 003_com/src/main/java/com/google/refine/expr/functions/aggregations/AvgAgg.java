/*
 * Declares the average aggregation: it supplies only its documentation and printed name, while a
 * direct call gets the inherited error.
 */
package com.google.refine.expr.functions.aggregations;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

public class AvgAgg extends AggregatedFunction {

    @Override
    public Documentation getDocumentation() {
        // The example's result text describes the outcome rather than giving a value.
        return new Documentation(
                "GREL.FUNCTION.AvgAgg.DOCUMENTATION",
                "Returns the average of an expression over the rows"
        ).withParams("column c").withReturns("number").withCategory(
                "GREL.FUNCTIONS.CATEGORY.AGGREGATIONS",
                "Aggregations"
        ).withExample(
                Example.with("ColumnA").returns("average of ColumnA")
        );
    }

    @Override
    public String prettyName() {
        // Printed calls use the shared UdafUtils.AVG constant.
        return UdafUtils.AVG;
    }
}
