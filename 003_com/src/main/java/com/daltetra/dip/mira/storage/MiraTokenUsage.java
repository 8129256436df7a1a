/*
 * Holds input, output and total token counts, any of which may be unknown, and adds two such
 * usages field by field.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.utils.DKUMathsUtils;

import org.jspecify.annotations.Nullable;

public record MiraTokenUsage(@Nullable Long inputTokens,
                             @Nullable Long outputTokens,
                             @Nullable Long totalTokens) {
    /**
     * Every construction, including each one made by add, sets totalTokens from
     * MiraUtils.computeTokenTotal given the input, output and supplied total.
     */
    public MiraTokenUsage {
        totalTokens = MiraUtils.computeTokenTotal(inputTokens, outputTokens, totalTokens);
    }


    public static MiraTokenUsage empty() {
        return new MiraTokenUsage(null, null, null);
    }

    public boolean isEmpty() {
        return inputTokens == null && outputTokens == null && totalTokens == null;
    }

    /**
     * A null or all-null argument returns this same instance; otherwise each pair of counts is
     * summed by DKUMathsUtils.sumNullableLongs and the result is passed through the constructor
     * again.
     */
    public MiraTokenUsage add(MiraTokenUsage other) {
        if (other == null || other.isEmpty()) {
            return this;
        }
        return new MiraTokenUsage(
                DKUMathsUtils.sumNullableLongs(inputTokens, other.inputTokens),
                DKUMathsUtils.sumNullableLongs(outputTokens, other.outputTokens),
                DKUMathsUtils.sumNullableLongs(totalTokens, other.totalTokens)
        );
    }
}
