/*
 * Counts the mismatched characters at each shared position and adds the length difference, for
 * non-null strings. When relativeTo is set, it normalises by one string's length.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

public class HammingMatcher extends Matcher {

	public HammingMatcher(double threshold, Integer relativeTo, boolean debugMode) {
		super(threshold, relativeTo, debugMode);
	}

	@Override
	protected boolean isValidInputs(String s1, String s2) {
		return s1 != null && s2 != null;
	}

	@Override
	public double computeDistance(String s1, String s2) {
		int len1 = s1.length();
		int len2 = s2.length();

		// Each extra character of the longer string counts as one mismatch. For example, "abcd" vs
		// "abxde" gives 1 for the length difference plus 1 for c/x, so 2.
		int distance = Math.abs(len1 - len2);
		for (int i = 0; i < Math.min(len1, len2); i++) {
			distance += s1.charAt(i) == s2.charAt(i) ? 0 : 1;
		}

		return distance;
	}

	@Override
	protected double computeNormalisationFactor(String s1, String s2) {
		if (this.relativeTo == null) {
			return 1.0;
		} else {
			// A relativeTo of 0 picks s1's length and any other value picks s2's. An empty string
			// gives a factor of 0.
			return relativeTo == 0 ? s1.length() : s2.length();
		}
	}

	@Override
	protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
		return FuzzyJoinRecipePayloadParams.DistanceType.HAMMING;
	}
}
