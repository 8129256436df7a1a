/*
 * Holds the detailed view of a serving endpoint: its current and pending configurations and the
 * caller's permission level. getLatestConfig lets callers work with the configuration that is
 * going to take effect without checking both fields themselves.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

public class DatabricksServingEndpointDetails extends DatabricksServingEndpointBase {

    public @Nullable DatabricksServingEndpointDetailedConfig config;

    @SerializedName("pending_config")
    public @Nullable DatabricksServingEndpointDetailedPendingConfig pendingConfig;

    @SerializedName("permission_level")
    public DatabricksPermissionLevel permissionLevel;

    /**
     * Returns the pending configuration when there is one, then falls back to the current
     * configuration. The result is null only when both are absent.
     */
    public @Nullable DatabricksServingEndpointDetailedConfig getLatestConfig() {
        if (pendingConfig != null) {
            return pendingConfig;
        }
        return config;
    }

    public boolean hasPendingConfig() {
        return pendingConfig != null;
    }
}
