/*
 * Answers "Yes" or "No" depending on whether the model's full id, once parsed, denotes a
 * partitioned base model; the JSON document is not read.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * Extracts whether the model is partitioned or not
 */
public class PartitionedModelStatusExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        // Any exception thrown while parsing the id reaches the caller unchanged.
        FullModelId fmi = FullModelId.parse(model.fullModelId);
        if (fmi.isPartitionedBaseModel()) {
            return "Yes";
        } else {
            return "No";
        }
    }
}
