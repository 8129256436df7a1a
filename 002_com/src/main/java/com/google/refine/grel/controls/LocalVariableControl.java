package com.google.refine.grel.controls;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Control;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.grel.ast.VariableExpr;

import java.util.Properties;

/**
 * A control that binds names to values while it evaluates its body. The names are arguments at
 * fixed positions and must be plain names; their former bindings are restored afterwards.
 */
abstract class LocalVariableControl implements Control {

    private final int argumentCount;
    private final int[] namePositions;

    LocalVariableControl(int argumentCount, int... namePositions) {
        this.argumentCount = argumentCount;
        this.namePositions = namePositions;
    }

    @Override
    public String checkArguments(Evaluable[] args) {
        String name = GrelControlFunctionRegistry.getInstance().getControlName(this);
        if (args.length != argumentCount) {
            return name + " expects " + argumentCount + " arguments";
        }
        for (int i : namePositions) {
            if (!(args[i] instanceof VariableExpr)) {
                return name + " expects argument " + (i + 1) + " to be a variable name";
            }
        }
        return null;
    }

    static String name(Evaluable arg) {
        return ((VariableExpr) arg)._name;
    }

    /**
     * Evaluates body with the names bound to the values, then restores the former bindings.
     */
    static Object evaluateWith(Properties bindings, Evaluable body, String[] names, Object[] values) {
        Object[] saved = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            saved[i] = bindings.get(names[i]);
            ExpressionUtils.bindLocal(bindings, names[i], values[i]);
        }
        try {
            return body.evaluate(bindings);
        } finally {
            for (int i = names.length - 1; i >= 0; i--) {
                if (saved[i] == null) {
                    bindings.remove(names[i]);
                } else {
                    bindings.put(names[i], saved[i]);
                }
            }
        }
    }

    static Object evaluateWith(Properties bindings, Evaluable body, String name, Object value) {
        return evaluateWith(bindings, body, new String[] {name}, new Object[] {value});
    }
}
