package com.google.refine.grel.ast;

import com.google.refine.expr.Evaluable;

import java.util.Properties;

import org.json.JSONObject;

/**
 * A constant: a number, a string, a boolean or the result of a folded sub-expression.
 */
public class LiteralExpr implements Evaluable {

    public final Object _value;

    public LiteralExpr(Object value) {
        _value = value;
    }

    @Override
    public Object evaluate(Properties bindings) {
        return _value;
    }

    /**
     * The literal as formula text: strings are quoted and escaped.
     */
    @Override
    public String toString() {
        if (_value instanceof String) {
            return JSONObject.quote((String) _value);
        }
        return String.valueOf(_value);
    }
}
