/*
 * Mirror of the split-policy check: a model passes only when a policy exists and is not named
 * SPLIT_SINGLE_DATASET.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;

import java.io.IOException;

public class TestTrainSetValidator implements ModelValidator {
    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        // Missing split data throws here too, so a model lacking a policy fails both policy
        // validators.
        if(model.splitDesc == null || model.splitDesc.params == null || model.splitDesc.params.ttPolicy == null || "SPLIT_SINGLE_DATASET".equals(model.splitDesc.params.ttPolicy.name())) {
            throw new IOException("the train set policy should be \"Explicit extracts from the dataset\", \"Explicit extracts from two datasets\" or \"Explicit extracts from another dataset\".");
        }
    }
}
