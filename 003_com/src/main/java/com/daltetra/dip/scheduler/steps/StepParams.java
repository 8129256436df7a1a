/*
 * Params for a step; validation accepts everything by default.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.exceptions.IllegalConfigurationException;

public interface StepParams {
    default void validate() throws IllegalConfigurationException {
    }
}
