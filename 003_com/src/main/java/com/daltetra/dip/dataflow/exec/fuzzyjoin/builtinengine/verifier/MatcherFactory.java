/*
 * Turns a distance type into a new Matcher subclass instance, passing the threshold, relativeTo
 * and debugMode values on unchanged so that the Matcher base class applies them in computeMatch.
 * Each call builds a fresh matcher, and the private constructor keeps the class from being
 * instantiated.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

/**
 * Factory that defines the proper matcher based on a distance type.
 */
public class MatcherFactory {

    private MatcherFactory() {
        // utility class should not be instantiated
    }

    /**
     * A null type makes the enum switch throw a NullPointerException before any case is chosen.
     */
    public static Matcher getMatcher(FuzzyJoinRecipePayloadParams.DistanceType type, double threshold, Integer relativeTo, boolean debugMode) {
        switch (type) {
            case LEVENSHTEIN:
                return new LevenshteinMatcher(threshold, relativeTo, debugMode);
            case HAMMING:
                return new HammingMatcher(threshold, relativeTo, debugMode);
            case COSINE:
                return new CosineMatcher(threshold, relativeTo, debugMode);
            case JACCARD:
                return new JaccardMatcher(threshold, relativeTo, debugMode);
            case EUCLIDEAN:
                return new EuclideanMatcher(threshold, relativeTo, debugMode);
            case GEO:
                return new GeoMatcher(threshold, relativeTo, debugMode);
            case EXACT_HASH:
                return new IdleMatcher(threshold, relativeTo, debugMode);
            // Any type without its own case here, including constants added to the enum later,
            // gets an ExactMatcher rather than an error.
            default:
                return new ExactMatcher(threshold, relativeTo, debugMode);
        }
    }
}
