/*
 * Pairs the sync counts for projects with those for API services.
 */
package com.daltetra.dip.badges;

public record TypeBadgesFullSyncResult(
    TypeBadgesSyncResult projects,
    TypeBadgesSyncResult apiServices
) {}
