package com.daltetra.dip.variables;

/** Interface for objects that have a value that can be expanded 
 * with the variable expansion mechanism */
public interface VariableExpandable {
    /**
     * Computes the value from the context. Callers must invoke it before reading an
     * expression-based value.
     */
    public void resolveValue(VariablesContext context);
}
