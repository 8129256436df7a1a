package com.daltetra.dip.sql;

/**
 * Keeps DatabricksSQLDialect behaviour but works around metadata faults in the old driver.
 */
public class DatabricksOldBuggySQLDialect extends DatabricksSQLDialect {

    // Databricks OLD buggy driver has a broken DatabaseMetaData.getColumns.
    // it always return server timezone offset when "TIMEZONE"="UTC".
    // it always return  asked offset when "TIMEZONE"="PST", but "PST" is interpreted as zone "PDT"
    // so timezone info is not reported
    @Override
    public boolean lacksTimezoneInfo(String ign, int ign2) {
        return false;
    }

    // known driver issue
    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String in) {
        // Names are passed to metadata queries without escaping.
        return in;
    }

    // known driver issue
    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String sql) {
        // Always false for any query, so this metadata path is never used.
        return false;
    }
}
