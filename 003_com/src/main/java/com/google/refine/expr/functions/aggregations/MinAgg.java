package com.google.refine.expr.functions.aggregations;

import com.google.refine.expr.functions.math.Min;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.Properties;

/**
 * This acts as a proxy. If called as an aggregation fun with 1 param, it will be aggregated. 
 * If called as an aggregation fun with several args then it is used as math min fun.
 *
 */
public class MinAgg extends AggregatedFunction {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // Two or more arguments act as a plain min over those arguments. A single argument (a
        // column) goes through the aggregation in the superclass.
        if (args.length > 1) {
            return new Min().call(bindings, args);
        }

        return super.call(bindings, args);
    }

    @Override
    public Documentation getDocumentation() {

        Documentation doc = new Documentation(
                "GREL.FUNCTION.MinAgg.DOCUMENTATION",
                new Min().getDocumentation().description
        ).withParams("column c | a, b ...").withReturns("number or string").withCategory(
                "GREL.FUNCTIONS.CATEGORY.AGGREGATIONS",
                "Aggregations"
        ).withExample(
                Example.with("ColumnA").returns("global minimum of ColumnA")
        );
        // Min's own examples follow the column example, so the docs cover both calling forms.
        doc.examples.addAll(new Min().getDocumentation().examples);
        return doc;
    }

    @Override
    public String prettyName() {
        return "min";
    }

}
