/*
 * Flattens a step list into its processor steps in order, unpacking groups; steps of other types,
 * and null entries, are dropped.
 */
package com.daltetra.dip.shaker.model;

import java.util.ArrayList;
import java.util.List;

public class ScriptUtils {
    
    /**
     * A group's members are appended where the group stood, e.g. [P1, G{P2, P3}, P4] gives [P1,
     * P2, P3, P4].
     */
    private static void add(ScriptStep step, List<ProcessorScriptStep> out) {
        if (step instanceof ProcessorScriptStep) {
            out.add((ProcessorScriptStep) step);
        } else if (step instanceof GroupScriptStep) {
            for (ScriptStep substep : ((GroupScriptStep) step).steps) {
                add(substep, out);
            }
        }
    }
    
    /**
     * Always returns a new list, which is empty for an empty input.
     */
    public static List<ProcessorScriptStep> getProcessorsFromSteps(List<ScriptStep> steps) {
        List<ProcessorScriptStep> ret = new ArrayList<>();
        for (ScriptStep s : steps) {
            add(s, ret);
        }
        return ret;
    }
}
