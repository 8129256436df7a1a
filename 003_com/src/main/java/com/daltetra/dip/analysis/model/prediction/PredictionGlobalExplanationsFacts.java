/*
 * Holds two nested string-keyed maps of FeatureFact values, one per class and one per target.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class PredictionGlobalExplanationsFacts {

    public Map<String, Map<String, FeatureFact>> perClassFacts;

    public Map<String, Map<String, FeatureFact>> perTargetFacts;
}
