/*
 * Raised when an LLM cost-limiting counter passes a reporting threshold. It carries the counter
 * identity, the quota amount, the threshold, the value reached and a mutable JSON details object,
 * and renders the threshold and quota id as a short percentage message.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.llm.online.LLMCostLimitingCounterIdentity;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.google.gson.JsonObject;

import java.util.Objects;

public class LlmCostLimitingThresholdReachedEvent extends BackendEvent implements EventWithHumanReadableString{
    public static final String NAME = "costlimitingthreshold-reached";

    @Override
    public String getName() {
        return NAME;
    }

    public final LLMCostLimitingCounterIdentity counterIdentity;
    public final Double quotaAmount;
    public final Double reportingThreshold;
    public final Double reachedValue;
    public JsonObject details;


    public LlmCostLimitingThresholdReachedEvent(LLMCostLimitingCounterIdentity counterIdentity, Double quotaAmount, Double reportingThreshold, Double reachedValue) {
        // The identity must be non-null because toHumanReadableString reads its quotaId; the three
        // Double values are boxed and may be null.
        this.counterIdentity = Objects.requireNonNull(counterIdentity);
        this.quotaAmount = quotaAmount;
        this.reportingThreshold = reportingThreshold;
        this.reachedValue = reachedValue;
        // Starts as an empty object and is not final, so callers may add entries to it or replace
        // it after construction.
        this.details = new JsonObject();
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // "%%" prints a literal percent sign straight after the formatted threshold, followed by
        // the quota id.
        return String.format("%s%% threshold reached for quota %s",
                markup.text(reportingThreshold), markup.text(counterIdentity.quotaId()));
    }
}
