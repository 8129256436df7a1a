/*
 * Athena dialect on top of Presto: lowercases schema and table names for JDBC metadata lookups and
 * reports no catalog awareness.
 */
package com.daltetra.dip.sql;

public class AthenaSQLDialect extends PrestoSQLDialect {

    @Override
    public String getId() {
        return "Athena";
    }

    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String name) {
        return name == null ? null : name.toLowerCase();
    }

    @Override
    public boolean isCatalogAware() {
        return false;
    }

}
