/*
 * Helpers for formulas that aggregate column data. They decide whether a parsed call can run as a
 * native aggregation, turn such a call into an Aggregation with its column and percentile, and
 * read the current row's cell from column blocks held in the evaluation bindings. Reading a cell
 * needs two binding entries: the row index under UDAF_BINDING_KEY and a map from column name to
 * block under UDAF_COLUMNS_BLOCKS_KEY. When either is absent, the getters return the caller's
 * default. Other helpers give custom aggregators their reader and block index, merge non-null
 * counts across aggregators, count aggregation calls in a formula tree and check argument counts.
 */
package com.google.refine.udaf;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractCustomAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.PercentilesAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.SimpleCustomAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.google.refine.expr.ArgsEvaluable;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.functions.aggregations.AggregatedFunction;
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
import com.google.refine.expr.functions.arrays.ArgsToArray;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

public class UdafUtils {

    /**
     * Binding key whose value is the current row index; the getters below cast it to int.
     */
    public static final String UDAF_BINDING_KEY = "UDAF_BINDING_KEY";
    /**
     * Binding key whose value is expected to be a Map from column name to ColumnBlock.
     */
    public static final String UDAF_COLUMNS_BLOCKS_KEY = "UDAF_COLUMNS_BLOCKS_KEY";
    public static final String COLUMN_MUST_BE_USED_INSIDE_AGGREGATIONS = "Columns must be used inside aggregations.";
    /**
     * Formula names of the aggregation functions; the registry registers each aggregation class
     * under one of these.
     */
    public static final String AVG = "avg";
    public static final String STDEV = "stdev";
    public static final String STDEV_POPULATION = "stdevp";
    public static final String VARIANCE = "var";
    public static final String VARIANCE_POPULATION = "varp";
    public static final String COUNT = "count";
    public static final String MIN = "min";
    public static final String SUM = "sum";
    public static final String MAX = "max";
    public static final String MEDIAN = "median";
    public static final String COUNTD = "countd";
    public static final String PERCENTILE = "percentile";

    public interface GetValueForRow {
        Object apply(int rowIdx);
    }


    /**
     * Sum and avg qualify only with no argument or a single argument that is neither an array call
     * nor a literal. Min and max need exactly one argument of any kind. Any other
     * AggregatedFunction qualifies without an argument check. For example, sum("x") fails because
     * its argument is a literal.
     */
    public static boolean isUdafAggregation(FunctionCallExpr evaluable) {
        if (evaluable._function instanceof AggregatedFunction) {
            // aggregation function
            if (evaluable._function instanceof SumAgg || evaluable._function instanceof AvgAgg) {
                // must contains only one numeric column (no multiplication for example)
                return isUdafEvaluable(evaluable._args);
            } else if (evaluable._function instanceof MinAgg || evaluable._function instanceof MaxAgg) {
                return isMinMaxUdaf(evaluable._args);
            } else return true;
        }
        return false;
    }


    /**
     * Evaluables that are not calls are never aggregations, and the instanceof test guards the
     * cast.
     */
    public static boolean isAggFunction(Evaluable evaluable) {
        return evaluable instanceof FunctionCallExpr && isUdafAggregation((FunctionCallExpr) evaluable);
    }


    public static boolean isMinMaxUdaf(Evaluable[] args) {
        // can apply aggregation function to string too
        return args.length == 1;
    }


    public static boolean isUdafEvaluable(Evaluable[] args) {
        // allow at most one parameter, which must be neither an array nor a string literal
        return
                args.length <= 1 &&
                        !(
                                args.length == 1 // check arrays
                                        && (args[0] instanceof FunctionCallExpr
                                        && ((FunctionCallExpr) args[0])._function instanceof ArgsToArray)) &&
                        !(args.length == 1 // check strings
                                && (args[0] instanceof LiteralExpr));
    }


    // return true if array of several arguments or an array or a string, isn't 100% accurate
    public static boolean isGRELFormula(Object[] args) {
        // A single null argument or a single number gives false; several arguments of any kind
        // give true.
        return
                args.length > 1 ||
                        (args.length == 1 && args[0] != null && args[0].getClass().isArray()) ||
                        (args.length == 1 && (args[0] instanceof String));
    }


    /**
     * The first referenced column's header supplies the type, which matters only for min and max.
     * A column without a header leaves the type null, and null selects the object variants. For
     * percentile, the second argument is also evaluated and validated. The evaluable must be a
     * FunctionCallExpr, or the cast throws.
     */
    public static Aggregation buildAggregation(Evaluable evaluable, LinoReader linoReader) {
        String column = extractColumnForAggregation(evaluable);
        Optional<LinoMetaFile.ColumnHeader> columnHeader = linoReader.getColHeaderOptional(column);
        Type columnType = columnHeader.map(ch -> ch.realType).orElse(null);
        Aggregation aggregation = new Aggregation(getAggrFunction((FunctionCallExpr) evaluable, columnType), column);
        if (aggregation.function == Aggregation.Function.PERCENTILE) {
            aggregation.percentile = extractPercentile((FunctionCallExpr) evaluable);
            PercentilesAggregator.percentileValueCheck(aggregation.percentile);
        }
        return aggregation;
    }


    // return the first column referenced by the formula, or null if there is none
    public static String extractColumnForAggregation(Evaluable evaluable) {
        List<String> columns = new ArrayList<>();
        // Only the first name in the collected list is returned, so any further columns in the
        // formula are ignored.
        Expression.getVariablesRec(evaluable, columns, false);
        if (!columns.isEmpty()) {
            return columns.iterator().next();
        }
        return null;
    }


    /**
     * Only custom aggregators need the reader and the block index; other aggregators are left
     * unchanged.
     */
    public static void setBlocksIfCustomAggregation(AbstractAggregator<?> aggregator, LinoReader linoReader, int blockIdx) {
        if (aggregator instanceof AbstractCustomAggregator) {
            ((AbstractCustomAggregator) aggregator).linoReader = linoReader;
            ((AbstractCustomAggregator) aggregator).setBlockIdx(blockIdx);
        }
    }


    /**
     * For each slot, keeps the largest non-null count seen in this aggregator and in each of its
     * other aggregators. For example, own counts [2, 5] and another aggregator's [4, 1] become [4,
     * 5]. The other aggregators' arrays are indexed up to this aggregator's length.
     */
    public static void mergeOtherAggregators(AbstractAggregator<?> aggregator, LongDataList countList) {
        if (aggregator instanceof SimpleCustomAggregator) {
            SimpleCustomAggregator scAgg = (SimpleCustomAggregator) aggregator;
            scAgg.otherAggregators.forEach(agg -> {
                        for (int i = 0; i < aggregator.getOutDT().nonNullCounts.length; i++) {
                            aggregator.getOutDT().nonNullCounts[i] = Math.max(agg.getOutDT().nonNullCounts[i], aggregator.getOutDT().nonNullCounts[i]);
                        }
                    }
            );
            scAgg.countList = countList;
            // This keeps the aggregator's own flag. It becomes true when it or some other
            // aggregator saw nulls.
            aggregator.getOutDT().hasNullValues |= scAgg.otherAggregators.stream().anyMatch(agg -> agg.getOutDT().hasNullValues);
        }
    }


    /**
     * Returns null when no block map is bound or the map has no entry for the column; the raw cast
     * relies on the binding holding a Map.
     */
    public static ColumnBlock getColumnBlock(Properties bindings, String columnName) {
        if (bindings.containsKey(UDAF_COLUMNS_BLOCKS_KEY)) {
            // extract the column blocks from the binding contained Map<String, ColumnBlock>
            Map<String, ColumnBlock> columnBlocks = (Map) bindings.get(UDAF_COLUMNS_BLOCKS_KEY);
            return columnBlocks.get(columnName);
        }
        return null;
    }


    /**
     * Returns the default unless both the row index and a block are present; the block's memory
     * type then decides how the cell is read.
     */
    public static Object getColumnValue(Properties bindings, ColumnBlock optionalBlock, Object defaultValue ) {
        if (bindings.containsKey(UDAF_BINDING_KEY) && optionalBlock != null) {
            int currentRowIndex = (int) bindings.get(UDAF_BINDING_KEY);
            switch (optionalBlock.getMemoryType()) {
                // Double-backed cells mark missing values as NaN. Date-typed columns are converted
                // from their numeric form into date values, and any other number comes back as a
                // Double.
                case DOUBLE:
                    double aDouble = optionalBlock.doubles[currentRowIndex];
                    if (Double.isNaN(aDouble))
                        return defaultValue;
                    if (optionalBlock.realType == Type.DATE)
                        return DKUFormulaUtils.asDate(aDouble, true, null);
                    if (optionalBlock.realType == Type.DATEONLY)
                        return DKUFormulaUtils.asDateOnly(aDouble, true, null);
                    if (optionalBlock.realType == Type.DATETIMENOTZ)
                        return DKUFormulaUtils.asDatetimeNoTz(aDouble, true, null);
                    return aDouble;
                // Every non-double memory type is read through the string accessor, and a null
                // cell falls back to the default.
                default:
                    String col = optionalBlock.getAsStringSlow(currentRowIndex);
                    return col == null ? defaultValue : col;
            }
        }
        return defaultValue;
    }


    /**
     * Same gating as getColumnValue, but the cell is always read as a string, whatever the memory
     * type.
     */
    public static String getStrColumnValue(Properties bindings, ColumnBlock optionalBlock, String defaultValue) {
        if ((bindings.containsKey(UDAF_BINDING_KEY) && optionalBlock != null)) {
            int currentRowIndex = (int) bindings.get(UDAF_BINDING_KEY);
            String col = optionalBlock.getAsStringSlow(currentRowIndex);
            return col == null ? defaultValue : col;
        }
        return defaultValue;
    }


    /**
     * Reads the doubles array directly, so it suits double-backed blocks only; NaN maps to the
     * default.
     */
    public static double getNumericColumnValue(Properties bindings, ColumnBlock optionalBlock, double defaultValue) {
        if ((bindings.containsKey(UDAF_BINDING_KEY) && optionalBlock != null)) {
            int currentRowIndex = (int) bindings.get(UDAF_BINDING_KEY);
            double aDouble = optionalBlock.doubles[currentRowIndex];
            return Double.isNaN(aDouble) ? defaultValue : aDouble;
        }
        return defaultValue;
    }


    /**
     * True when any measure in the generic, axis, color, size or tooltip lists uses the CUSTOM
     * function. Only genericMeasures has a null guard; the other lists are streamed as they are.
     */
    public static boolean hasCustomMeasures(ChartDef chartDef) {
        return Stream.of(
                        Optional.ofNullable(chartDef.genericMeasures).orElse(Collections.emptyList()),
                        chartDef.xMeasure,
                        chartDef.yMeasure,
                        chartDef.colorMeasure,
                        chartDef.sizeMeasure,
                        chartDef.tooltipMeasures)
                .flatMap(List::stream)
                .anyMatch(measureDef -> measureDef.function == Aggregation.Function.CUSTOM);
    }


    /**
     * Counts aggregation calls without descending into them, so an aggregation counts as one even
     * if others are nested inside it. For example, a call whose two arguments each hold one
     * aggregation gives 2, and a formula with no aggregation gives 0.
     */
    public static long getNumbersOfAggregations(Evaluable evaluable) {
        if (isAggFunction(evaluable))
            return 1;
        long nb = 0;
        if (evaluable instanceof ArgsEvaluable) {
            for (int i = 0; i < ((ArgsEvaluable) evaluable)._args.length; i++) {
                nb += getNumbersOfAggregations(((ArgsEvaluable) evaluable)._args[i]);
            }
        }
        return nb;
    }


    /**
     * Turns an EvalError result into a RuntimeException carrying its message, so callers get back
     * only successful values.
     */
    public static Object evaluate(Evaluable evaluable, Properties bindings) {
        Object eval = evaluable.evaluate(bindings);
        if (eval instanceof EvalError) {
            throw new RuntimeException(((EvalError) eval).message);
        }
        return eval;
    }


    public static void numberOfArgumentsChecker(FunctionCallExpr functionCallExpr) {
        // Percentile takes the expression plus the percentile value; every other function takes
        // exactly one argument.
        int expectedArguments = (functionCallExpr._function instanceof PercentileAgg) ? 2 : 1;
        // the function has the wrong number of parameters, not accepted
        if (functionCallExpr._args.length != expectedArguments) {
            // The message uses the function's registered name. For example, median called with two
            // arguments gives "median expects exactly 1 parameter(s)".
            throw new IllegalArgumentException(
                    String.format(
                            "%s expects exactly %d parameter(s)",
                            UdafControlFunctionRegistry.getInstance()
                                    .getFunctionName(functionCallExpr._function),
                            expectedArguments
                    ));
        }
    }


    /**
     * A new map is built on each call because the min and max entries depend on the column type.
     * Only DOUBLE selects numeric MIN and MAX; any other type, or null, selects the object
     * variants.
     */
    private static Aggregation.Function getAggrFunction(FunctionCallExpr evaluable, Type type) {
        Map<Class<? extends com.google.refine.grel.Function>, Aggregation.Function> map = new HashMap<>();
        map.put(SumAgg.class, Aggregation.Function.SUM);
        map.put(StdevPopAgg.class, Aggregation.Function.STDEV_POPULATION);
        map.put(StdevAgg.class, Aggregation.Function.STDEV);
        map.put(VarAgg.class, Aggregation.Function.VARIANCE);
        map.put(VarPopAgg.class, Aggregation.Function.VARIANCE_POPULATION);
        map.put(AvgAgg.class, Aggregation.Function.AVG);
        map.put(CountAgg.class, Aggregation.Function.COUNT);
        map.put(CountdAgg.class, Aggregation.Function.COUNTD);
        map.put(PercentileAgg.class, Aggregation.Function.PERCENTILE);
        map.put(MedianAgg.class, Aggregation.Function.MEDIAN);
        map.put(MaxAgg.class, (type != Type.DOUBLE) ? Aggregation.Function.OBJECT_MAX : Aggregation.Function.MAX);
        map.put(MinAgg.class, (type != Type.DOUBLE) ? Aggregation.Function.OBJECT_MIN : Aggregation.Function.MIN);
        return map
                .computeIfAbsent(
                        evaluable._function.getClass(),
                        key -> {
                            // Throwing from the mapping function makes an unmapped function class
                            // fail instead of adding a map entry.
                            throw new IllegalArgumentException("Cannot retrieve a function based on node");
                        });
    }


    /**
     * The second argument is evaluated with empty bindings, so it is expected to be a constant
     * that yields a Number. intValue truncates fractions; for example, 90.7 becomes 90.
     */
    private static int extractPercentile(FunctionCallExpr evaluable) {
        if (evaluable._args.length == 2) {
            return ((Number) evaluable._args[1].evaluate(new Properties())).intValue();
        }
        throw new IllegalArgumentException("Cannot extract percentile from formula, must contains 2 parameters ( expression, percentile (0, 100] )");
    }
}
