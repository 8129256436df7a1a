package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

/**
 * This abstract class is defining the contract of how distance is computed for every distance algorithm.
 * This class is not dependent to the representation of the tokenization of the strings, and works on the original
 * strings.
 */
public abstract class Matcher implements Comparable<Matcher> {

    /**
     * Sentinel for "no distance computed". computeMatch skips normalisation when it sees this
     * value.
     */
    public static final double NO_MATCH = -1;

    protected final double threshold;
    protected final Integer relativeTo;
    protected final boolean debugMode;

    public Matcher(double threshold) {
        this(threshold, null, false);
    }

    public Matcher(double threshold, Integer relativeTo, boolean debugMode) {
        this.threshold = threshold;
        this.relativeTo = relativeTo;
        this.debugMode = debugMode;
    }

    @Override
    public int compareTo(Matcher otherMatcher) {
        // Orders matchers by the declaration order of their distance type, not by threshold.
        return getDistanceType().compareTo(otherMatcher.getDistanceType());
    }

    public static class MatchResult {
        /**
         * Invalid inputs leave these defaults: distance NO_MATCH and no match.
         */
        public double distance = NO_MATCH;
        public boolean isMatch = false;
    }

    /**
     * This will compute the match for a given couple of strings.
     *
     * @param reference
     *            the original string,
     * @param candidate
     *            fuzzy matched couple from the join key
     * @return a MatchResult instance, containing the distance
     */
    public MatchResult computeMatch(String reference, String candidate) {
        final MatchResult matchResult = new MatchResult();
        // check that inputs are valid
        if (!isValidInputs(reference, candidate)) {
            return matchResult;
        }

        // Compute the distance based on the algorithm.
        matchResult.distance = computeDistance(reference, candidate);

        // Double.compare also matches exactly on -1.0. This keeps the sentinel from being divided
        // by the normalisation factor.
        if (Double.compare(matchResult.distance, NO_MATCH) == 0) {
            return matchResult;
        }

        // Normalise the distance when it is relative
        if (isRelative() && matchResult.distance != 0) {
            matchResult.distance = matchResult.distance / computeNormalisationFactor(reference, candidate);
        }

        // Inclusive bound: a distance equal to the threshold counts as a match.
        matchResult.isMatch = matchResult.distance <= threshold;

        return matchResult;
    }

    public boolean isRelative() {
        // A null relativeTo means the distance is compared as an absolute value.
        return relativeTo != null;
    }

    protected double computeNormalisationFactor(String reference, String query) {
        return 1;
    }

    protected abstract boolean isValidInputs(String query, String candidate);

    protected abstract double computeDistance(String reference, String query);

    protected abstract FuzzyJoinRecipePayloadParams.DistanceType getDistanceType();
}
