/*
 * Tabular preprocessing settings extended with a single flag about missing treatment values.
 */
package com.daltetra.dip.analysis.model.preprocessing;

public class CausalPredictionPreprocessingParams extends TabularPredictionPreprocessingParams {

    /**
     * Starts true for each new instance; the constructor below never changes it.
     */
    public boolean dropMissingTreatmentValues = true;

    public CausalPredictionPreprocessingParams() {
        super();
    }
}
