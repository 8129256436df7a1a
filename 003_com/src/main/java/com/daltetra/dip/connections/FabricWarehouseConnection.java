/*
 * Specialises SynapseConnection into a variant whose behaviour is mostly fixed in code: its own
 * shared dialect, port 1433, and OAuth login with the authorization-code grant. Kerberos login,
 * basic credentials and the managed-identity fast path are switched off, and only the Entra ID
 * fast-path choice comes from params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.FabricWarehouseSQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;

import org.apache.log4j.Logger;

public class FabricWarehouseConnection extends SynapseConnection {
    @Override
    public String getType() {
        return CONNECTION_TYPE;
    }

    public static final String CONNECTION_TYPE = "FabricWarehouse";

    /**
     * One dialect instance is shared by all connections of this type; getDialect returns it as
     * SQLServerSQLDialect, the type it extends.
     */
    private static final FabricWarehouseSQLDialect fabricWarehouseSQLDialect = new FabricWarehouseSQLDialect();

    @Override
    public SQLServerSQLDialect getDialect() {
        return fabricWarehouseSQLDialect;
    }

    @Override
    public boolean isKerberosLoginEnabled() {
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
        return 1433;
    }

    @Override
    protected ConnectionUtils.SQLConnectionType getSQLConnectionType() {
        return ConnectionUtils.SQLConnectionType.FABRICWAREHOUSE;
    }

    @Override
    public boolean useFabricEntraIDForFastPath() {
        return this.params.useFabricEntraIDForFastPath;
    }

    @Override
    public boolean useManagedIdentityForFastPath() {
        return false;
    }

    private static final Logger logger = Logger.getLogger("dip.connections.fabricwarehouse");
}
