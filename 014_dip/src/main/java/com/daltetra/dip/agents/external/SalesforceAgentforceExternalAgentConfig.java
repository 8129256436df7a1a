/*
 * Holds the settings for a Salesforce Agentforce external agent as public fields: a connection
 * name, an agent id and a network timeout. The connection accessors read and write connectionName
 * directly.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class SalesforceAgentforceExternalAgentConfig extends AbstractExternalAgentConfig {

    public String connectionName;
    public String agentId;
    /**
     * Defaults to 15 * 60 = 900 seconds.
     */
    public int networkTimeoutSec = 15 * 60; // 15 minutes

    @Override
    public boolean supportsConnection() {
        return true;
    }

    @Override
    public @Nullable String getConnectionName() {
        return this.connectionName;
    }

    @Override
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
}
