/*
 * Bundles an interaction's total token usage with per-model and per-platform breakdowns and two
 * flags.
 */
package com.daltetra.dip.mira.storage;

import java.util.List;

public record MiraInteractionUsage(
        MiraTokenUsage totalUsage,
        List<MiraModelUsage> modelUsages,
        boolean useReportedCostFallback,
        List<MiraPlatformUsage> platformUsages,
        boolean platformUsageAvailable
) {
    /**
     * Leaves the cost fallback off, platform usages empty and platform usage marked unavailable.
     */
    public MiraInteractionUsage(MiraTokenUsage totalUsage, List<MiraModelUsage> modelUsages) {
        this(totalUsage, modelUsages, false, List.of(), false);
    }

    public MiraInteractionUsage(MiraTokenUsage totalUsage, List<MiraModelUsage> modelUsages, boolean useReportedCostFallback) {
        this(totalUsage, modelUsages, useReportedCostFallback, List.of(), false);
    }

    /**
     * Built through the two-argument constructor, so all three defaults apply.
     */
    public static MiraInteractionUsage empty() {
        return new MiraInteractionUsage(MiraTokenUsage.empty(), List.of());
    }
}
