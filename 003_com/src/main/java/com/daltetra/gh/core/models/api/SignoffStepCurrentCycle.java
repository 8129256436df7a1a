/*
 * Links a signoff's step id to the cycle that the signoff's findLastCycle returns.
 */
package com.daltetra.gh.core.models.api;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffCycle;

/**
 * Simple class that contain link between step and signoff
 */
public class SignoffStepCurrentCycle {
    public String stepId;
    public SignoffCycle currentCycle;

    public static SignoffStepCurrentCycle build(Signoff signoff) {
        SignoffStepCurrentCycle signoffStepCurrentCycle = new SignoffStepCurrentCycle();
        signoffStepCurrentCycle.stepId = signoff.stepId;
        // The cycle is taken once at build time, so a cycle added to the signoff afterwards is not
        // seen here.
        signoffStepCurrentCycle.currentCycle = signoff.findLastCycle();
        return signoffStepCurrentCycle;
    }
}
