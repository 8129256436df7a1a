/*
 * Checks exact equality. Both values must be non-null, and the distance is 0 for equal strings and
 * -1 otherwise.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

class ExactMatcher extends Matcher {

	public ExactMatcher(double threshold, Integer relativeTo, boolean debugMode) {
		super(threshold, relativeTo, debugMode);
	}

	@Override
	protected boolean isValidInputs(String s1, String s2) {
		return s1 != null && s2 != null;
	}

	@Override
	protected double computeDistance(String s1, String s2) {
		// The comparison is case-sensitive, since String.equals compares characters exactly.
		return s1.equals(s2) ? 0 : -1;
	}

	@Override
	protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
		return FuzzyJoinRecipePayloadParams.DistanceType.EXACT;
	}
}
