/*
 * Holds the settings for a Snowflake external agent as public fields: a connection name, database,
 * schema and agent name, plus a network timeout that defaults to 15 * 60 = 900 seconds. The
 * connection accessors read and write connectionName directly.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class SnowflakeExternalAgentConfig extends AbstractExternalAgentConfig {

    public String connectionName;
    public String databaseName;
    public String schemaName;
    public String agentName;
    public int networkTimeoutSec = 15 * 60; // 15 minutes

    @Override
    public boolean supportsConnection() {
        // Returns true unconditionally for this config type.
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
