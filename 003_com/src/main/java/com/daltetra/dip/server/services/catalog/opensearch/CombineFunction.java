package com.daltetra.dip.server.services.catalog.opensearch;

/**
 * How a function score query joins the score of its query with the score of its functions.
 */
public enum CombineFunction {
    /** The query score times the function score, the function score being capped by maxBoost. */
    MULTIPLY;

    public float combine(float queryScore, float functionScore, float maxBoost) {
        return queryScore * Math.min(functionScore, maxBoost);
    }
}
