/*
 * Turns the cross-validation mode of a tabular prediction model into a display name. Models of any
 * other type, or models with no modeling, grid search params or mode, get the fixed text "No cross
 * validation strategy". A mode with no matching constant is returned by its raw name.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class CrossValidationStrategyExtractor implements ModelExtractor<String> {

    public CrossValidationStrategyExtractor() {
    }

    /**
     * A holder for grid search params user friendly names.
     */
    public enum GridSearchParamsMode {
        SHUFFLE("Simple train/validation split"),
        KFOLD("K-fold"),
        TIME_SERIES_KFOLD("Time-based K-fold (with overlap)"),
        TIME_SERIES_SINGLE_SPLIT("Time-based train/validation split"),
        CUSTOM("Custom code");

        private String userFriendlyName;

        GridSearchParamsMode(final String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return this.userFriendlyName;
        }
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        // This check runs before the cast below; other model types are not treated as an error but
        // as having no strategy.
        if (!(model instanceof TabularPredictionModelDetails)) {
            return "No cross validation strategy";
        }
        TabularPredictionModelDetails predictionModelDetails = (TabularPredictionModelDetails) model;
        if (predictionModelDetails.modeling != null && predictionModelDetails.modeling.grid_search_params != null
                && predictionModelDetails.modeling.grid_search_params.mode != null) {
            for (GridSearchParamsMode mode : GridSearchParamsMode.values()) {
                // The model's mode belongs to a different enum, so the two are matched by constant
                // name; a mode named KFOLD yields "K-fold".
                if (mode.name().equals(predictionModelDetails.modeling.grid_search_params.mode.name())) {
                    return mode.getUserFriendlyName();
                }
            }
            // Return the raw mode name.
            return predictionModelDetails.modeling.grid_search_params.mode.name();
        }
        // No modeling / params / mode found in the model.
        return "No cross validation strategy";
    }
}
