/*
 * Holds processor steps and expands each in place against a variables context, returning the same
 * group object.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.List;

public class GroupScriptStep extends ScriptStep {
    private static final long serialVersionUID = -1;

    public List<ProcessorScriptStep> steps = new ArrayList<>();

    @Override
    public ScriptStep expand(VariablesContext vc, int i) {
        for (int j = 0; j < steps.size(); j++) {
            ProcessorScriptStep step = steps.get(j);
            // Each child is passed its own list position j rather than the group's i; the cast
            // throws if expand returns a non-processor step.
            steps.set(j, (ProcessorScriptStep) step.expand(vc, j));
        }
        return this;
    }

}
