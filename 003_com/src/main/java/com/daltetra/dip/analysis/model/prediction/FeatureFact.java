package com.daltetra.dip.analysis.model.prediction;

/**
 * Fields are package-private, so only code in this package can fill or read them.
 */
public class FeatureFact {
	String feature;
	FeatureFactType type;
	float correlation;		// := positive correlation > 0 > negative correlation   ; 0 << abs < 1
	float infoGain;           // 0 < info gain < 1
	float impact;     // same unit used as prediction
	int rank;			// from highest to lowest at depth => from lowest to highest depth
	String positiveCategoricalValue;
	String negativeCategoricalValue;
}
