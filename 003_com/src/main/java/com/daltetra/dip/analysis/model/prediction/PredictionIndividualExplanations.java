/*
 * Holds, per string key, a plain data record of explanation and observation arrays, predictions,
 * counts, sampling settings and prediction bounds, with no behaviour of its own.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;

import java.util.Map;

/**
 * IndividualExplanationsResults for each class for multiclass
 */
public class PredictionIndividualExplanations {

    Map<String, IndividualExplanationsResults> perClass;

    public static class IndividualExplanationsResults {
        /**
         * Nothing here checks array lengths against nbExplanations or nbRecords.
         */
        Map<String, float[]> explanations;
        Map<String, String[]> observations;

        float[] predictions;

        int nbExplanations;

        int nbRecords;
        boolean onSample;
        int randomState;
        float lowPredictionsBoundary;
        float highPredictionsBoundary;

        /**
         * Defaults to ICE, so a record that never sets a method reports ICE.
         */
        IndividualExplanationParams.ExplanationsMethod method = IndividualExplanationParams.ExplanationsMethod.ICE;
    }

}
