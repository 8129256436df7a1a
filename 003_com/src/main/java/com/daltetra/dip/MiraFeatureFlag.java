package com.daltetra.dip;

import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.server.controllers.NotFoundException;

import java.util.Set;

/**
 * The "mira" feature flag: the agent monitoring features, and the connection types that only they
 * use, are unavailable unless it is enabled.
 */
public class MiraFeatureFlag {
    public static final String FEATURE_FLAG = "mira";

    private static final Set<String> MIRA_CONNECTION_TYPES = Set.of(
            MicrosoftCopilotStudioConnection.connectionType,
            N8NConnection.connectionType,
            AzureAIFoundryDAMConnection.connectionType);

    public static boolean isEnabled() {
        return FeatureFlags.isEnabled(FEATURE_FLAG);
    }

    /** Makes a disabled feature look like a missing endpoint */
    public static void failIfDisabled() throws NotFoundException {
        if (!isEnabled()) {
            throw new NotFoundException("This feature is not available");
        }
    }

    /** Whether the connection type is one that only the agent monitoring features use */
    public static boolean isConnectionType(String connectionType) {
        return connectionType != null && MIRA_CONNECTION_TYPES.contains(connectionType);
    }
}
