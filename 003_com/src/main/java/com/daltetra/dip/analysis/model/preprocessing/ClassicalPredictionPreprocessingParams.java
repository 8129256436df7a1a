/*
 * Classical-prediction preprocessing settings that add no fields or behavior to the tabular
 * parent.
 */
package com.daltetra.dip.analysis.model.preprocessing;

public class ClassicalPredictionPreprocessingParams extends TabularPredictionPreprocessingParams {

    public ClassicalPredictionPreprocessingParams() {
        super();
    }

}
