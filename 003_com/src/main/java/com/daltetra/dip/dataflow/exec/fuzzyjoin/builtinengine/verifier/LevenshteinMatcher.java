package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

/**
 * Calculate the Levenshtein distance between two strings, also counting adjacent transpositions.
 * Note: we only calculate the number of edit (agnostic to characters)
 */
public class LevenshteinMatcher extends Matcher {

    public LevenshteinMatcher(double threshold, Integer relativeTo, boolean debugMode) {
        super(threshold, relativeTo, debugMode);
    }

    @Override
    protected boolean isValidInputs(String query, String candidate) {
        return query != null && candidate != null;
    }

    /*
     * While this is called distance, in practice, the lower the distance is, the value will be closer to 0,
     * the more similar the two strings will be. We then check if the distance is responding the threshold,
     * if the distance is lower, we have a match.
     */
    @Override
    public double computeDistance(String query, String candidate) {
        if (query == null || candidate == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        // computed before the strings may be swapped, so that it follows the original order
        double normalisationFactor = computeNormalisationFactor(query, candidate);

        int n = query.length();
        int m = candidate.length();
        // An empty side costs one edit per character of the other side. The value is returned raw,
        // and computeMatch normalises it.
        if (n == 0) {
            return m;
        }
        if (m == 0) {
            return n;
        }

        // The rows are sized by the shorter string. Edit distance is symmetric, so swapping does
        // not change the result.
        if (n > m) {
            // swap the strings to consume less memory
            //noinspection SuspiciousNameCombination
            final String tmp = query;
            query = candidate;
            candidate = tmp;
            n = m;
            m = candidate.length();
        }

        // Current row of the edit distance matrix.
        int[] d = new int[n + 1];
        // Arrays that are used to temporarily hold copies of the previous and
        // second last rows of D. We have this to not have to crea new arrays in
        // memory
        // p1 is previous row, p2 is second last row.
        int[] p1 = new int[n + 1];
        int[] p2 = new int[n + 1];
        // indexes, i is iteration over query, j is iteration over candidate
        int i;
        // temp variables
        char queryChar, candidateChar;
        int cost, deletion, insertion, swap;
        double endOfLineMinimumDistance;
        // Initialize
        for (i = 0; i <= n; i++) {
            p1[i] = i;
        }
        for (int j = 1; j <= m; j++) {
            // Get the character from our current position of the second string
            candidateChar = candidate.charAt(j - 1);
            // Init vector D
            d[0] = j;
            // Starts above any real cell value, so the first cell of the row always replaces it.
            endOfLineMinimumDistance = Integer.MAX_VALUE;
            // get minimum distance on column
            for (i = 1; i <= n; i++) {
                queryChar = query.charAt(i - 1);
                cost = queryChar == candidateChar ? 0 : 1;
                // Minimum of cell to the left + 1, to the left diagonal + cost
                deletion = d[i - 1] + 1;
                insertion = p1[i] + 1;
                swap = p1[i - 1] + cost;
                d[i] = Math.min(Math.min(deletion, insertion), swap);
                // take the minimum value on the fly
                if (d[i] < endOfLineMinimumDistance) {
                    endOfLineMinimumDistance = d[i];
                }
                // Adjacent transposition: "ab" against "ba" costs 1 instead of 2. It reads p2, the
                // row from two steps back.
                if (i > 1 && j > 1 && queryChar == candidate.charAt(j - 2)
                        && query.charAt(i - 2) == candidateChar) {
                    d[i] = Math.min(d[i], p2[i - 2] + cost);
                }
            }
            // The rows hold absolute counts. The value is scaled here only for the threshold test,
            // and the returned distance stays unscaled.
            if (isRelative()) {
                endOfLineMinimumDistance /= normalisationFactor;
            }
            // can we return now if minimum on column is greater than max distance
            if (!debugMode && endOfLineMinimumDistance > threshold) {
                return NO_MATCH;
            }
            // Flip references to current and previous row
            final int[] swapPlaceholder = p2; // reference to p2
            // Rotates the three buffers without allocating. After the last pass, p1 holds the
            // final row.
            p2 = p1;
            p1 = d;
            d = swapPlaceholder;
        }
        return p1[n];
    }

    @Override
    protected double computeNormalisationFactor(String reference, String query) {
        if (relativeTo == null) {
            return 1;
        }
        return relativeTo == 0 ? reference.length() : query.length();
    }

    @Override
    protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
        return FuzzyJoinRecipePayloadParams.DistanceType.LEVENSHTEIN;
    }

}
