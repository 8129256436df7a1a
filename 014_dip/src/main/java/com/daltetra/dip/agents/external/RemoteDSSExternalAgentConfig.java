/*
 * Settings for an agent hosted as a saved model on another DSS node; the connection name is
 * exposed through the generic connection accessors.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class RemoteDSSExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String projectKey;
    public String savedModelId;
    /**
     * When blank, the executor references the saved model without a version.
     */
    public @Nullable String savedModelVersionId;
    /**
     * Seconds; zero or negative makes the executor use the unified monitoring timeouts.
     */
    public int networkTimeoutSec;

    @Override
    public boolean supportsConnection() {
        return true;
    }

    @Override
    public @Nullable String getConnectionName() {
        return connectionName;
    }

    @Override
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
}
