package com.daltetra.dip.scheduler.steps;

/**
 * Base for step params. Subclasses inherit the proceedOnFailure flag, which is false by default.
 */
public class NonFatalStepParams {
    
    // failing step will abort scenario by default; set to true if run should proceed on failure
    public boolean proceedOnFailure = false;

    public boolean shouldProceedOnFailure() {
        return proceedOnFailure;
    }
}
