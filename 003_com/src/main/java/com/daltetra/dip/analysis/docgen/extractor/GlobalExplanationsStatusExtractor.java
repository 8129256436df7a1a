/*
 * Reports, and can enforce, whether a model supports Shapley-based global feature importance.
 * extract and validate share one compatibility test. extract turns its result into "Yes" or "No",
 * and validate throws an IOException when the test fails.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.docgen.validator.ModelValidator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class GlobalExplanationsStatusExtractor implements ModelExtractor<String>, ModelValidator {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return isCompatible(model) ? "Yes" : "No";
    }

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        if (!isCompatible(model)) {
            throw new IOException("The model is not compatible with Shapley feature importance");
        }
    }

    // Compatible when the model is not partitioned and global explanation observations are present
    private static boolean isCompatible(ModelDetailsBase model) throws IOException {
        if (model instanceof ClassicalPredictionModelDetails) {
            final ClassicalPredictionModelDetails predModel = (ClassicalPredictionModelDetails) model;
            // Partitioned models are rejected before the model id is parsed.
            if (predModel.coreParams != null && predModel.coreParams.partitionedModel != null && predModel.coreParams.partitionedModel.enabled) {
                return false;
            }
            // The null check short-circuits, so FullModelId.parse only sees a non-null id; a model
            // without an id is not compatible.
            return model.fullModelId != null && FullModelId.parse(model.fullModelId).getGlobalExplanationsObservations().isPresent();
        }
        return false;
    }
}
