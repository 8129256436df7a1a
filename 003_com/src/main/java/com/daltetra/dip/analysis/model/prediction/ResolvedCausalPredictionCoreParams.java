/*
 * Core settings of a causal prediction, holding the treatment variable, control value, treatment
 * values and a multi-treatment flag; it is never partitioned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

// TODO Causal ML : Must be different?
public class ResolvedCausalPredictionCoreParams extends ResolvedSingleTargetPredictionCoreParams {
    public String positive_class;
    public String treatment_variable;
    public String control_value;
    public List<String> treatment_values = new ArrayList<>();
    public boolean enable_multi_treatment;

    @Override
    public boolean isPartitioned() {
        return false;
    }
}
