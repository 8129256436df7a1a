/*
 * Rejects, with a coded error naming the connection, a pooled connection whose connection data is
 * a SnowflakeConnection with a blank db parameter. A null pooled connection or any other
 * connection type passes unchanged.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.pivot.ChartCodes;

import org.apache.commons.lang.StringUtils;

public class ConnectionsUtils {
    public static void ensureSnowflakeDbNotNull(ConnectionPool.PooledConnection connection) {
        if (connection == null) {
            return;
        }
        // Reaches the connection definition through the wrapper's connection data, so the check
        // needs no live query.
        AbstractSQLConnection sqlConnection = connection.getSqlConnection().getConnectionData().getConnection();
        if (sqlConnection instanceof SnowflakeConnection && StringUtils.isBlank(((SnowflakeConnection) sqlConnection).params.db)) {
            throw new CodedRuntimeException(
                    ChartCodes.ERR_SNOWFLAKE_ENGINE_REQUIRE_DATABASE,
                    String.format(
                            "Ask your DSS administrator to configure the Snowflake connection named '%s' with an non-empty Database to be able to use it as a Chart engine.",
                            sqlConnection.name
                    )
            );
        }
    }
}
