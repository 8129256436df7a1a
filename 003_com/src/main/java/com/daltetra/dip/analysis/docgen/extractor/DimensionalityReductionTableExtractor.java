/*
 * Builds a label/value table describing dimensionality reduction for a clustering model, with one
 * two-item row per setting. An enabled reduction yields two rows, the method and the kept
 * variance. A disabled or absent reduction yields a single "Do not perform" row. Other model types
 * raise an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DimensionalityReductionTableExtractor implements ModelExtractor<List<List<String>>> {
    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof ClusteringModelDetails) {
            final List<List<String>> output = new ArrayList<>();
            final ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            if (clusteringModelDetails.preprocessing != null && clusteringModelDetails.preprocessing.reduce != null) {
                if (clusteringModelDetails.preprocessing.reduce.enabled) {
                    output.add(Arrays.asList("Reduction", "Perform dimensionality reduction (PCA)"));
                    // Kept variance as a percentage, rounded up
                    output.add(Arrays.asList("Kept variance (%)", Integer.toString((int) Math.ceil(clusteringModelDetails.preprocessing.reduce.kept_variance * 100.0F))));
                } else {
                    output.add(Arrays.asList("Reduction", "Do not perform dimensionality reduction"));
                }
            } else {
                // A missing preprocessing or reduce block is reported the same way as a disabled
                // reduction.
                output.add(Arrays.asList("Reduction", "Do not perform dimensionality reduction"));
            }
            return output;
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }
}
