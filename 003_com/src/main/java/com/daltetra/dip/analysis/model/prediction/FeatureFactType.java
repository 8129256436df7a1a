/*
 * Says whether a feature fact concerns a categorical or a numerical feature.
 */
package com.daltetra.dip.analysis.model.prediction;

public enum FeatureFactType {
	CATEGORICAL, NUMERICAL
}
