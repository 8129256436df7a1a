/*
 * Signals that the LLM rate limiter specifications were updated and carries the limiter specs
 * marked as deprecated. The readable text is a fixed sentence that uses neither the list nor the
 * formatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.llm.online.LLMRateLimitersSpecsService;
import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.List;

public class LLMRateLimitersSpecsChanged extends BackendEvent implements EventWithHumanReadableString {
    public static final String NAME = "rate-limiters-specs-changed";

    @Override
    public String getName() {
        return NAME;
    }

    public final List<LLMRateLimitersSpecsService.LLMRateLimiterSpec> deprecatedRateLimiters;

    public LLMRateLimitersSpecsChanged(List<LLMRateLimitersSpecsService.LLMRateLimiterSpec> deprecatedRateLimiters) {
        // The caller's list is stored as is: it is not copied and not checked for null.
        this.deprecatedRateLimiters = deprecatedRateLimiters;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return "Rate Limiting specifications updated";
    }
}
