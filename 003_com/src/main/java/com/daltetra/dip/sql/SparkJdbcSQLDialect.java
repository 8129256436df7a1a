/*
 * Spark dialect registered under the id "SparkJdbcSQL" that reports itself catalog-aware and
 * otherwise behaves like its parent.
 */
package com.daltetra.dip.sql;

public class SparkJdbcSQLDialect extends AbstractSparkSQLDialect {

    @Override
    public String getId() {
        return "SparkJdbcSQL";
    }

    @Override
    public boolean isCatalogAware() {
        return true;
    }
}
