package com.google.refine.expr;

import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Exposes the project variables to formulas as the "variables" binding: variables.name or
 * variables["name"].
 */
public class WrappedVariables {

    private final VariablesContext variablesContext;

    public WrappedVariables(VariablesContext variablesContext) {
        this.variablesContext = variablesContext;
    }

    /**
     * The typed value of the variable, or null when unknown. Booleans, numbers and strings are
     * unwrapped so that operators work on them; arrays and objects stay JSON.
     */
    public Object getField(String name) {
        if (!variablesContext.has(name)) {
            return null;
        }
        JsonElement value = variablesContext.lookup(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            } else if (p.isNumber()) {
                double d = p.getAsDouble();
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) p.getAsLong() : (Object) d;
            }
            return p.getAsString();
        }
        return value;
    }
}
