/*
 * Holds two public maps with no logic; both remain null until assigned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class PredictionGlobalExplanationsObservations {

    public Map<String, String[]> observations;

    public Map<String, Map<String, float[]>> explanations;

}
