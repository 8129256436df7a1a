/*
 * A variant of SynapseConnection that reports type "OneLake" and uses a shared OneLakeSQLDialect.
 * It fixes the port at 1433 and always enables OAuth login with the authorization-code grant.
 * Kerberos login is always disabled, and the connection reports that it has no basic credential.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.OneLakeSQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;

import org.apache.log4j.Logger;

public class OneLakeConnection extends SynapseConnection {

    public static final String CONNECTION_TYPE = "OneLake";

    @Override
    public String getType() {
        return CONNECTION_TYPE;
    }

    /**
     * A single static instance serves every OneLake connection. It is returned through the
     * SQLServerSQLDialect return type inherited from the parent.
     */
    private static final OneLakeSQLDialect onelakeSQLDialect = new OneLakeSQLDialect();
    @Override
    public SQLServerSQLDialect getDialect() {
        return onelakeSQLDialect;
    }

    @Override
    public boolean isKerberosLoginEnabled() {
        // never allow kerberos login
        return false;
    }

    @Override
    public boolean actuallyHasBasicCredential() {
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
        // Always returns 1433, whatever the parent class would return.
        return 1433;
    }

    @Override
    protected ConnectionUtils.SQLConnectionType getSQLConnectionType() {
        return ConnectionUtils.SQLConnectionType.ONELAKE;
    }

    private static final Logger logger = Logger.getLogger("dip.connections.onelake");
}
