/*
 * Builds a two-column table describing how a clustering model handles outliers during
 * preprocessing. The model's configured method is matched by constant name against the local
 * OutliersDetectionMethod enum, which supplies the label text. DROP and CLUSTER add two threshold
 * rows after the method row. Models that are not clustering models, or that lack outlier settings,
 * make extract throw an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutliersDetectionTableExtractor implements ModelExtractor<List<List<String>>> {

    /**
     * Mirrors the outlier methods by constant name only; a configured method whose name has no
     * constant here produces no rows, so the returned table is empty.
     */
    public enum OutliersDetectionMethod {
        NONE ("Do not detect outliers"),
        DROP ("Drop outliers"),
        CLUSTER ("Create a cluster with all outliers");

        private String userFriendlyName;

        OutliersDetectionMethod(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return userFriendlyName;
        }
    }

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof ClusteringModelDetails clusteringModelDetails
                && clusteringModelDetails.preprocessing != null
                && clusteringModelDetails.preprocessing.outliers != null
                && clusteringModelDetails.preprocessing.outliers.method != null) {

            List<List<String>> output = new ArrayList<>();

            for (OutliersDetectionMethod method : OutliersDetectionMethod.values()) {
                // Compared by name because the configured method belongs to another enum type; at
                // most one constant can match.
                if (method.name().equals(clusteringModelDetails.preprocessing.outliers.method.name())) {
                    output.add(Arrays.asList("Outliers handling method", method.getUserFriendlyName()));
                    if (OutliersDetectionMethod.CLUSTER.equals(method) || OutliersDetectionMethod.DROP.equals(method)) {
                        output.add(Arrays.asList(
                                "Mini-cluster size threshold",
                                Integer.toString(clusteringModelDetails.preprocessing.outliers.min_n))
                        );
                        // The ratio goes through Float.toString so the BigDecimal holds the short
                        // decimal form. For 0.1f that is 0.1, moved to 10 and kept at 10, whereas
                        // the float's exact binary value would round up to 11. CEILING then turns
                        // 12.3 into 13.
                        output.add(Arrays.asList(
                                "Mini-clusters cum. % threshold",
                                Integer.toString(new BigDecimal(Float.toString(clusteringModelDetails.preprocessing.outliers.min_cum_ratio))
                                        .movePointRight(2).setScale(0, RoundingMode.CEILING).intValue())
                        ));
                    }
                }
            }

            return output;
        }

        throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
    }

}
