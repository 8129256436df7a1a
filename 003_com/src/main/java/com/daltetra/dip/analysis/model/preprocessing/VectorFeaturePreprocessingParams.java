/*
 * Describes how a vector feature is prepared as input: the vector handling method, missing-value
 * handling and the imputation choice. buildStdInput returns a ready-made input configuration.
 * check rejects input features that lack either handling method, and usesCustomHandling is always
 * false.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.ErrorContext;

public class VectorFeaturePreprocessingParams extends FeaturePreprocessingParams {

    public static VectorFeaturePreprocessingParams buildStdInput() {
        VectorFeaturePreprocessingParams ret = new VectorFeaturePreprocessingParams();
        ret.role = Role.INPUT;
        // The standard input uses UNFOLD and DROP_ROW and still sets MODE as the imputation
        // method, so switching missing_handling to IMPUTE already has a method chosen.
        ret.vector_handling = VectorHandlingMethod.UNFOLD;
        ret.missing_handling = MissingHandlingMethod.DROP_ROW;
        ret.missing_impute_with = VectorImputationMethod.MODE;
        return ret;
    }

    public VectorFeaturePreprocessingParams() {
        this.type = FeatureType.VECTOR;
    }

    public VectorHandlingMethod vector_handling;
    public MissingHandlingMethod missing_handling;
    public VectorImputationMethod missing_impute_with;
    public String impute_constant_value;

    public static enum VectorHandlingMethod {
        UNFOLD,
    }

    public static enum MissingHandlingMethod {
        NONE,
        DROP_ROW,
        IMPUTE
    }

    public static enum VectorImputationMethod {
        MODE,
        CONSTANT
    }

    @Override
    public void check(String featureName, MLTask task) throws Exception {
        // Non-input features skip validation entirely.
        if (!role.isInput()) return;
        // Missing handling is checked before vector handling, so when both are null the error
        // names missing handling.
        if (missing_handling == null) {
            throw ErrorContext.iaef("Feature %s has no missing handling method", featureName);
        }
        if (vector_handling == null) {
            throw ErrorContext.iaef("Feature %s has no vector handling method", featureName);
        }
    }

    @Override
    public boolean usesCustomHandling() {
        return false;
    }
}
