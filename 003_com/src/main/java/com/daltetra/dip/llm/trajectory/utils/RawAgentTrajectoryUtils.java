/*
 * Static helpers for walking trace span trees: finding the first child span by name, joining
 * lists, and narrowing a span's children to LLMMeshTraceSpan instances.
 */
package com.daltetra.dip.llm.trajectory.utils;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public final class RawAgentTrajectoryUtils {
    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private RawAgentTrajectoryUtils() {

    }

    public static @Nullable LLMClient.LLMMeshTraceSpan getFirstChildWithName(LLMClient.LLMMeshTraceObservation span, String childName) {
        // Wraps the single name in a one-element set so both overloads share one lookup.
        return getFirstChildWithName(span, Set.of(childName));
    }

    public static @Nullable LLMClient.LLMMeshTraceSpan getFirstChildWithName(LLMClient.LLMMeshTraceObservation span, Collection<String> childNames) {
        // Returns the first child, in children order, whose name is in childNames, or null when
        // none matches; the matching child must be an LLMMeshTraceSpan, or the cast throws
        // ClassCastException.
        return (LLMClient.LLMMeshTraceSpan) span.children.stream()
                .filter(child -> childNames.contains(child.name))
                .findFirst()
                .orElse(null);
    }

    /** Returns a new list containing the concatenation of the given lists. */
    @SafeVarargs
    public static <T> List<T> concatenate(List<? extends T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /** Returns a new list containing the span's children that are LLM Mesh trace spans. */
    public static List<LLMClient.LLMMeshTraceSpan> getChildrenAsLLMMeshTraceSpans(LLMClient.LLMMeshTraceObservation span) {
        // Children of other observation types are skipped and order is kept; Stream.toList gives
        // an unmodifiable list.
        return span.children.stream()
                .filter(child -> child instanceof LLMClient.LLMMeshTraceSpan)
                .map(child -> (LLMClient.LLMMeshTraceSpan) child).toList();
    }

}
