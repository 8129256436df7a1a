/*
 * Lists the message codes for metric computation failures and skipped computations. Each constant
 * pairs a human-readable title with a fixability category, which is currently UNKNOWN for all
 * three.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.coremodel.InfoMessage;

public enum MetricCodes implements InfoMessage.MessageCode{
    ERR_METRIC_DATASET_COMPUTATION_FAILED("Metrics computation completely failed", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_METRIC_ENGINE_RUN_FAILED("One of the metrics engine failed to run", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_METRIC_COMPUTATION_SKIPPED("Metric computation was skipped", InfoMessage.FixabilityCategory.UNKNOWN);


    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MetricCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The reported code is the constant's own name, so renaming a constant changes the code
        // string that callers see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
