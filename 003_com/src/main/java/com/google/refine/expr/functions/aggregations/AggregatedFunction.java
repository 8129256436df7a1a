package com.google.refine.expr.functions.aggregations;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * A function that aggregates a column over the rows of a group. Its value is the one set on the
 * call by the chart aggregators (FunctionCallExpr.getValueForRow); called directly, it has no
 * rows to aggregate.
 */
public abstract class AggregatedFunction implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        return new EvalError(prettyName() + " is an aggregation: it can only be computed in an aggregated formula");
    }

    /**
     * The name under which the call is printed back as formula text.
     */
    public abstract String prettyName();
}
