/*
 * Holds public, mutable explanation settings whose defaults select ICE with three explanations,
 * sub-chunk size 5000 and Shapley background size 100.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

public class IndividualExplanationParams {

    public enum ExplanationsMethod {
        ICE, 
        SHAPLEY
    }

    public ExplanationsMethod method = ExplanationsMethod.ICE;
    public int nbExplanations = 3;
    public boolean drawInScoredSet = false;
    public int subChunkSize = 5000;
    public int shapleyBackgroundSize = 100;

}
