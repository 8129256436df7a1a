/*
 * Turns a model's train/test split policy into a display label, falling back to a fixed message
 * when the model has no split description.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.SplitParams;
import com.jayway.jsonpath.DocumentContext;

/**
 * Extract the user-friendly name of the policy used to split the data.
 */
public class TrainingAndTestingStrategyPolicyValueExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        if (model.splitDesc == null) {
            return "No Train and Testing Strategy";
        } else {
            SplitParams.TrainTestPolicy policy = model.splitDesc.params.ttPolicy;
            for (TrainingAndTestingStrategyExtractor.TrainTestPolicyName policyName : TrainingAndTestingStrategyExtractor.TrainTestPolicyName.values()) {
                // The two enums are distinct types, so constants are matched by their declared
                // name.
                if (policyName.name().equals(policy.name())) {
                    return policyName.getUserFriendlyName();
                }
            }
            // No constant with the same name exists, so the policy's own text is shown.
            return policy.toString();
        }
    }
}
