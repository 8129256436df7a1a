package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

public class CobuildConnectionUtils {

    /**
     * Resolve a connection by id and require it to be a SQL connection.
     *
     * @param dipAuthCtx auth context used for connection access checks
     * @param connectionsDAO DAO used to resolve DSS connections
     * @param connectionId connection id requested by Cobuild
     * @return the resolved SQL-compatible DSS connection
     */
	public static DSSConnection getSQLConnection_T(DSSAuthCtx dipAuthCtx,
	                                               ConnectionsDAO connectionsDAO,
	                                               String connectionId) {
        DSSConnection connection = getConnection_T(dipAuthCtx, connectionsDAO, connectionId);
        // The type check runs only after the lookup and availability checks have passed. Callers
        // may then treat the result as an AbstractSQLConnection.
        if (!(connection instanceof AbstractSQLConnection)) {
            throw new CobuildToolValidationException("Connection '%s' is not a SQL connection.".formatted(connectionId));
        }
        return connection;
    }

    /**
     * Resolve a connection by id while enforcing Cobuild's basic usability checks.
     *
     * @param dipAuthCtx auth context used for connection access checks
     * @param connectionsDAO DAO used to resolve DSS connections
     * @param connectionId connection id requested by Cobuild
     * @return the resolved DSS connection
     */
	public static DSSConnection getConnection_T(DSSAuthCtx dipAuthCtx,
	                                            ConnectionsDAO connectionsDAO,
	                                            String connectionId) {
        try {
            DSSConnection connection = connectionsDAO.getMandatoryConnection(dipAuthCtx, connectionId);
            // A connection that resolves is still rejected unless the current user can use it
            // freely.
            if (!connection.isFreelyUsableBy(dipAuthCtx)) {
                throw new CobuildToolValidationException("Connection '%s' is not available to the current user."
                        .formatted(connectionId));
            }
            // Every failure in this block is rethrown as a CobuildToolValidationException,
            // including the availability rejection above. Only the message is kept, and the
            // original exception is not attached as the cause.
            return connection;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }
}
