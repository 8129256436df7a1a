/*
 * Names the sampling method only when the model's split draws train and test data from a single
 * dataset; otherwise it returns "No sampling method". The method is matched by constant name
 * against the label enum nested in TrainingAndTestingStrategyExtractor. When no name matches, the
 * method's own toString is used.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.datasets.SamplingParam;
import com.jayway.jsonpath.DocumentContext;

/**
 * Returns the sampling method as a text value
 */
public class SamplingMethodExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        // Calling equals on the constant means a null policy simply fails the test.
        if (model.splitDesc != null && model.splitDesc.params != null &&
                SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET.equals(model.splitDesc.params.ttPolicy)) {
            // ssdSelection and samplingMethod are dereferenced without a null check, so a null at
            // either point throws NullPointerException.
            SamplingParam.SamplingMethod samplingMethod = model.splitDesc.params.ssdSelection.samplingMethod;
            for (TrainingAndTestingStrategyExtractor.SamplingMethodName methodName : TrainingAndTestingStrategyExtractor.SamplingMethodName.values()) {
                if (methodName.name().equals(samplingMethod.name())) {
                    return methodName.getUserFriendlyName();
                }
            }
            return samplingMethod.toString();
        }
        return "No sampling method";
    }
}
