/*
 * Throws IllegalArgumentException from failIfNotAgentManagement unless ApplicationConfigurator
 * reports agent-management mode.
 */
package com.daltetra.dip;

public final class AgentManagementUtils {

    public static void failIfNotAgentManagement() {
        if (!ApplicationConfigurator.isAgentManagement()) {
            throw new IllegalArgumentException("Agent management is not available");
        }
    }
}
