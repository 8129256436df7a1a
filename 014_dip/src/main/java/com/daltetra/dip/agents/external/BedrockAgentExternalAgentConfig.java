/*
 * Settings for an external agent on Bedrock Agents: the connection name, the agent id and alias id
 * to call, and a network timeout that defaults to 0.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class BedrockAgentExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String agentId;
    public String agentAliasId;
    public int networkTimeoutSec;

    /**
     * Reports a connection, so callers may read and set connectionName through the base-class
     * accessors.
     */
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
