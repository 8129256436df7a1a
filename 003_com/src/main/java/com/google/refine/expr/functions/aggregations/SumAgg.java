/*
 * A sum that also works as an aggregation. Each call first tries the plain math Sum over the
 * arguments. If that throws, the same arguments go to the aggregated path of the parent class. The
 * documentation appends Sum's own examples after the aggregation example.
 */
package com.google.refine.expr.functions.aggregations;

import com.google.refine.expr.functions.math.Sum;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.Properties;

public class SumAgg extends AggregatedFunction {

    @Override
    public Object call(Properties bindings, Object[] args) {
        try {
        return new Sum().call(bindings, args);
        } catch (Exception e) {
            return super.call(bindings, args);
        }

    }

    @Override
    public Documentation getDocumentation() {

        Documentation doc = new Documentation(
                "GREL.FUNCTION.SumAgg.DOCUMENTATION",
                "Returns the sum of an expression (aggregated or not)"
        ).withParams("column c | array a").withReturns("number").withCategory(
                "GREL.FUNCTIONS.CATEGORY.AGGREGATIONS",
                "Aggregations"
        ).withExample(
                Example.with("ColumnA + 10").returns("sum of all ColumnA values after adding 10 to each")
        );
        doc.examples.addAll(new Sum().getDocumentation().examples);
        return doc;
    }

    @Override
    public String prettyName() {
        return "sum";
    }

}
