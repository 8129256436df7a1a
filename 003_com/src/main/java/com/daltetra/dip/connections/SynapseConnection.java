/*
 * Specialises the SQL Server connection: it swaps in a shared Synapse dialect, reports its own
 * type and SQL connection type, and exposes fast-path settings read from the inherited params.
 * Fast path accepts only Azure storage connections and never uses Fabric Entra ID.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SynapseSQLDialect;

import java.util.logging.Logger;

public class SynapseConnection extends SQLServerConnection implements AutoFastPathConnection, KerberizableConnection {

    public static final String connectionType = "Synapse";
    @Override public String getType() {return connectionType;}
    /**
     * One dialect instance shared by every connection; getDialect keeps the parent's
     * SQLServerSQLDialect return type.
     */
    private static SynapseSQLDialect synapseDialect = new SynapseSQLDialect();

    @Override
    public SQLServerSQLDialect getDialect() {
        return synapseDialect;
    }

    @Override
    public boolean useAutoFastConnection() {
        return params.useAutoFastPath;
    }
    @Override
    public String getAutoFastPathConnection() {
        return params.autoFastPathConnection;
    }
    @Override
    public String getAutoFastPathConnectionPath() {
        return params.autoFastPathConnectionPath;
    }

    @Override
    public boolean useManagedIdentityForFastPath() {
        return params.useManagedIdentityForFastPath;
    }

    @Override
    public boolean useFabricEntraIDForFastPath() {
        // Always false, whatever the params hold.
        return false;
    }

    @Override
    public boolean isSupportedCloudStorage(AbstractCloudStorageConnection connection) {
        // Only Azure storage connections can serve as the fast-path store.
        return connection instanceof AzureConnection;
    }

    @Override
    protected ConnectionUtils.SQLConnectionType getSQLConnectionType() {
        return ConnectionUtils.SQLConnectionType.SYNAPSE;
    }

    private static final Logger logger = Logger.getLogger("dip.connections.synapse");

}
