/*
 * Reports, and can enforce, whether a model offers regression coefficients. extract and validate
 * share one compatibility test. extract renders it as "Yes" or "No" and never fails, while
 * validate throws an IOException when the test fails.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.validator.ModelValidator;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class RegressionCoeffStatusExtractor implements ModelExtractor<String>, ModelValidator {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return isCompatible(model) ? "Yes" : "No";
    }

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        if (!isCompatible(model)) {
            throw new IOException("the model is not compatible with a regression coefficient");
        }
    }

    /**
     * True only for a classical prediction model that is not partitioned, whose prediction type is
     * not MULTICLASS, and whose iperf holds lmCoefficients. A null coreParams or iperf counts as
     * incompatible.
     */
    private boolean isCompatible(ModelDetailsBase model) {
        if (model instanceof ClassicalPredictionModelDetails predictionModel) {
            // Partitioned models are never considered compatible
            if (predictionModel.coreParams != null && predictionModel.coreParams.partitionedModel != null && predictionModel.coreParams.partitionedModel.enabled) {
                return false;
            }

            // Otherwise, base on presence of iperf.lmCoefficients for non-multiclass predictions
            return predictionModel.coreParams != null
                    && !PredictionMLTask.PredictionType.MULTICLASS.equals(predictionModel.coreParams.prediction_type)
                    && predictionModel.iperf != null && predictionModel.iperf.lmCoefficients != null;
        } else {
            return false;
        }
    }
}
