package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Treats each string as a vector of character counts. Distance is 1 minus the cosine of the angle
 * between the two vectors.
 */
public class CosineMatcher extends Matcher {

	public CosineMatcher(double threshold, Integer relativeTo, boolean debugMode) {
		super(threshold, relativeTo, debugMode);
	}

	@Override
	protected boolean isValidInputs(String s1, String s2) {
		return s1 != null && s2 != null;
	}

	/**
	 * For cosine, distance is 1 - similarity. It reduces to a number between 0 and 1.
	 */
	@Override
	public double computeDistance(String s1, String s2) {
		Map<Character, Integer> vector1 = countCharacters(s1);
		Map<Character, Integer> vector2 = countCharacters(s2);

		// Example, "ab" vs "abb": vectors {a:1, b:1} and {a:1, b:2}. The dot product is 3 and the
		// norms are √2 and √5. Similarity is 3/√10 ≈ 0.949, so distance ≈ 0.051.
		return 1.0 - cosineSimilarity(vector1, vector2);
	}

	@Override
	protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
		return FuzzyJoinRecipePayloadParams.DistanceType.COSINE;
	}

	/**
	 * Counts the number of occurrences of each character in the string.
	 *
	 * @param s The input string.
	 * @return A map containing the character counts.
	 */
	private Map<Character, Integer> countCharacters(String s) {
		Map<Character, Integer> counter = new HashMap<>();
		for (char c : s.toCharArray()) {
			// Counts per UTF-16 char, so a surrogate pair counts as two separate entries.
			int count = counter.containsKey(c) ? counter.get(c) + 1 : 1;
			counter.put(c, count);
		}
		return counter;
	}

	/**
	 * Computes the cosine similarity between two strings using their character count vectors.
	 *
	 * @param vectorA The character count vector of the first string.
	 * @param vectorB The character count vector of the second string.
	 * @return The cosine similarity between the two character count vectors, ranging from 0 to 1.
	 */

	private double cosineSimilarity(Map<Character, Integer> vectorA, Map<Character, Integer> vectorB) {
		Set<Character> intersection = getIntersection(vectorA, vectorB);

		long dotProduct = dot(vectorA, vectorB, intersection);
		return normaliseProduct(vectorA, vectorB, dotProduct);

	}

	/**
	 * Returns the intersection set of two character sets.
	 *
	 * @param vectorA The first character set.
	 * @param vectorB The second character set.
	 * @return The intersection set of the two character sets.
	 */
	private Set<Character> getIntersection(Map<Character, Integer> vectorA, Map<Character, Integer> vectorB) {
		Set<Character> intersection = new HashSet<>(vectorA.keySet());
		intersection.retainAll(vectorB.keySet());
		return intersection;
	}

	/**
	 * Returns the dot product of two character count vectors, considering their intersection set.
	 *
	 * @param leftVector   The first character count vector.
	 * @param rightVector  The second character count vector.
	 * @param intersection The intersection set of the two character count vectors.
	 * @return The dot product of the two character count vectors, considering their intersection set.
	 */
	private long dot(Map<Character, Integer> leftVector, Map<Character, Integer> rightVector, Set<Character> intersection) {
		long dotProduct = 0;
		for (Character key : intersection) {
			// Only characters present in both strings add to the dot product. The others
			// contribute zero anyway.
			dotProduct += leftVector.get(key) * rightVector.get(key);
		}
		return dotProduct;
	}

	/**
	 * Normalizes the dot product of two character count vectors.
	 *
	 * @param vectorA    The first character count vector.
	 * @param vectorB    The second character count vector.
	 * @param dotProduct The dot product of the two character count vectors.
	 * @return The normalized dot product of the two character count vectors.
	 */

	private double normaliseProduct(Map<Character, Integer> vectorA, Map<Character, Integer> vectorB, long dotProduct) {
		double normA = computeVectorNorm(vectorA.values());
		double normB = computeVectorNorm(vectorB.values());

		// An empty string has norm 0. It gets similarity 0 and distance 1, even against another
		// empty string, and no division by zero occurs.
		if (normA <= 0.0 || normB <= 0.0) {
			return 0;
		} else {
			return dotProduct / (normA * normB);
		}
	}

	/**
	 * Computes the Euclidean norm of a collection of integers.
	 *
	 * @param vector The vector of integers.
	 * @return The Euclidean norm of the vector.
	 */
	private double computeVectorNorm(Collection<Integer> vector) {
		double x = 0.0;
		for (final int count : vector) {
			x += Math.pow(count, 2);
		}
		return Math.sqrt(x);
	}
}
