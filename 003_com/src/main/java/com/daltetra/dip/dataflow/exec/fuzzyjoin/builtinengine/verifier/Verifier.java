/*
 * Checks a query record against a candidate record using one Matcher per matching condition in the
 * join description. The matchers run in their natural order rather than in declaration order, and
 * evaluation stops at the first condition that fails. Each result is stored at its condition's
 * position, so matchResults lines up with joinDesc.on whatever the evaluation order.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.Record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Verifier {

    public final List<Matcher> matchers;
    public static class VerifierResult {
        public final Record query;
        public final Record candidate;
        public final List<Matcher.MatchResult> matchResults;
        public boolean isMatch;

        public VerifierResult(Record query, Record candidate) {
            this.query = query;
            this.candidate = candidate;
            this.matchResults = new ArrayList<>();
        }
    }

    /**
     * Condition indexes sorted by their matchers' ordering; if matcher 2 sorts before matchers 0
     * and 1, the list might be [2, 0, 1].
     */
    public final List<Integer> orderMatchers;
    private final boolean debugMode  = false;
    public Verifier(FuzzyJoinRecipePayloadParams.JoinDesc joinDesc) {
        this.matchers = new ArrayList<>();
        this.orderMatchers = new ArrayList<>();
        // Condition i uses join value i of both records, so the join values must follow the order
        // of joinDesc.on.
        for (int i = 0; i < joinDesc.on.size(); i++) {
            FuzzyJoinRecipePayloadParams.MatchingCondition condition = joinDesc.on.get(i);
            FuzzyJoinRecipePayloadParams.DistanceType distanceType = condition.fuzzyMatchDesc.distanceType;
            double threshold = condition.fuzzyMatchDesc.threshold;
            Integer relativeTo = condition.fuzzyMatchDesc.relativeTo;
            this.matchers.add(MatcherFactory.getMatcher(distanceType, threshold, relativeTo, debugMode));
            this.orderMatchers.add(i);
        }

        // Order the matcher indexes by the matchers' natural ordering
        this.orderMatchers.sort(Comparator.comparing(this.matchers::get));

    }

    public VerifierResult computeMatch(Record query, Record candidate) {
        VerifierResult verifierResult = new VerifierResult(query, candidate);
        verifierResult.isMatch = true;

        // Prepopulate matchResults with dummy Matcher.MatchResult objects
        for (int i = 0; i < matchers.size(); i++) {
            // Placeholders make the list as long as matchers so set(order, ...) works for any
            // order; conditions skipped after a failure keep their placeholder.
            verifierResult.matchResults.add(new Matcher.MatchResult());
        }

        for (int order : orderMatchers) {
            Matcher matcher = matchers.get(order);
            // The condition index also selects the join value from each record.
            Matcher.MatchResult matchResult = matcher.computeMatch(query.getJoinValue(order), candidate.getJoinValue(order));
            verifierResult.isMatch &= matchResult.isMatch;
            verifierResult.matchResults.set(order, matchResult);

            // After the first failure isMatch cannot become true again, so the remaining matchers
            // are skipped.
            if (!verifierResult.isMatch) {
                break;
            }
        }

        return verifierResult;
    }
}
