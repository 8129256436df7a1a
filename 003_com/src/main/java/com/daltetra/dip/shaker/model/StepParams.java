package com.daltetra.dip.shaker.model;

import java.io.Serializable;

/**
 * Parameters of a processor step, as set by the user. Serializable, since the Spark engine ships
 * the steps to its executors.
 */
public interface StepParams extends Serializable {

    /**
     * Checks that the parameters can be used to build the processor.
     *
     * @throws IllegalArgumentException with a message telling the user what is wrong
     */
    void validate() throws IllegalArgumentException;
}
