/*
 * Resolves a configured agents connection into the Snowflake connection and network timeout used
 * for fetching. It does two lookups: first the agents connection by name, then the Snowflake
 * connection that connection names. The proxy setting is copied across, and a non-positive timeout
 * is replaced by 60000 ms.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SnowflakeAgentsConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.security.AuthCtx;

final class SnowflakeInfraConnectionResolver {
    private SnowflakeInfraConnectionResolver() {
    }

    static ResolvedConnection resolve(ConnectionsDAO connectionsDAO, AuthCtx authCtx, String configuredConnectionName)
            throws Exception {
        SnowflakeAgentsConnection agentsConnection =
                connectionsDAO.getMandatoryConnectionAs(authCtx, configuredConnectionName, SnowflakeAgentsConnection.class);
        SnowflakeConnection snowflakeConnection =
                connectionsDAO.getMandatoryConnectionAs(authCtx, agentsConnection.params.snowflakeConnection, SnowflakeConnection.class);
        // The agents connection's proxy flag is written onto the looked-up Snowflake connection
        // object.
        snowflakeConnection.useGlobalProxy = agentsConnection.useGlobalProxy;
        // A value of 0 or -5 becomes 60000, while 30000 is kept as is.
        int networkTimeoutMs = agentsConnection.params.networkTimeoutMs > 0
                ? agentsConnection.params.networkTimeoutMs
                : 60000;
        return new ResolvedConnection(snowflakeConnection, networkTimeoutMs);
    }

    record ResolvedConnection(SnowflakeConnection snowflakeConnection, int networkTimeoutMs) {
    }
}
