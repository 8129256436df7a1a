/*
 * Defines a connection on top of the Synapse connection that always logs in with OAuth using the
 * authorization-code grant on port 1433. Kerberos and basic credentials are turned off, and it
 * uses the Fabric warehouse SQL connection type. getDialect returns one shared OneLake dialect,
 * typed as the SQL Server dialect.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.OneLakeSQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;

import org.apache.log4j.Logger;

public class OneLakeConnection extends SynapseConnection implements AutoFastPathConnection, KerberizableConnection {
    public OneLakeConnection() {};
    public static final String CONNECTION_TYPE = "OneLake";
    @Override
    public String getType() {
        return CONNECTION_TYPE;
    }
    /**
     * Static, so every instance of this connection shares one dialect object.
     */
    private static final OneLakeSQLDialect onelakeSQLDialect = new OneLakeSQLDialect();

    @Override
    public SQLServerSQLDialect getDialect() {
        return onelakeSQLDialect;
    }
    @Override
    public boolean isKerberosLoginEnabled() {
        return false;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
        // Reports no basic credential, whatever values are stored, so OAuth stays the only login
        // path.
        return false;
    }

    @Override
    public SQLServerConnection.GrantType getGrantType() {
        return SQLServerConnection.GrantType.AUTHORIZATION_CODE;
    }

    @Override
    public boolean isOAuthLoginEnabled() {
        return true;
    }

    @Override
    public int getPort() {
        // Always 1433; any configured port is not read here.
        return 1433;
    }

    @Override
    protected ConnectionUtils.SQLConnectionType getSQLConnectionType() {
        return ConnectionUtils.SQLConnectionType.FABRICWAREHOUSE;
    }

    private static final Logger logger = Logger.getLogger("dip.connections.onelake");
}
