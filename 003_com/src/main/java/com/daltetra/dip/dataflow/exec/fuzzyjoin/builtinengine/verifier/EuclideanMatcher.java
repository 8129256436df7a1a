/*
 * Matches two join values as numbers: both strings must parse as doubles, and neither may be
 * infinite. The distance is the absolute difference, so "3.5" and "1" give 2.5. The normalisation
 * factor is 1.0 when relativeTo is null, the query value when relativeTo is 0, and the candidate
 * value for any other relativeTo.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

public class EuclideanMatcher extends Matcher {

    public EuclideanMatcher(double threshold, Integer relativeTo, boolean debugMode) {
        super(threshold, relativeTo, debugMode);
    }

    @Override
    protected boolean isValidInputs(String queryString, String candidateString) {
        // Early return with false if not both queryJoinValue and candidateJoinValue are finite numerical values
        if ((queryString == null) || (candidateString == null)) {
            return false;
        }

        // A string that does not parse throws NumberFormatException, which is reported as invalid
        // input rather than rethrown.
        try {
            double query = Double.parseDouble(queryString);
            double candidate = Double.parseDouble(candidateString);
            return !Double.isInfinite(query) && !Double.isInfinite(candidate);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected double computeDistance(String queryString, String candidateString) {
        // Parses again without a guard; the parse is safe to repeat only when isValidInputs has
        // accepted these strings.
        double query = Double.parseDouble(queryString);
        double candidate = Double.parseDouble(candidateString);
        return Math.abs(query - candidate);
    }

    @Override
    protected double computeNormalisationFactor(String queryString, String candidateString) {
        if (relativeTo == null) {
            return 1.0;
        } else {
            double query = Double.parseDouble(queryString);
            double candidate = Double.parseDouble(candidateString);
            // Example: query "200", candidate "50", relativeTo 0 gives 200.0; relativeTo 1 gives
            // 50.0.
            return  (relativeTo == 0) ? query : candidate;
        }
    }

    @Override
    protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
        return FuzzyJoinRecipePayloadParams.DistanceType.EUCLIDEAN;
    }
}
