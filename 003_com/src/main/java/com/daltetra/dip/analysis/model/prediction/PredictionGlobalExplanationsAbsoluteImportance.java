/*
 * Holds one public map from string keys to doubles; null until assigned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class PredictionGlobalExplanationsAbsoluteImportance {

    public Map<String, Double> absoluteImportance;

}
