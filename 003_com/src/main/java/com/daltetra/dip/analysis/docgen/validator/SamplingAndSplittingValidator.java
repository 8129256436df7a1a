/*
 * Passes a model only when its split policy name is exactly SPLIT_SINGLE_DATASET; a missing split
 * description, params or policy also throws.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;

import java.io.IOException;

public class SamplingAndSplittingValidator implements ModelValidator {
    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        // Each null test guards the next dereference through short-circuit evaluation.
        if(model.splitDesc == null || model.splitDesc.params == null || model.splitDesc.params.ttPolicy == null || !"SPLIT_SINGLE_DATASET".equals(model.splitDesc.params.ttPolicy.name())) {
            throw new IOException("the train set policy should be \"Split the dataset\" or \"Split another dataset\".");
        }
    }
}
