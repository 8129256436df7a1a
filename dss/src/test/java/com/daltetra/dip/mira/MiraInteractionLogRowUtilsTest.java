/*
 * Checks reconstructTraceTreesByTraceId on two spans that share trace id t1 but carry no span id:
 * both must end up as children of the root returned for t1.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.llm.online.LLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Rebuilding the trace trees of fetched interaction logs from their flat span lists. */
class MiraInteractionLogRowUtilsTest {
    @Test
    void spansWithoutSpanIdAreAllKeptInTheTree() {
        LLMClient.LLMMeshTraceSpan retrieval = span("retrieval");
        LLMClient.LLMMeshTraceSpan completion = span("completion");

        Map<String, LLMClient.LLMMeshTraceSpan> roots =
                MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(List.of(retrieval, completion));

        // Both spans, not just one of them, under the root for t1.
        assertEquals(2, roots.get("t1").children.size());
    }

    /**
     * Builds a span with the given name and the trace id t1 as an attribute, setting nothing
     * beyond what newNotStarted gives.
     */
    private static LLMClient.LLMMeshTraceSpan span(String name) {
        LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.newNotStarted();
        span.name = name;
        span.attributes.addProperty(MiraInteractionLogRowUtils.LLMMeshTraceMIRAReservedNames.TRACE_ID, "t1");
        return span;
    }
}
