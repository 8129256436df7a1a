/*
 * Counts of successful and failed type-badge sync operations.
 */
package com.daltetra.dip.badges;

public record TypeBadgesSyncResult(
    int successes,
    int failures
) {}
