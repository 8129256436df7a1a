/*
 * Resolves which Snowflake database and schema to use for a target table, each with the same
 * precedence: the connection's temporary setting, then the table's own value, then the connection
 * default, then the caller's fallback.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.sql.SQLUtils;

import org.apache.commons.lang.StringUtils;

public class SnowflakeSupport {

    /**
     * isNotEmpty skips null and "" but keeps whitespace, so a temporaryDatabase of " " still wins.
     */
    public static String getDatabase(SQLUtils.SQLTable targetTable, SnowflakeConnection connection, String defaultValue) {
        if (StringUtils.isNotEmpty(connection.params.temporaryDatabase)) {
            return connection.params.temporaryDatabase;
        }
        if (StringUtils.isNotEmpty(targetTable.getCatalog())) {
            return targetTable.getCatalog();
        }
        if (StringUtils.isNotEmpty(connection.params.db)) {
            return connection.params.db;
        }
        return defaultValue;
    }

    /**
     * The table schema is read through getSchemaNullIfBlank, so a blank table schema falls through
     * to the connection's default schema.
     */
    public static String getSchema(SQLUtils.SQLTable targetTable, SnowflakeConnection connection, String defaultValue) {
        if (StringUtils.isNotEmpty(connection.params.temporarySchema)) {
            return connection.params.temporarySchema;
        }
        if (StringUtils.isNotEmpty(targetTable.getSchemaNullIfBlank())) {
            return targetTable.getSchemaNullIfBlank();
        }
        if (StringUtils.isNotEmpty(connection.params.defaultSchema)) {
            return connection.params.defaultSchema;
        }
        return defaultValue;
    }
    
}
