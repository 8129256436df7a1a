package com.daltetra.dip.shaker.model;

/**
 * Parameters of a processor step, as set by the user.
 */
public interface StepParams {

    /**
     * Checks that the parameters can be used to build the processor.
     *
     * @throws IllegalArgumentException with a message telling the user what is wrong
     */
    void validate() throws IllegalArgumentException;
}
