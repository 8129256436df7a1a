package com.daltetra.dip.sql;

/**
 * Base of the Spark SQL dialects (Spark, Spark through JDBC, Databricks): Spark SQL follows the
 * Hive SQL syntax.
 */
public abstract class AbstractSparkSQLDialect extends HiveLikeSQLDialect {

    /**
     * Tables are named in the Hive metastore, which holds names of up to 128 characters.
     */
    @Override
    public int getIdentifiersMaxLength() {
        return 128;
    }

    /**
     * Databricks turns this on for itself.
     */
    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }
}
