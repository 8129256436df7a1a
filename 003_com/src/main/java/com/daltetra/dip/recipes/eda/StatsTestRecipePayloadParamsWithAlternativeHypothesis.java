/*
 * Pairs each alternative hypothesis of a stats-test payload with its share of a computation
 * result. The default method either gives every alternative the same unavailable result, or splits
 * an available result as a multi-result and matches its entries to the alternatives by position.
 * The nested class is the plain holder for one such pair.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.stats.AlternativeHypothesis;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@UIModel
public interface StatsTestRecipePayloadParamsWithAlternativeHypothesis {

    public AlternativeHypothesis[] getAlternatives();

    /**
     * Example: alternatives [A, B] with a multi-result [r0, r1] give the pairs (A, r0) and (B,
     * r1); a multi-result of size 3 throws instead.
     */
    default List<AlternativeComputationResult> buildResultsForAlternatives(ComputationResult result) {
        if (!result.isAvailable()) {
            // An unavailable result is not split: it is repeated for each alternative, so the
            // caller still gets one entry per alternative.
            return Arrays.stream(getAlternatives()).map(alt -> new AlternativeComputationResult(alt, result)).collect(Collectors.toList());
        }
        AlternativeHypothesis[] alternatives = getAlternatives();
        MultiComputation.MultiComputationResult testMcr = result.asMulti();
        // Checked before the loop, because the loop indexes the alternatives by position: more
        // results than alternatives would run past the array, and fewer would leave alternatives
        // without a pair.
        if (testMcr.size() != alternatives.length) {
            throw new IllegalArgumentException(String.format("Expected exactly test results for %d alternatives, got %d", alternatives.length, testMcr.size()));
        }

        List<AlternativeComputationResult> alternativeComputationResults = new ArrayList<>();

        int alternativeIndex = 0;
        for (ComputationResult tr : testMcr) {
            AlternativeHypothesis alternative = alternatives[alternativeIndex];
            alternativeComputationResults.add(new AlternativeComputationResult(alternative, tr));

            alternativeIndex++;
        }
        return alternativeComputationResults;
    }

    /**
     * Public, mutable fields; built only through the package-level constructor below.
     */
    class AlternativeComputationResult {
        public AlternativeHypothesis alternative;
        public ComputationResult result;

        AlternativeComputationResult(AlternativeHypothesis alternative, ComputationResult result) {
            this.alternative = alternative;
            this.result = result;
        }
    }

}
