/*
 * Plain holder of three public maps with no logic; each field stays null until assigned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class PredictionGlobalExplanations {

    public Map<String, Double> absoluteImportance;

    public Map<String, String[]> observations;

    public Map<String, Map<String, float[]>> explanations;

}
