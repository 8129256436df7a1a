/*
 * Supports testing an SQL dataset. checkConfigDriverAndConnection builds connection data from the
 * held handler, loads the JDBC driver and opens a connection, filling a result object step by step
 * and turning each failure into a coded exception. checkSparkIntegration collects messages on
 * whether Spark can reach the connection directly, the Spark version of the project's cluster,
 * columns usable for partitioning, and the last min and max column metrics. The handler passed in
 * is owned here and released by close, while listPartitions builds its own separate handler.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLDriverLoader;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSQLDatasetTestHandler implements DatasetTestHandler {

    /**
     * Filled in by checkConfigDriverAndConnection and by subclass code. connectionOK stays false
     * unless a connection was opened, and both fetch flags default to true.
     */
    public abstract static class SQLDatasetTestResult {
        public boolean connectionOK;
        public SerializedError connectionError;

        public boolean catalogAware;
        public boolean schemaAware;
        public boolean canFetchCatalogs = true;
        public boolean canFetchSchemas = true;
        public boolean testedConnectionOnly = false;
        public SerializedMemTableSimple preview;
        public String previewErrorMsg;
        public SchemaDetection.SchemaDetectionResult schemaDetection;
    }

    /**
     * The defaults describe a Spark 2 cluster with no messages, no partition columns and no
     * metrics; checkSparkIntegration overwrites them.
     */
    public static class SQLSparkIntegrationCheckResult {
        public InfoMessage.InfoMessages canHaveSparkIntegration = new InfoMessage.InfoMessages();
        public String sparkVersion = "2.x";
        public List<String> canBePartitionedOn = Lists.newArrayList();
        public Map<String, String> columnMaxMetrics = Maps.newHashMap();
        public Map<String, String> columnMinMetrics = Maps.newHashMap();
    }

    /**
     * dh must be an AbstractSQLDatasetHandler for the check methods, which cast it. The params are
     * read as the shared SQL config and resolved for the dataset's project once here, so config
     * does not follow later changes to the dataset.
     */
    public AbstractSQLDatasetTestHandler(AuthCtx authCtx, Dataset dataset, DatasetHandler dh) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.dh = dh;
        config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
    }

    @Override
    public void close() throws IOException {
        // dh is cleared in finally, so a second close does nothing even if the first one threw.
        if (dh != null) {
            try {
                dh.close();
            } finally {
                dh = null;
            }
        }
    }

    public List<String> listPartitions() throws Exception {
        // A fresh handler is built and closed here instead of using dh, so this still works after
        // close(). Ids come back in the order the handler yields them.
        try (DatasetHandler dh = DatasetHandlerFactory.build(this.authCtx, this.dataset);) {
            List<String> ret = new ArrayList<>();
            for (Partition p: dh.listPartitions()) {
                ret.add(p.id());
            }
            return ret;
        }
    }


    /**
     * Pairs the connection data with the opened connection. Closing it closes only the connection,
     * and the caller owns it and should close it, for example with try-with-resources.
     */
    static class ConnRet implements AutoCloseable {
        public final SQLConnectionProvider.@NonNull SQLConnectionData cd;
        public final SQLConnectionProvider.@NonNull SQLConnectionWrapper jdbcConn;

        public ConnRet(SQLConnectionProvider.@NonNull SQLConnectionData cd, SQLConnectionProvider.@NonNull SQLConnectionWrapper jdbcConn) {
            this.cd = cd;
            this.jdbcConn = jdbcConn;
        }

        @Override
        public void close() throws Exception {
            this.jdbcConn.close();
        }
    }

    protected @NonNull ConnRet checkConfigDriverAndConnection(SQLDatasetTestResult ret) throws CodedException, CodedSQLException {
        // Build conn data
        SQLConnectionProvider.SQLConnectionData cd = null;
        try {
            // Any failure while building the connection data, including a ClassCastException when
            // dh is not an SQL handler, is reported as an invalid-configuration error.
            cd = ((AbstractSQLDatasetHandler)dh).makeConnData();
        } catch (Exception e) {
            logger.error("Configuration error", e);
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid settings", e);
        }
        // Catalog awareness is true if the dialect supports catalogs or, for generic JDBC
        // connections, if catalog browsing is enabled in the connection params.
        ret.catalogAware = cd.getDialect().isCatalogAware();
        if (cd.getConnection() instanceof JdbcConnection) {
            ret.catalogAware |= ((JdbcConnection) cd.getConnection()).params.supportsBrowsingCatalogs;
        }
        ret.schemaAware = cd.getDialect().isSchemaAware();
        
        Params p = cd.getConnection().getDkuPropertiesAsParams();
        // Both fetch flags come from the same connection property and are true when it is absent.
        ret.canFetchCatalogs = p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true);
        ret.canFetchSchemas = p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true);
        
        // Load driver
        String driverClass = cd.getDriver(authCtx, dataset.getProjectKey());
        // A null driver class skips loading. A CodedSQLException passes through with its own code,
        // and any other exception becomes a cannot-load-driver error naming the class.
        if (driverClass != null) {
            try {
                SQLDriverLoader.loadDriver(driverClass, cd.getJarsDirectory(), cd.getJarsFallThroughPackages(),
                        cd.getJarsNonFallThroughPackages());
            } catch (CodedSQLException e) {
                logger.error("Driver error", e);
                throw e;
            } catch (Exception e) {
                logger.error("Driver error", e);
                throw new CodedException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Failed to load JDBC driver (" + driverClass + ")", e);
            }
        }

        // Open connection
        SQLConnectionProvider.SQLConnectionWrapper jdbcConn;
        try {
            jdbcConn = SQLConnectionProvider.newConnection(cd, authCtx, dataset.getProjectKey());
        } catch (Exception e) {
            logger.error("Connection error", e);
            throw new CodedException(SQLCodes.ERR_SQL_DB_UNREACHABLE, "Failed to connect to database", e);
        }
        // connectionOK is set only after the connection opens, so after an exception above it
        // stays false while the earlier flags may already be filled.
        ret.connectionOK = true;
        return new ConnRet(cd, jdbcConn);
    }

    public SQLSparkIntegrationCheckResult checkSparkIntegration() throws Exception {
        AbstractSQLConnection conn = null;
        try {
            conn = ((AbstractSQLDatasetHandler)dh).getDSSConnection();
        } catch (Exception e) {
            logger.error("Configuration error", e);
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Invalid settings", e);
        }
        SQLSparkIntegrationCheckResult ret = new SQLSparkIntegrationCheckResult();
        // Checks accumulate in one InfoMessages: a fatal message when the user can't read the
        // connection details, then the connection's own checks, a warning when driver jars are not
        // sent to Spark, and the config's checks. summarize runs once, after all of them are
        // merged.
        if (!conn.detailsReadableBy(authCtx)) {
            ret.canHaveSparkIntegration.withFatal(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG,
                "Details of connection aren't readable by user, direct access is disabled in Spark");
        }
        ret.canHaveSparkIntegration.mergeFrom(conn.canHaveSparkIntegration());

        if (!conn.getParams().sendDriverJarsToSpark) {
            ret.canHaveSparkIntegration.withWarning(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "The driver for the connection needs to be passed manually to Spark");
        }

        ret.canHaveSparkIntegration.mergeFrom(((AbstractSQLDatasetHandler)dh).resolvedAbstractConfig.canHaveSparkIntegration(null));
        ret.canHaveSparkIntegration.summarize();

        // The Spark version comes from the cluster selected for the dataset's project.
        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getSparkSettings();
        ret.sparkVersion = SparkSubmitHelper.getSparkVersion(sparkSettings);

        // Spark 3 or later also accepts temporal columns for partitioning; older versions accept
        // only numeric ones. With an int column id, a temporal column ts and a string column name,
        // Spark 3 gives [id, ts] and Spark 2 gives [id].
        if (SparkSubmitHelper.isSpark3OrMore(ret.sparkVersion)) {
            ret.canBePartitionedOn = dataset.getSchema().getColumns().stream().filter(sc -> sc.getType().isNumeric() || sc.getType().isTemporal())
                .map(sc -> sc.getName()).collect(Collectors.toList());
        } else {
            ret.canBePartitionedOn = dataset.getSchema().getColumns().stream().filter(sc -> sc.getType().isNumeric())
                .map(sc -> sc.getName()).collect(Collectors.toList());
        }

        // Metrics are read for "ALL" on partitioned datasets and "NP" otherwise. Only basic-stats
        // MIN and MAX metrics are kept, one entry per column, and a later data point for the same
        // column overwrites an earlier one.
        List<ReadOnlyJobsInternalDB.MetricDataPoint> metricDataPoints = jobsDatabaseService.getLastMetrics(dataset.getLoc(), dataset.getPartitioningSchema().isPartitioned() ? "ALL" : "NP");
        for (ReadOnlyJobsInternalDB.MetricDataPoint metricDataPoint : metricDataPoints) {
            if (metricDataPoint.metric instanceof BasicStatsDatasetProbeType.BasicStatsDatasetMetric) {
                BasicStatsDatasetProbeType.BasicStatsDatasetMetric metric = (BasicStatsDatasetProbeType.BasicStatsDatasetMetric) metricDataPoint.metric;

                if (metric.metricType == BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MIN) {
                    ret.columnMinMetrics.put(metric.column, tryRoundMetricValue(metricDataPoint.value, metricDataPoint.type, false));
                }

                if (metric.metricType == BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.MAX) {
                    ret.columnMaxMetrics.put(metric.column, tryRoundMetricValue(metricDataPoint.value, metricDataPoint.type, true));
                }
            }
        }

        return ret;
    }

    /**
     * Untyped or non-numeric values pass through unchanged. Integral text is normalized by a parse
     * round trip, so "007" gives "7". Decimals round outward, so "3.2" gives "4" as a max and "3"
     * as a min, and the range still covers the data. A double outside long range saturates at
     * Long.MAX_VALUE or Long.MIN_VALUE through the cast. Unparseable text, including null, is
     * logged and returned as is.
     */
    private String tryRoundMetricValue(String value, Type type, boolean roundUp) {
        if (type == null || !type.isNumeric()) {
            return value;
        }

        try {
            long l = Long.parseLong(value); // parse
            return Long.toString(l); // convert back to string
        } catch (Exception e) {
            logger.warn("Unable to read " + value + " as integral");

            try {
                double d = Double.parseDouble(value); // try parsing as Double
                long l = (long) (roundUp ? Math.ceil(d) : Math.floor(d));
                return Long.toString(l); // if all went well, return string representation
            } catch (Exception e2) {
                logger.warn("Unable to round " + value);
                return value;
            }
        }
    }

    protected final Dataset dataset;
    protected final AuthCtx authCtx;
    /**
     * Not final because close() sets it to null; the check methods cast it and would fail after
     * close.
     */
    protected DatasetHandler dh;
    /**
     * The resolved config from the constructor, fixed for the handler's lifetime.
     */
    protected final AbstractSQLDatasetHandler.AbstractSQLConfig config;

    /**
     * The autowired fields are filled by Spring field injection, not by the constructor, so they
     * are still null while the constructor runs.
     */
    @Autowired
    protected DatasetsDAO dao;

    @Autowired
    protected TransactionService transactionService;

    /**
     * Source of the last metric values that checkSparkIntegration turns into column min and max
     * bounds.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDatabaseService;

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");


}
