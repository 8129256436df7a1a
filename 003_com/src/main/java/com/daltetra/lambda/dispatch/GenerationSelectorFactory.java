package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.google.common.hash.Hashing;

/**
 * Builds the selector of a generations mapping. A forced generation in the query wins. Otherwise
 * a point in [0, 1) falls in one entry's share of the cumulated probabilities: a random point for
 * the RANDOM strategy, and for HASH_BASED a point hashed from the dispatch key, so that a key always
 * goes to the same generation (random when the query has no key).
 */
public class GenerationSelectorFactory {

    public static GenerationSelector build(GenerationsMapping mapping) {
        List<GenerationsMapping.MappingEntry> entries = new ArrayList<>(mapping.getEntries());
        boolean hashBased = mapping.strategy == GenerationsMapping.Strategy.HASH_BASED;
        return dispatch -> {
            if (dispatch != null && dispatch.forcedGeneration != null) {
                return dispatch.forcedGeneration;
            }
            double point;
            if (hashBased && dispatch != null && dispatch.dispatchKey != null) {
                long h = Hashing.murmur3_128().hashString(dispatch.dispatchKey, StandardCharsets.UTF_8).asLong();
                point = (h >>> 11) * 0x1.0p-53;
            } else {
                point = ThreadLocalRandom.current().nextDouble();
            }
            return pick(entries, point);
        };
    }

    private static String pick(List<GenerationsMapping.MappingEntry> entries, double point) {
        double cumulated = 0;
        for (GenerationsMapping.MappingEntry entry : entries) {
            cumulated += entry.proba;
            if (point < cumulated) {
                return entry.generation;
            }
        }
        // Probabilities may sum to slightly less than 1: the last entry takes the rest
        return entries.get(entries.size() - 1).generation;
    }
}
