package com.daltetra.dip.analysis.model.prediction;

/**
 * One value of a categorical hyperparameter, and whether the search tries it.
 */
public class CategoricalHyperparameterValue {
    public boolean enabled;

    public CategoricalHyperparameterValue(boolean enabled) {
        this.enabled = enabled;
    }
}
