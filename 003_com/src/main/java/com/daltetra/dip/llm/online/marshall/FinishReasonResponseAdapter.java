/*
 * Maps the finish-reason strings returned by the various completion APIs onto the shared
 * FinishReason values. adapt first tries exact, case-sensitive matches against known spellings,
 * then falls back to matchFinishReason, a keyword search on the lower-cased text. Every path
 * yields a value: UNKNOWN for null, for the listed error-like reasons and for anything
 * unrecognised. Null input, the error-like reasons and fallback matches are logged at debug level.
 */
package com.daltetra.dip.llm.online.marshall;

import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.utils.DKULogger;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

import static java.lang.String.format;
import static java.util.Objects.isNull;

public class FinishReasonResponseAdapter {
    private FinishReasonResponseAdapter() {}

    public static @Nullable FinishReason adapt(@Nullable String reason) {
        if(isNull(reason)){
            logger.debug(format("Received no finishReason, matching it to '%s'", FinishReason.UNKNOWN));
            return FinishReason.UNKNOWN;
        }
        switch (reason) {
            case "stop", "end_turn", "stop_sequence", "COMPLETE", "STOP_SEQUENCE", "FINISHED", "STOP_CRITERIA_MET",
                 "STOP" -> {
                return FinishReason.STOP;
            }
            case "length", "max_tokens", "MAX_TOKENS", "LENGTH" -> {
                return FinishReason.LENGTH;
            }
            case "content_filter", "ERROR_TOXIC", "CONTENT_FILTERED", "SAFETY", "RECITATION", "guardrail_intervened",
                 "content_filtered", "refusal" -> {
                return FinishReason.CONTENT_FILTER;
            }
            case "tool_calls", "tool_use" -> {
                return FinishReason.TOOL_CALLS;
            }

            // ERROR cases: mapped to "unknown"
            case "model_length", "ERROR_LIMIT", "error", "ERROR", "USER_CANCEL", "RAG_QUERY_WHEN_RAG_DISABLED", "OTHER",
                 "UNSPECIFIED" -> {
                logger.debug(format("Received finishReason='%s', mapping it to '%s'", reason, FinishReason.UNKNOWN));
                return FinishReason.UNKNOWN;
            }
            default -> {
                var matched = matchFinishReason(reason);
                logger.debug(format("Received finishReason='%s', matching it to '%s'", reason, matched));
                return matched;
            }
        }
    }

    private static FinishReason matchFinishReason(String fr) {
        String r = fr.toLowerCase(Locale.ROOT);
        // Checks run in this order and the first hit wins, so "tool_end" becomes STOP rather than
        // TOOL_CALLS, because "end" is tested first. Locale.ROOT keeps the lower-casing
        // independent of the default locale.
        if (r.contains("stop") || r.contains("complete") || r.contains("finish") || r.contains("end")) {
            return FinishReason.STOP;
        } else if (r.contains("length") || r.contains("tokens")) {
            return FinishReason.LENGTH;
        } else if (r.contains("content") || r.contains("filter") || r.contains("toxic")) {
            return FinishReason.CONTENT_FILTER;
        } else if (r.contains("tool")) {
            return FinishReason.TOOL_CALLS;
        } else {
            return FinishReason.UNKNOWN;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.marshall.finish_reason");
}
