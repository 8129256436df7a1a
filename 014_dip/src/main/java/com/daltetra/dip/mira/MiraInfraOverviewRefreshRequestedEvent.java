package com.daltetra.dip.mira;

/**
 * Requests an overview refresh for one Mira infra.
 *
 * @param infraName internal Mira infra name
 */
public record MiraInfraOverviewRefreshRequestedEvent(String infraName) {
}
