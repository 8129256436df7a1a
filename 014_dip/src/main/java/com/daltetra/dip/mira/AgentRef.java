package com.daltetra.dip.mira;

import org.jspecify.annotations.NonNull;

/**
 * Identifies an agent by its infra name and agent id, both declared non-null.
 */
public record AgentRef(
        @NonNull String infraName,
        @NonNull String agentId
) {
}
