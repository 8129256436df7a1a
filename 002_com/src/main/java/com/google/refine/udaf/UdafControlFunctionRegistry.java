/*
 * Builds one shared function registry for aggregation formulas: it copies every function and
 * control from the GREL registry, then adds the aggregation functions under the names defined in
 * UdafUtils. The copying runs once, from the private constructor that the eagerly created static
 * instance calls, so callers reach the combined mapping only through getInstance.
 */
package com.google.refine.udaf;

import com.google.refine.expr.functions.aggregations.AvgAgg;
import com.google.refine.expr.functions.aggregations.CountAgg;
import com.google.refine.expr.functions.aggregations.CountdAgg;
import com.google.refine.expr.functions.aggregations.MaxAgg;
import com.google.refine.expr.functions.aggregations.MedianAgg;
import com.google.refine.expr.functions.aggregations.MinAgg;
import com.google.refine.expr.functions.aggregations.PercentileAgg;
import com.google.refine.expr.functions.aggregations.StdevAgg;
import com.google.refine.expr.functions.aggregations.StdevPopAgg;
import com.google.refine.expr.functions.aggregations.SumAgg;
import com.google.refine.expr.functions.aggregations.VarAgg;
import com.google.refine.expr.functions.aggregations.VarPopAgg;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.GrelControlFunctionRegistry;

public class UdafControlFunctionRegistry extends ControlFunctionRegistry {

    /**
     * Created when the class loads, so all registration has finished before getInstance can hand
     * the instance out.
     */
    private static final UdafControlFunctionRegistry INSTANCE = new UdafControlFunctionRegistry();

    public static UdafControlFunctionRegistry getInstance() {
        return INSTANCE;
    }

    private UdafControlFunctionRegistry() {
        registerFunctions();
    }

    /**
     * The aggregation names are registered after the GREL copy, so where a name repeats, the
     * aggregation registration comes last; what registerFunction does with a repeated name is
     * decided in the parent class.
     */
    @Override
    public void registerFunctions() {

        // Register all the GREL function first.
        GrelControlFunctionRegistry.getInstance()
                .getFunctionMapping().forEach(d -> registerFunction(d.getKey(), d.getValue()));
        // Controls are copied in a second pass, read from the same GREL singleton as the
        // functions.
        GrelControlFunctionRegistry.getInstance()
                .getControlMapping().forEach(d -> registerControl(d.getKey(), d.getValue()));

        // Register the aggregation functions
        registerFunction(UdafUtils.SUM, new SumAgg());
        registerFunction(UdafUtils.AVG, new AvgAgg());
        registerFunction(UdafUtils.MAX, new MaxAgg());
        registerFunction(UdafUtils.MIN, new MinAgg());
        registerFunction(UdafUtils.COUNT, new CountAgg());
        registerFunction(UdafUtils.STDEV, new StdevAgg());
        registerFunction(UdafUtils.STDEV_POPULATION, new StdevPopAgg());
        registerFunction(UdafUtils.VARIANCE, new VarAgg());
        registerFunction(UdafUtils.VARIANCE_POPULATION, new VarPopAgg());
        registerFunction(UdafUtils.COUNTD, new CountdAgg());
        registerFunction(UdafUtils.PERCENTILE, new PercentileAgg());
        registerFunction(UdafUtils.MEDIAN, new MedianAgg());
    }
}
