/*
 * Settings naming an Azure Foundry agent: the connection, Foundry resource, project, agent name
 * and optional version; it reports a connection and exposes connectionName through the base-class
 * accessors.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class AzureFoundryExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String foundryResourceName;
    public String projectName;
    public String agentName;
    /**
     * A blank version is turned into null by the executor's validation before the call.
     */
    public String agentVersion;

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
