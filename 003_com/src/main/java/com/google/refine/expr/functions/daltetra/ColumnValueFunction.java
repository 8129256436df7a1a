package com.google.refine.expr.functions.daltetra;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Function;
import com.google.refine.udaf.UdafUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a column named by its first argument, in the current row, or, with an offset argument,
 * in the row that many rows before (from the previous rows bound with the row).
 */
abstract class ColumnValueFunction implements Function {

    /** Position of the offset argument. */
    private final int offsetIndex;

    ColumnValueFunction(int offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    /** The value of the column in the row being aggregated by a chart. */
    protected abstract Object blockValue(Properties bindings, String column, Object defaultValue);

    /** The value from the text of a cell. */
    protected abstract Object cellValue(String text);

    /** The value of the column in the current row; null when empty. */
    protected Object currentValue(Properties bindings, String column) {
        String text = ExpressionUtils.getColumnString(bindings, column);
        return text == null ? null : cellValue(text);
    }

    @Override
    public Object call(Properties bindings, Object[] args) {
        String name = ControlFunctionRegistry.getFunctionName(this);
        if (args.length < 1 || args.length > offsetIndex + 1) {
            return new EvalError(name + " expects between 1 and " + (offsetIndex + 1) + " arguments");
        } else if (args[0] == null || args[0].toString().isEmpty()) {
            return new EvalError(name + " expects a column name");
        }
        String column = args[0].toString();
        Object defaultValue = offsetIndex > 1 && args.length > 1 ? args[1] : null;
        int offset = 0;
        if (args.length > offsetIndex && args[offsetIndex] != null) {
            if (!(args[offsetIndex] instanceof Number) || ((Number) args[offsetIndex]).intValue() < 0) {
                return new EvalError(name + " expects a non-negative number of rows as offset");
            }
            offset = ((Number) args[offsetIndex]).intValue();
        }
        if (bindings.containsKey(UdafUtils.UDAF_COLUMNS_BLOCKS_KEY)) {
            return blockValue(bindings, column, defaultValue);
        }
        if (offset == 0) {
            Object value = currentValue(bindings, column);
            return value == null ? defaultValue : value;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> previousRows = (List<Map<String, Object>>) bindings.get(ExpressionUtils.PREVIOUS_ROWS_BINDING);
        if (previousRows == null) {
            return new EvalError("Offset argument of " + name + " is not available in this context");
        }
        // Oldest row first: the row before the current one is the last.
        Object v = offset <= previousRows.size() ? previousRows.get(previousRows.size() - offset).get(column) : null;
        return v == null || v.toString().isEmpty() ? defaultValue : cellValue(v.toString());
    }

    @Override
    public boolean treatFirstArgumentAsColumnName() {
        return true;
    }

    @Override
    public boolean requirePreviousRows() {
        return true;
    }

    /**
     * With an offset argument: its column (all columns, "", when not a literal) and its number of
     * rows (unbounded when not a literal).
     */
    @Override
    public Map<String, Integer> getNumberOfPreviousRowsRequiredByColumns(Object[] args) {
        if (args.length <= offsetIndex) {
            return Collections.emptyMap();
        }
        String column = args[0] == null ? "" : args[0].toString();
        int rows = args[offsetIndex] instanceof Number ? ((Number) args[offsetIndex]).intValue() : Integer.MAX_VALUE;
        return Collections.singletonMap(column, rows);
    }
}
