/*
 * Specializes the column reader for text. Cell text is returned unchanged, and in chart
 * aggregation the value comes from UdafUtils with the default passed as text.
 */
package com.google.refine.expr.functions.daltetra;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

import java.util.Properties;

/**
 * strval(column, [default], [offset]): the value of a column as a string.
 */
public class Strval extends ColumnValueFunction {

    public Strval() {
        // Offset index 2 gives strval(column, default, offset), with at most three arguments. For
        // example, strval('c', 'none', 1) reads column c of the previous row, or gives 'none' when
        // that value is missing.
        super(2);
    }

    @Override
    protected Object blockValue(Properties bindings, String column, Object defaultValue) {
        // The default is handed to UdafUtils as text, so a numeric default such as 0 arrives as
        // '0'.
        return UdafUtils.getStrColumnValue(bindings, UdafUtils.getColumnBlock(bindings, column),
                defaultValue == null ? null : defaultValue.toString());
    }

    @Override
    protected Object cellValue(String text) {
        // Cell text is returned as is, so '007' stays '007'. Empty previous-row values are turned
        // into the default by the base class before this is reached.
        return text;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Strval.DOCUMENTATION",
                "Returns the value of the column named <code>column</code> as a string, or <code>default</code> when it is empty. With <code>offset</code>, reads the row that many rows before the current one.")
                .withParams("string column, [default], [number offset]")
                .withReturns("string")
                .withCategory("GREL.FUNCTIONS.CATEGORY.OBJECT", "Object functions")
                .withExample(Example.with("\"my column\"").returns("the value of column my column, as a string"));
    }
}
