/*
 * Holds one platform usage entry: its type, its counting unit and its quantity.
 */
package com.daltetra.dip.mira.storage;

public record MiraPlatformUsage(
    String usageType,
    Unit unit,
    double quantity
) {
    public enum Unit {
        COPILOT_CREDIT,
        FLEX_CREDIT,
        CONVERSATION
    }
}
