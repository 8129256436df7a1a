package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

import java.util.HashSet;
import java.util.Set;

/**
 * Compares the sets of distinct characters. Distance is 1 minus intersection size over union size.
 */
public class JaccardMatcher extends Matcher {


	public JaccardMatcher(double threshold, Integer relativeTo, boolean debugMode) {
		super(threshold, relativeTo, debugMode);
	}

	@Override
	protected boolean isValidInputs(String s1, String s2) {
		return s1 != null && s2 != null;
	}

	@Override
	protected double computeDistance(String s1, String s2) {
		Set<Character> vector1 = makeSet(s1);
		Set<Character> vector2 = makeSet(s2);

		return 1.0 - jaccardSimilarity(vector1, vector2);
	}

	@Override
	protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
		return FuzzyJoinRecipePayloadParams.DistanceType.JACCARD;
	}

	/**
	 * Create a set of characters from the input string
	 * 
	 * @param s input string
	 * @return a set of characters
	 */
	private Set<Character> makeSet(String s) {
		Set<Character> set = new HashSet<>();
		// Repeated characters collapse, so "aab" and "ab" give the same set.
		for (int i = 0; i < s.length(); i++) {
			set.add(s.charAt(i));
		}
		return set;
	}

	/**
	 * Computes the Jaccard similarity between set A and set B.
	 *
	 * @param setA the first set
	 * @param setB the second set
	 * @return the Jaccard similarity between the two sets
	 */
	private double jaccardSimilarity(Set<Character> setA, Set<Character> setB) {
		// An empty string on either side gives similarity 0 and distance 1, even when both are
		// empty.
		if (setA.isEmpty() || setB.isEmpty()) {
			return 0.0;
		}

		Set<Character> unionSet = new HashSet<>(setA);
		unionSet.addAll(setB);

		// Inclusion-exclusion. "abc" vs "bcd": union 4, intersection 3 + 3 - 4 = 2, similarity
		// 0.5.
		int intersectionSize = setA.size() + setB.size() - unionSet.size();

		return (double) intersectionSize / unionSet.size();
	}

}
