/*
 * Reports the sample weight variable of a classical prediction model for generated documentation.
 * The model's weight method is matched by name against
 * WeightingStrategyMethodExtractor.WeightMethodName. Only sample weights and class-and-sample
 * weights return the variable; every other case returns a fixed phrase. Models other than
 * classical prediction raise an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * If a weighting method requires a variable, returns it.
 *
 */
public class WeightingStrategyVariableExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase modelDetails) throws IOException {
        if (modelDetails instanceof ClassicalPredictionModelDetails) {
            ResolvedClassicalPredictionCoreParams coreParams = ((ClassicalPredictionModelDetails) modelDetails).coreParams;
            // This phrase differs from the one at the end. Here no weighting is configured at all,
            // while the later phrase means weighting exists but has no variable to show.
            if (coreParams.weight == null || coreParams.weight.weightMethod == null) {
                return "No weighting strategy";
            }

            for (WeightingStrategyMethodExtractor.WeightMethodName weightMethodName: WeightingStrategyMethodExtractor.WeightMethodName.values()) {
                if (weightMethodName.name().equals(coreParams.weight.weightMethod.name())) {
                    // Only these two methods use a per-row weight column. For example,
                    // CLASS_WEIGHT matches but is not in this pair, so the loop breaks and returns
                    // the no-variable phrase. A sample method whose variable is null gets that
                    // phrase too.
                    if (WeightingStrategyMethodExtractor.WeightMethodName.SAMPLE_WEIGHT.equals(weightMethodName) ||
                            WeightingStrategyMethodExtractor.WeightMethodName.CLASS_AND_SAMPLE_WEIGHT.equals(weightMethodName)) {
                        return coreParams.weight.sampleWeightVariable != null ? coreParams.weight.sampleWeightVariable : "No weighting strategy variable";
                    }
                    break;
                }
            }
            // Reached when the method matches a constant without a sample variable, or when it
            // matches no WeightMethodName constant at all.
            return "No weighting strategy variable";

        } else {
            throw new IOException("Unable to retrieve preprocessing params for model " + modelDetails.fullModelId + " : The class " +
                    modelDetails.getClass() + " is not supported.");
        }

    }
}
