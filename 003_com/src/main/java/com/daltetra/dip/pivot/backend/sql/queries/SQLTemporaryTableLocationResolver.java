/*
 * Decides the catalog and schema where temporary tables are created, starting from the
 * connection's managed-dataset naming rule with variables expanded. Only the Trino and Dremio
 * dialects get fallbacks and mandatory checks; every other dialect gets the expanded values back
 * unchanged, even when they are blank. The connection-only entry point passes no fallbacks, while
 * the input-table entry point falls back to the input table's own schema and catalog.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection.SQLManagedDatasetNamingRule;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.sql.DremioSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.TreasureDataSQLDialect;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang.StringUtils;

public class SQLTemporaryTableLocationResolver {

    private SQLTemporaryTableLocationResolver() {}

    /**
     * The resolved catalog and schema, plus the naming rule they were expanded from so callers can
     * reuse its other settings.
     */
    public record SQLTableNamespace(String catalog, String schema, SQLManagedDatasetNamingRule namingRule) {
    }

    public static SQLTableNamespace resolve(SQLDialect dialect, VariablesContext variablesContext, SQLConnectionData connectionData) {
        // Both fallbacks are null, so for Trino or Dremio a blank rule schema always throws;
        // "connection" names the settings to fix in the error text.
        return resolve(dialect, variablesContext, connectionData, null, null, "connection");
    }

    public static SQLTableNamespace resolve(SQLDialect dialect, VariablesContext variablesContext, InputTable from) {
        // A blank rule schema or catalog falls back to the input table's own values, and the error
        // text points at the dataset.
        return resolve(dialect, variablesContext, from.connection, from.table.getSchemaNullIfBlank(), from.table.getCatalog(), "dataset");
    }

    private static SQLTableNamespace resolve(SQLDialect dialect, VariablesContext variablesContext, SQLConnectionData connectionData, String fallBackSchema, String fallBackCatalog, String errorContext) {
        // A connection with no rule gets a default rule, so the expansions below never dereference
        // a null rule.
        SQLManagedDatasetNamingRule namingRule = getNamingRuleOrDefault(connectionData);
        String catalog = variablesContext.expand(namingRule.catalog);
        String schema = variablesContext.expand(namingRule.schemaName);
        if (dialect instanceof TrinoSQLDialect) {
            if (StringUtils.isBlank(schema)) {
                schema = fallBackSchema;
            }
            if (StringUtils.isBlank(schema)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA,
                        String.format(
                                "Cannot create temporary table because schema for the %s is not set. Open the settings for the %s and set a schema.",
                                errorContext,
                                errorContext));
            }
            // This sits inside the Trino branch, so it applies only to a dialect that is also a
            // TrinoSQLDialect. Its catalog is fixed and ignores both the rule and the fallback.
            if (dialect instanceof TreasureDataSQLDialect) {
                catalog = "td-presto";
            } else if (StringUtils.isBlank(catalog)) {
                // For example, a blank rule catalog with input table catalog "hive" yields "hive".
                // Through the connection entry point the fallback is null, so this throws.
                catalog = fallBackCatalog;
                if (StringUtils.isBlank(catalog)) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA,
                            String.format(
                                    "Cannot create temporary table because catalog for the %s is not set. Open the settings for the %s and set a catalog.",
                                    errorContext, errorContext));
                }
            }
        } else if (dialect instanceof DremioSQLDialect) {
            // Dremio needs only a schema; its catalog is returned as expanded, possibly blank.
            if (StringUtils.isBlank(schema)) {
                schema = fallBackSchema;
            }
            if (StringUtils.isBlank(schema)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA,
                        String.format(
                                "Cannot create temporary table because schema for the %s is not set. Open the settings for the %s and set a schema.",
                                errorContext,
                                errorContext));
            }
        }

        return new SQLTableNamespace(catalog, schema, namingRule);
    }

    /**
     * Every link in the chain from connection data to rule is null-checked, and a missing link
     * yields a fresh default rule.
     */
    private static SQLManagedDatasetNamingRule getNamingRuleOrDefault(SQLConnectionData connection) {
        if (connection != null && connection.getConnection() != null && connection.getConnection().getParams() != null && connection.getConnection().getParams().namingRule != null) {

            return connection.getConnection().getParams().namingRule;
        } else {
            return new SQLManagedDatasetNamingRule();
        }

    }

}
