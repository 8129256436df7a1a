/*
 * Builds the per-token DetailedLogProb list from three parallel lists that a provider response
 * supplies separately: the tokens, their log probabilities, and optionally one map per position
 * from top alternative tokens to their log probabilities. The public adapt checks that the lists
 * line up, then calls the private adapt once per index, keeping token order.
 */
package com.daltetra.dip.llm.online.marshall;

import com.daltetra.dip.llm.online.LLMClient.DetailedLogProb;
import com.daltetra.dip.llm.online.LLMClient.SimpleLogProb;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

public class LogProbsResponseAdapter {
    private LogProbsResponseAdapter() {}

    public static List<DetailedLogProb> adapt(List<String> tokens, List<Double> tokenLogProbs, @Nullable List<Map<String, Double>> topLogProbs) {
        // Ensure consistent vector sizes
        if(tokens.size() != tokenLogProbs.size()) {
            throw new IllegalArgumentException(String.format("Inconsistent log probs: %d tokens vs %d logprobs", tokens.size(), tokenLogProbs.size()));
        }
        if(topLogProbs != null && topLogProbs.size() != tokens.size()) {
            throw new IllegalArgumentException(String.format("Inconsistent top log probs: %d tokens vs %d top logprobs", tokens.size(), topLogProbs.size()));
        }
        // Adapt each entry individually
        return IntStream.range(0, tokens.size())
                .mapToObj(i -> adapt(
                        tokens.get(i),
                        tokenLogProbs.get(i),
                        topLogProbs == null? null : topLogProbs.get(i))
                )
                .collect(Collectors.toList());
    }

    /**
     * When there is no top map for this position, topLogProbs on the result is left untouched;
     * otherwise each entry becomes a SimpleLogProb, in the map's iteration order.
     */
    private static DetailedLogProb adapt(String token, Double logProb, @Nullable Map<String, Double> topLogProbs) {
        DetailedLogProb dlp = new DetailedLogProb();
        dlp.token = token;
        dlp.logProb = logProb;
        if(topLogProbs != null) {
            dlp.topLogProbs = topLogProbs.entrySet().stream()
                    .map(entry -> {
                        SimpleLogProb slp = new SimpleLogProb();
                        slp.token = entry.getKey();
                        slp.logProb = entry.getValue();
                        return slp;
                    })
                    .collect(Collectors.toList());
        }
        return dlp;
    }
}
