/*
 * Specializes the column reader for numbers. Cell text is parsed into a number, and a failed parse
 * becomes an EvalError. In chart aggregation the value is read through UdafUtils instead.
 */
package com.google.refine.expr.functions.daltetra;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.udaf.UdafUtils;

import java.util.Properties;

/**
 * numval(column, [offset]): the value of a column as a number.
 */
public class Numval extends ColumnValueFunction {

    public Numval() {
        // Offset index 1 means numval takes the column and then the offset, with no default. The
        // base class therefore passes it a null default and accepts at most two arguments.
        super(1);
    }

    @Override
    protected Object blockValue(Properties bindings, String column, Object defaultValue) {
        double d = UdafUtils.getNumericColumnValue(bindings, UdafUtils.getColumnBlock(bindings, column), Double.NaN);
        // Any NaN result, including the NaN fallback passed just above, is returned as null, so
        // chart aggregation never sees a NaN number.
        return Double.isNaN(d) ? null : d;
    }

    @Override
    protected Object cellValue(String text) {
        Number n = ExpressionUtils.parseNumber(text);
        // Text that does not parse gives an EvalError value rather than null. A non-numeric cell
        // such as 'abc' therefore differs from an empty one, which the base class turns into the
        // default, null here.
        return n != null ? n : new EvalError("Not a number: " + text);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Numval.DOCUMENTATION",
                "Returns the value of the column named <code>column</code> as a number. With <code>offset</code>, reads the row that many rows before the current one.")
                .withParams("string column, [number offset]")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.OBJECT", "Object functions")
                .withExample(Example.with("\"my column\"").returns("the value of column my column, as a number"));
    }
}
