/*
 * Specializes the column reader to return typed values. The current row keeps the column's own
 * type. Text read from previous rows becomes a number when it parses and otherwise stays text.
 * Chart aggregation goes through UdafUtils.getColumnValue with the caller's default.
 */
package com.google.refine.expr.functions.daltetra;

import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

import java.util.Properties;

/**
 * val(column, [default], [offset]): the value of a column, a number when it reads as one.
 */
public class Val extends ColumnValueFunction {

    public Val() {
        // Offset index 2 gives val(column, default, offset), with at most three arguments, the
        // same shape as strval.
        super(2);
    }

    @Override
    protected Object blockValue(Properties bindings, String column, Object defaultValue) {
        // The default is passed on untouched, so unlike strval it keeps its type.
        return UdafUtils.getColumnValue(bindings, UdafUtils.getColumnBlock(bindings, column), defaultValue);
    }

    /**
     * Typed as the column is, like a column named in the formula.
     */
    @Override
    protected Object currentValue(Properties bindings, String column) {
        // This overrides the base class, which would read the cell as text and run it through
        // cellValue, so the current row keeps the column's type. Only previous-row values, turned
        // to text, go through cellValue.
        return ExpressionUtils.getColumnValue(bindings, column);
    }

    @Override
    protected Object cellValue(String text) {
        Number n = ExpressionUtils.parseNumber(text);
        // The text becomes a number when it parses and otherwise stays text: '12' gives a number
        // and '12a' stays '12a'. Unlike numval, a non-number is not an error here.
        return n != null ? n : text;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Val.DOCUMENTATION",
                "Returns the value of the column named <code>column</code>, or <code>default</code> when it is empty. With <code>offset</code>, reads the row that many rows before the current one.")
                .withParams("string column, [default], [number offset]")
                .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                .withCategory("GREL.FUNCTIONS.CATEGORY.OBJECT", "Object functions")
                .withExample(Example.with("\"my column\"").returns("the value of column my column"));
    }
}
