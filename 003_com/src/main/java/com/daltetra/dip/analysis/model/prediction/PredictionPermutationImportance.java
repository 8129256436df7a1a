/*
 * Stores permutation importance: the shuffle count and each feature's importance with its standard
 * deviation.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class PredictionPermutationImportance {
    Integer nShuffles;
    List<SingleFeaturePermutationImportance> importances;

    /**
     * Non-static inner class, so each instance needs an enclosing instance.
     */
    public class SingleFeaturePermutationImportance {
        String featureName;
        Double importance;
        Double importanceSTD;
    }
}
