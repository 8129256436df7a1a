package com.daltetra.dip.dataflow.exec;

/**
 * Payload mechanism for sql pipeline recipe runners
 */
public interface RecipeRunnerWithPayload {
    /**
     * Must be set before init(), which passes it to the recipe's status computer.
     */
    void setPayload(String payload);
}
