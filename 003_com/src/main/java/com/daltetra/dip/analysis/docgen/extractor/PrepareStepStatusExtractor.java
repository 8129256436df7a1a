/*
 * Answers "Yes" only when the model has a training script whose step list is non-empty; a null
 * script, a null list or an empty list all give "No".
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

/**
 * Extracts whether the model was trained with prepare steps
 */
public class PrepareStepStatusExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        return model.trainedWithScript != null && model.trainedWithScript.steps != null && !model.trainedWithScript.steps.isEmpty() ? "Yes" : "No";
    }
}
