/*
 * Maps a classical prediction model's weighting method to a display name for generated
 * documentation. It returns "No weighting" when no weight settings or no method are set. The
 * WeightMethodName enum here is also read by WeightingStrategyVariableExtractor to decide which
 * methods carry a sample weight variable. Models other than classical prediction raise an
 * IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * Extract a model weighting strategy.
 *
 */
public class WeightingStrategyMethodExtractor implements ModelExtractor<String> {

    /**
     * Linked to the core params' weight method only by identical constant names. Renaming a
     * constant on either side breaks the match here and in WeightingStrategyVariableExtractor.
     */
    public enum WeightMethodName {
        NO_WEIGHTING("No weighting"),
        SAMPLE_WEIGHT("Sample weights"),
        CLASS_WEIGHT("Class weights"),
        CLASS_AND_SAMPLE_WEIGHT("Class and sample weights");

        private final String userReadableName;

        WeightMethodName(String userReadableName) {
            this.userReadableName = userReadableName;
        }

        public String getUserReadableName() {
            return userReadableName;
        }
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase modelDetails) throws IOException {
        if (modelDetails instanceof ClassicalPredictionModelDetails) {
            ResolvedClassicalPredictionCoreParams coreParams = ((ClassicalPredictionModelDetails) modelDetails).coreParams;
            // A missing weight block and a null method are reported alike, as if NO_WEIGHTING had
            // been chosen.
            if (coreParams.weight == null || coreParams.weight.weightMethod == null) {
                return "No weighting";
            }

            // Stays empty when no constant name matches, so an unknown weight method yields an
            // empty string rather than an exception. For example, CLASS_WEIGHT yields "Class
            // weights".
            String method = "";
            for (WeightMethodName weightMethodName: WeightMethodName.values()) {
                if (weightMethodName.name().equals(coreParams.weight.weightMethod.name())) {
                    method = weightMethodName.getUserReadableName();
                    break;
                }
            }
            return method;
        } else {
                throw new IOException("Unable to retrieve preprocessing params for model " + modelDetails.fullModelId + " : The class " +
                            modelDetails.getClass() + " is not supported.");
        }

    }
}
