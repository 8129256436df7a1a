/*
 * Spark SQL dialect whose temporary objects depend on the Hadoop flavour: on HDP3 it creates and
 * drops views instead of the parent's temporary tables. It also adds helpers for Delta partition
 * date literals and session temporary views.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.hadoop.HadoopFlavorUtils;

public class SparkSQLDialect extends AbstractSparkSQLDialect {

    @Override
    public String getId() {
        return "SparkSQL";
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // The HDP3 branch returns one CREATE VIEW statement, and dropTemporaryTable uses the same
        // check, so a view created here is removed with DROP VIEW.
        if (HadoopFlavorUtils.isHDP3()) {
            return new String[] {"CREATE VIEW " + getQuotedTableFullName(table) + " AS " + selectExpr};
        } else {
            return super.createTemporaryTableAs(table, selectExpr);
        }
    }

    @Override
    public String dropTemporaryTable(SQLUtils.SQLTable table) {
        if (HadoopFlavorUtils.isHDP3()) {
            return "DROP VIEW " + getQuotedTableFullName(table);
        } else {
            return super.dropTemporaryTable(table);
        }
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // Any call throws IllegalStateException; this dialect builds temporary objects only
        // through the AS-select form.
        throw new IllegalStateException("unreachable");
    }

    @Override
    public boolean mustForceOutputColumnNameOverrides() {
        return true;
    }

    /**
     * Delta stores partition values without time zone: unlike quoteDate, the literal is read in
     * the session time zone.
     */
    public String quoteDateAsDeltaPartitionValue(String str) {
        return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
    }

    // Temporary views
    public String createTemporaryViewAs(String viewName, String sqlQuery) {
        // viewName is inserted exactly as given and is not quoted, unlike table names passed
        // through getQuotedTableFullName.
        return "CREATE TEMPORARY VIEW " + viewName + " AS " + sqlQuery;
    }
}
