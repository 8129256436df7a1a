package com.google.refine.grel.ast;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.udaf.UdafUtils;

import java.util.Properties;

/**
 * A name: a binding (a local variable of a control, "variables"), else a column of the current
 * row.
 */
public class VariableExpr implements Evaluable {

    public final String _name;

    public VariableExpr(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public Object evaluate(Properties bindings) {
        if (bindings.containsKey(_name)) {
            return ExpressionUtils.unwrapNull(bindings.get(_name));
        }
        if (bindings.containsKey(UdafUtils.UDAF_COLUMNS_BLOCKS_KEY)) {
            return UdafUtils.getColumnValue(bindings, UdafUtils.getColumnBlock(bindings, _name), null);
        }
        if (bindings.containsKey(UdafUtils.UDAF_BINDING_KEY)) {
            // An aggregated formula is evaluated per group, where there is no row to read.
            return new EvalError(UdafUtils.COLUMN_MUST_BE_USED_INSIDE_AGGREGATIONS);
        }
        return ExpressionUtils.getColumnValue(bindings, _name);
    }

    @Override
    public String toString() {
        return _name;
    }
}
