/*
 * Answers "Yes" only for a clustering model whose preprocessing has dimensionality reduction
 * present and enabled. Every other model type, and a missing preprocessing or reduce block, gives
 * "No".
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class DimensionalityReductionStatusExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return model instanceof ClusteringModelDetails && isPreprocessingReducePresentAndEnabled(
                (ClusteringModelDetails) model) ? "Yes" : "No";
    }

    private boolean isPreprocessingReducePresentAndEnabled(ClusteringModelDetails model) {
        // The null checks short-circuit, so enabled is read only when both parent objects exist.
        return model.preprocessing != null && model.preprocessing.reduce != null && model.preprocessing.reduce.enabled;
    }
}
