package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;

/**
 * A matcher that ignores the similarity metric: every input is valid and the distance is always zero.
 * It is exclusively used with selection mechanisms where no verification is made.
 */
public class IdleMatcher extends Matcher {

    public IdleMatcher(double threshold, Integer relativeTo, boolean debugMode) {
        super(threshold, relativeTo, debugMode);
    }

    @Override
    protected FuzzyJoinRecipePayloadParams.DistanceType getDistanceType() {
        // Reports EXACT_HASH rather than the distance of the column.
        return FuzzyJoinRecipePayloadParams.DistanceType.EXACT_HASH;
    }

    @Override
    protected boolean isValidInputs(String s1, String s2) {
        return true;
    }

    @Override
    protected double computeDistance(String s1, String s2) {
        // Every pair gets distance 0, so acceptance rests entirely on the selection step.
        return 0;
    }
}
