/*
 * Signals that the LLM rate-limiting settings changed. It carries no data, and its readable text
 * is a fixed sentence that ignores the formatter.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class LLMRateLimitingSettingsChanged extends BackendEvent implements EventWithHumanReadableString {
    public static final String NAME = "rate-limiting-settings-changed";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return "Rate Limiting settings updated";
    }
}
