/*
 * Evaluates the inner expression, then reads the named field from its value through
 * ExpressionUtils.getField. An error from the inner value is passed through unchanged, and a null
 * value gives an EvalError instead of a lookup.
 */
package com.google.refine.grel.ast;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;

import java.util.Properties;

/**
 * Access to a field of a value: inner.fieldName.
 */
public class FieldAccessorExpr implements Evaluable {

    public final Evaluable _inner;
    public final String _fieldName;

    public FieldAccessorExpr(Evaluable inner, String fieldName) {
        _inner = inner;
        _fieldName = fieldName;
    }

    @Override
    public Object evaluate(Properties bindings) {
        Object o = _inner.evaluate(bindings);
        // The error check comes first, so the inner error reaches the caller as it was.
        if (ExpressionUtils.isError(o)) {
            return o;
        } else if (o == null) {
            return new EvalError("Cannot retrieve field " + _fieldName + " from null");
        }
        return ExpressionUtils.getField(o, _fieldName);
    }

    @Override
    public String toString() {
        return _inner + "." + _fieldName;
    }
}
