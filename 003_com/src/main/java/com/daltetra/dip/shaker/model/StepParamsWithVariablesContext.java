package com.daltetra.dip.shaker.model;

import com.daltetra.dip.variables.VariablesContext;

// This class allows to pass on the variablesContext to the params that might need them
public interface StepParamsWithVariablesContext {
    /**
     * Gives step params that implement this interface the current variables context.
     */
    public void setVariablesContext(VariablesContext variablesContext);
}
