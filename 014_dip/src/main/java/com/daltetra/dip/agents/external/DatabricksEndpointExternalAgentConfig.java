/*
 * Holds the connection and endpoint names for an external agent, plus timeout, retry and delay
 * settings; supportsConnection always returns true.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class DatabricksEndpointExternalAgentConfig extends AbstractExternalAgentConfig {

    public String connectionName;
    public String endpointName;
    /**
     * Defaults are a 300-second timeout, 3 retries and a retry delay of 1.
     */
    public int networkTimeoutSec = 300;
    public int maxRetries = 3;
    public int retryDelay = 1;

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
