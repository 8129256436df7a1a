/*
 * Builds per-match diagnostic metadata when the recipe runs in debug mode or asks for a meta
 * column. For a verified pair of records, it walks the join conditions in order and skips
 * exact-hash conditions. For each remaining condition it records both sides' dataset, key column
 * and value, along with the match outcome, distance and threshold. Condition positions are shared
 * by joinDesc.on, the verifier's match results and each Record's join values.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.Matcher;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.Verifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetaComputer {
    private final FuzzyJoinRecipePayloadParams.JoinDesc joinDesc;
    private final Map<Integer, String> mapIndexToDataset;
    /**
     * Callers can read this to decide whether getMeta is worth calling at all.
     */
    public final boolean hasMeta;

    public MetaComputer(FuzzyJoinRecipePayloadParams payload) {
        this.hasMeta = payload.debugMode || payload.withMetaColumn;
        this.joinDesc = payload.getJoinDescriptor();
        this.mapIndexToDataset = payload.getMapIndexToDataset();
    }


    public List<Meta> getMeta(Verifier.VerifierResult result) {
        Record query = result.query;
        Record candidate = result.candidate;
        List<Matcher.MatchResult> matchResults = result.matchResults;

        List<Meta> metas = new ArrayList<>();
        // Skipped conditions still advance idxCondition, so match results and join values stay
        // aligned with positions in joinDesc.on rather than with the list of emitted Meta.
        for (int idxCondition = 0; idxCondition < joinDesc.on.size(); idxCondition++) {
            FuzzyJoinRecipePayloadParams.MatchingCondition condition = joinDesc.on.get(idxCondition);
            if (condition.fuzzyMatchDesc.distanceType == FuzzyJoinRecipePayloadParams.DistanceType.EXACT_HASH) {
                // skip check
                continue;
            }

            Meta meta = new Meta();
            meta.pairs = buildPairs(query, candidate, idxCondition, condition);

            // If the verifier produced fewer results than there are conditions, a default
            // MatchResult fills the gap instead of throwing.
            Matcher.MatchResult matchResult = idxCondition < matchResults.size() ? matchResults.get(idxCondition) : new Matcher.MatchResult();
            meta.isMatch = matchResult.isMatch;
            meta.distance = matchResult.distance;
            meta.threshold = condition.fuzzyMatchDesc.threshold;
            meta.distanceType = condition.fuzzyMatchDesc.distanceType.name();
            meta.relativeTo = condition.fuzzyMatchDesc.relativeTo;
            metas.add(meta);
        }

        return metas;
    }

    private List<JoinKeyValuePair> buildPairs(Record recordA, Record recordB, int idxCondition, FuzzyJoinRecipePayloadParams.MatchingCondition condition) {
        List<JoinKeyValuePair> pairs = new ArrayList<>();
        // Table indices are 0 and 1, and the output order always follows them, whichever record is
        // the query.
        for (int table = 0; table < 2; table++) {
            JoinKeyValuePair pair = new JoinKeyValuePair();
            pair.dataset = mapIndexToDataset.get(table);
            // The key name is column1's when column1 belongs to this table and column2's
            // otherwise.
            pair.joinKey = condition.column1.table == table ? condition.column1.name : condition.column2.name;
            // The value comes from whichever record belongs to this table. If the query is from
            // table 1 and the candidate from table 0, the table 0 pair takes the candidate's
            // value.
            pair.joinValue = recordA.getTable() == table ? recordA.getJoinValue(idxCondition) : recordB.getJoinValue(idxCondition);
            pairs.add(pair);
        }
        return pairs;
    }

    public static class Meta {
        List<JoinKeyValuePair> pairs;
        boolean isMatch;
        double distance;
        double threshold;
        String distanceType;
        Integer relativeTo;
    }

    private static class JoinKeyValuePair {
        String dataset;
        String joinKey;
        String joinValue;
    }
}
