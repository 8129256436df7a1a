/*
 * Adapts the PostgreSQL connection to Databricks Lakebase with its own SQL dialect, JDBC URL and
 * type name.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.DatabricksLakebaseSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;

public class DatabricksLakebaseConnection extends PostgreSQLConnection  {

    @Override
    public SQLDialect getDialect() {
        // The dialect is created on first use and kept in a static field, so all Lakebase
        // connections share one instance.
        if (dialect == null) {
            dialect = new DatabricksLakebaseSQLDialect();
        }
        return dialect;
    }

    private static DatabricksLakebaseSQLDialect dialect;

    @Override
    String getJdbcUrl() {
        // In URL mode a blank URL is rejected through ErrorContext.iae; otherwise the URL is built
        // from host, port and database.
        if (params.useURL) {
            if (StringUtils.isBlank(params.url)) {
                throw ErrorContext.iae("Databricks Lakebase connection JDBC URL is not set");
            } else {
                return params.url;
            }
        } else {
            return "jdbc:postgresql://" + params.host + ":" + params.port + "/" + params.db + "?application_name=daltetra";
        }
    }

    @Override
    public String getType() {
        return connectionType;
    }

    public static final String connectionType = "DatabricksLakebase";


}
