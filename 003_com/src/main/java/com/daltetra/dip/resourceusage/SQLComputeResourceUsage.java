/*
 * Static helpers that create or fill ComputeResourceUsage records for SQL queries and connections,
 * linking each record to the usage record held by the connection wrapper. startSQLQuery and
 * forSQLQuery build a new record and hand it to setupSQLQuery, while setupSQLConnection fills a
 * record the caller already has. The update interval is read once, when the class loads.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;

public class SQLComputeResourceUsage {
    // Interval, in ms, when updating an entry in the SQL database for SQL / SQL compute resources
    private static final long UPDATE_INTERVAL = DKUApp.getParams().getLongParam("dku.cru.sql.insertUpdateIntervalMS", 60 * 1000L); // defaults to 60 seconds

    /**
     * Each call returns a new UpdateChecking built from the same interval.
     */
    public static ComputeResourceUsage.UpdateChecking getUpdateChecking() {
        return new ComputeResourceUsage.UpdateChecking(UPDATE_INTERVAL);
    }

    public static ComputeResourceUsage startSQLQuery(SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, String query, boolean reportCRU) {
        // With reporting off, the record is built with true and setup is skipped, so the wrapper
        // is never read.
        if (!reportCRU) {
            return new ComputeResourceUsage(true);
        }

        ComputeResourceUsage cru = new ComputeResourceUsage();
        setupSQLQuery(cru, connectionWrapper, query);
        return cru;
    }

    /**
     * Behaves like startSQLQuery called with reportCRU set to true.
     */
    public static ComputeResourceUsage forSQLQuery(SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, String query) {
        ComputeResourceUsage cru = new ComputeResourceUsage();
        setupSQLQuery(cru, connectionWrapper, query);
        return cru;
    }

    public static void setupSQLQuery(ComputeResourceUsage cru, SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, String query) {
        ComputeResourceUsage pooledCRU = connectionWrapper.getComputeResourceUsage();
        // The pooled id is passed a second time, as the Spark SQL usage id, only for a
        // SparkSQLConnection with a pooled record; otherwise that argument is null.
        String sparkSQLConnectionUsageId = (connectionWrapper instanceof SparkSQLConnectionPoolService.SparkSQLConnection && pooledCRU != null) ? pooledCRU.id : null;
        cru.setupSQLQuery(
                pooledCRU != null ? pooledCRU.id : null,
                connectionWrapper.getConnectionData().getConnection().name,
                sparkSQLConnectionUsageId,
                query);
    }

    public static void setupSQLConnection(ComputeResourceUsage cru, SQLConnectionProvider.SQLConnectionWrapper connectionWrapper, String connectionName) {
        ComputeResourceUsage pooledCRU = connectionWrapper.getComputeResourceUsage();
        String sparkSQLConnectionUsageId = (connectionWrapper instanceof SparkSQLConnectionPoolService.SparkSQLConnection && pooledCRU != null) ? pooledCRU.id : null;
        // Unlike setupSQLQuery, the connection name comes from the caller and the pooled id is
        // passed only as the Spark usage id.
        cru.setupSQLConnection(connectionName, sparkSQLConnectionUsageId);
    }
}
