package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a text into lower-case tokens on whitespace, as the MLlib tokenizer does, and counts
 * them.
 */
public class Tokenizer implements Serializable {
    private static final long serialVersionUID = 0L;

    public Map<String, Double> tokenCounts(String text) {
        Map<String, Double> counts = new HashMap<>();
        for (String token : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!token.isEmpty()) {
                counts.merge(token, 1.0, Double::sum);
            }
        }
        return counts;
    }
}
