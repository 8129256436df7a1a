/*
 * Answers "Yes" only for clustering models whose preprocessing sets an outliers method other than
 * NONE. Any other model type, or a missing setting at any level, gives "No" instead of an error.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class OutliersDetectionStatusExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof ClusteringModelDetails) {
            ClusteringModelDetails clusteringModelDetails = (ClusteringModelDetails) model;
            // Each level is null-checked before the enum's name is compared with "NONE".
            if (clusteringModelDetails.preprocessing != null && clusteringModelDetails.preprocessing.outliers != null &&
                    clusteringModelDetails.preprocessing.outliers.method != null &&
                    !"NONE".equals(clusteringModelDetails.preprocessing.outliers.method.name())) {
                return "Yes";
            }
        }
        return "No";
    }
}
