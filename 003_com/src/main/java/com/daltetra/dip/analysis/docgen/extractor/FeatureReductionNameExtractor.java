/*
 * Converts the feature selection method of a classical prediction model into a display name for
 * documentation. The method constant is matched by name against the nested enum. An unmatched
 * method falls back to "No reduction", and any other model type raises an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class FeatureReductionNameExtractor implements ModelExtractor<String> {

    /**
     * A holder for feature reduction method user friendly names.
     */
    public enum FeatureReductionName {
        NONE("No reduction"),
        CORRELATION("Correlation with target"),
        RANDOM_FOREST("Tree-based"),
        PCA("Principal Component Analysis"),
        ICA("Independent Component Analysis"),
        LASSO("Lasso"),
        CUSTOM("Custom");

        private String userFriendlyName;

        FeatureReductionName(final String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return this.userFriendlyName;
        }
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (model instanceof ClassicalPredictionModelDetails) {
            final ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails) model;
            // The chain preprocessing.feature_selection_params.method is read without null checks,
            // so all three must be set on a classical prediction model.
            final String featureReductionMethod = predictionModel.preprocessing.feature_selection_params.method.name();
            for (FeatureReductionName reductionName : FeatureReductionName.values()) {
                // Names are compared as strings across two enum types; a method named
                // RANDOM_FOREST yields "Tree-based".
                if (reductionName.name().equals(featureReductionMethod)) {
                    return reductionName.getUserFriendlyName();
                }
            }
            // Return the default one: No reduction
            return "No reduction";
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }
}
