/*
 * Builds the description of the SQL table that an in-database query reads for a dataset:
 * connection data, dialect, table reference, temporal read modes, project key and an optional
 * partition filter. The three-argument factory tests the dataset kind in a fixed order and returns
 * from the first route that matches: native SQL datasets, then the interactive Spark SQL engine
 * when requested, then HDFS or Hive-table datasets served by Impala or Hive, then other datasets
 * that can be framed as SQL tables. Any other dataset is rejected. The four-argument factory calls
 * it first and then attaches the partition filter derived from the selection.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.Cluster.ClusterArchitecture;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.connections.SparkConnection.SparkSQLConnectionData;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.DatasetSelection.PartitionSelectionMethod;
import com.daltetra.dip.datasets.LatestPartitionsSelector;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.MetastoreInspectionService.MetastoreInspector;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams.SparkExecutionEngine;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Mutable holder whose public fields are filled only by the factories below and then read directly
 * by callers.
 */
public class InputTable {
    public SQLConnectionData connection;
    public SQLDialect dialect;
    public SQLTable table;
    /**
     * Stays null, meaning no partition filter, unless the selection overload sets it.
     */
    public PartitionSelection partitionSelection;
    /**
     * Only the native SQL route copies this and the next mode from the dataset config; every other
     * route sets AS_IS.
     */
    public ReadTemporalMode dateonlyReadMode;
    public ReadTemporalMode datetimenotzReadMode;
    /**
     * Set only on the native SQL route; the other routes leave it null.
     */
    public String assumedDBTzForUnknownTz;
    public String projectKey;

    /**
     * The column name of the dataset's single partitioning dimension plus the partition ids to
     * keep.
     */
    public static class PartitionSelection {
        public String partitioningColumn;
        public List<String> partitions;
    }

    /**
     * Returns the unfiltered table when the selection is null, when the method is ALL, or when
     * selectedPartitions is null.
     */
    public static InputTable fromDataset(Dataset ds, DatasetSelection selection, AuthCtx authCtx, boolean useSpark) throws Exception {
        InputTable inputTable = fromDataset(ds, authCtx, useSpark);
        if (selection == null) {
            return inputTable;
        }
        // The LATEST_N branch is also reached only when selectedPartitions is non-null, even
        // though that branch computes its own list.
        if (selection.partitionSelectionMethod != PartitionSelectionMethod.ALL && selection.selectedPartitions != null) {
            // This check runs after the base table is built, so connection or config errors
            // surface before the partitioning error.
            if (!ds.getPartitioningSchema().isPartitioned()) {
                throw new UnsupportedOperation("Cannot select partitions on a non-partitioned table");
            }
            InputTable.PartitionSelection psel = new InputTable.PartitionSelection();
            // Only one dimension is taken, so the filter always applies to a single column.
            psel.partitioningColumn = ds.getPartitioningSchema().getSingleDimension().getName();
            switch (selection.partitionSelectionMethod) {
            case ALL:
                // The enclosing guard already excludes ALL.
                throw new Error("unreachable");
            case SELECTED:
                psel.partitions = selection.selectedPartitions;
                break;
            case LATEST_N:
                // Asks the selector for the latestPartitionsN most recent partitions and converts
                // them to id strings.
                psel.partitions = PartitioningUtils.toIds(LatestPartitionsSelector.select(authCtx, ds, selection.latestPartitionsN));
                break;
            }
            inputTable.partitionSelection = psel;
            return inputTable;
        }
        return inputTable;
    }

    /**
     * The order of the branches decides priority: a native SQL dataset always uses its own
     * connection even when useSpark is true, and useSpark takes precedence over the HDFS/Hive
     * route.
     */
    public static InputTable fromDataset(Dataset ds, AuthCtx authCtx, boolean useSpark) throws Exception {
        DKULogger.getLogger("dku").info("InputTable from dataset " + ds.getFullName() + " useSpark=" + useSpark);
        if (DatasetInspector.isSQL(ds)) {
            // The params are resolved against the project key before the table name is checked.
            AbstractSQLConfig conf = ds.getParamsAs(AbstractSQLConfig.class).getResolved(ds.getProjectKey());
            // A blank table name fails here with a coded config error rather than later inside a
            // query.
            if (StringUtils.isBlank(conf.table)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + ds.getFullName());
            }
            InputTable table = new InputTable();
            AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, conf.connection, AbstractSQLConnection.class);
            SQLConnectionData sqlData = connection.getConnectionData_NT(authCtx, ds.getProjectKey());
            table.connection = sqlData;
            table.dialect = sqlData.getDialect();
            table.table = new SQLTable(conf.catalog, conf.schema, conf.table, true);
            table.dateonlyReadMode = conf.dateonlyReadMode;
            table.datetimenotzReadMode = conf.datetimenotzReadMode;
            table.assumedDBTzForUnknownTz = conf.getAssumedDBTzForUnknownTz();
            table.projectKey = ds.getProjectKey();
            return table;
        } else if (useSpark) {
            DKULogger.getLogger("dku").info("USE SPARK !!!");
            // This is only evaluated when JVM assertions are enabled; otherwise the code goes on
            // to ask for the execution engine.
            assert SparkConfigurator.interactiveSparkSQLAvailable(authCtx, ds.getProjectKey());

            SparkExecutionEngine sparkExecutionEngine = SparkConfigurator.interactiveSparkSQLExecutionEngine(authCtx, ds.getProjectKey());
            // SPARK_SUBMIT is the only engine handled; any other value throws an Error.
            switch (sparkExecutionEngine) {
            case SPARK_SUBMIT:
                final InputTable ret = new InputTable();
                final boolean registerDataset;
                // A dataset that syncs its Hive table is queried through that table, unless the
                // forceRegisterHDFS param (default false) is set.
                if (DatasetInspector.syncsHiveTable(ds) && !ApplicationConfigurator.getParams().getBoolParam("dku.interactiveSparkSQL.forceRegisterHDFS", false)) {
                    Logger.getLogger("dip.input.table").info("Dataset synchronizes its hive table, using it directly");
                    ret.table = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
                    registerDataset = false;
                } else {
                    Logger.getLogger("dip.input.table")
                            .info("Dataset doesn't synchronize its hive table, registering a temp one");

                    // For example, project "P" and dataset "orders" give the temporary table name
                    // "P_orders".
                    String datasetTableName = ds.getProjectKey() + "_" + ds.getName();

                    ret.table = new SQLTable(null, null, datasetTableName, true);

                    registerDataset = true;
                }

                // The virtual connection id ends with the table's schema, or "default" when it is
                // blank. A registered temporary table has a null schema, so it always uses
                // "default".
                SparkConnection sparkConnection =
                        ConnectionsDAO.get().getMandatoryConnectionAs(
                                authCtx, "@virtual(spark-livy):"
                                        + StringUtils.defaultIfBlank(ret.table.getSchemaNullIfBlank(), "default"),
                                SparkConnection.class);

                SparkSQLConnectionData sqlData = sparkConnection.getConnectionData_NT(authCtx, ds.getProjectKey());

                ret.connection = sqlData;
                ret.dialect = sqlData.getDialect();

                if (registerDataset) {
                    // The property key holds the dataset's full name and the value holds the
                    // temporary table name. The synced-Hive path adds no such property.
                    sqlData.addProperty(new CustomDatabaseProperty("dku.spark.sql.register.dataset." + ds.getFullName(), ret.table.getTable(), false));
                }
                // The Spark route reads date-only and datetime-without-timezone values AS_IS.
                ret.dateonlyReadMode = ReadTemporalMode.AS_IS;
                ret.datetimenotzReadMode = ReadTemporalMode.AS_IS;
                ret.projectKey = ds.getProjectKey();
                return ret;

            default:
                throw new Error("Unsupported execution engine: " + sparkExecutionEngine);
            }
        } else if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(ds)) {
            DKULogger.getLogger("dku").info("USE HIVE ? !!!");
            // Managed datasets must have metastore synchronization requested; unmanaged datasets
            // skip this check.
            if (ds.isManaged() && !MetastoreSynchronizationUtils.synchronizationRequested(authCtx, ds).requested) {
                throw new UnsupportedOperation("The dataset " + ds.getFullName() + " isn't configured to be automatically synchronized with the Hive metastore");
            }
            SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
            // The cluster chosen for the project's HADOOP architecture is the one whose metastore
            // is checked below.
            String clusterId = new ClusterSelector().getClusterForProject(ds.getProjectKey(), ClusterArchitecture.HADOOP);
            MetastoreInspectionService metastoreInspectionService = SpringUtils.getBean(MetastoreInspectionService.class);
            MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, ds.getProjectKey());
            // The database and then the table are checked before an engine is chosen, so a missing
            // table fails with a specific message instead of at query time.
            if (!inspector.isHiveDatabase(clusterId, tableRef.getSchemaNullIfBlank(), authCtx, ds.getProjectKey())) {
                throw new UnsupportedOperation("The Hive database " + tableRef.getSchemaNullIfBlank() + " doesn't exist.");
            }
            if (!inspector.isHiveTable(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, ds.getProjectKey())) {
                throw new UnsupportedOperation("The Hive table " + tableRef.getSchemaNullIfBlank() + "." + tableRef.getTable() + " doesn't seem to exist, or it has not been created by DSS.");
            }
            // Impala takes precedence whenever it is available; Hive is used only as the fallback
            // for charts.
            if (ImpalaConfigurator.impalaAvailable(authCtx, ds.getProjectKey())) {
                // The connection is scoped to the table's schema by its virtual id, so the table
                // reference below carries no catalog or schema.
                ImpalaConnection impalaConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, "@virtual(impala-jdbc):" + tableRef.getSchemaNullIfBlank(), ImpalaConnection.class);
                SQLConnectionData sqlData = impalaConnection.getConnectionData_NT(authCtx, ds.getProjectKey());
                InputTable ret = new InputTable();
                ret.connection = sqlData;
                ret.dialect = sqlData.getDialect();
                ret.table = new SQLTable(null, null, tableRef.getTable(), true);
                ret.dateonlyReadMode = ReadTemporalMode.AS_IS;
                ret.datetimenotzReadMode = ReadTemporalMode.AS_IS;
                ret.projectKey = ds.getProjectKey();
                return ret;
            } else if (HiveConfigurator.hiveAvailableForCharts(authCtx, ds.getProjectKey())) {
                HiveConnection hiveConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, "@virtual(hive-jdbc):" + tableRef.getSchemaNullIfBlank(), HiveConnection.class);
                // The single override sets hive.resultset.use.unique.column.names to false and is
                // merged into the project's resolved Hive runtime conf.
                List<SimpleKeyValue> overrides = Lists.newArrayList(new SimpleKeyValue("hive.resultset.use.unique.column.names", "false"));
                List<SimpleKeyValue> hiveconf = new HiveConfHelper().getResolvedHiveRuntimeConf(authCtx, ds.getProjectKey(), overrides);
                // This must run before getConnectionData_NT so that the connection data is built
                // with the extra hiveconf entries.
                hiveConnection.params.hiveconf.addAll(hiveconf);

                SQLConnectionData sqlData = hiveConnection.getConnectionData_NT(authCtx, ds.getProjectKey());
                InputTable ret = new InputTable();
                ret.connection = sqlData;
                ret.dialect = sqlData.getDialect();
                ret.table = new SQLTable(null, null, tableRef.getTable(), true);
                ret.dateonlyReadMode = ReadTemporalMode.AS_IS;
                ret.datetimenotzReadMode = ReadTemporalMode.AS_IS;
                ret.projectKey = ds.getProjectKey();
                return ret;
            } else {
                throw new UnsupportedOperation("Impala is not correctly installed or configured with DSS, and Hive is not set to handle charts.");
            }
        } else if (DatasetInspector.isSQLAbleAndSQLTable(authCtx, ds)) {
            DKULogger.getLogger("dku").info("Frame dataset as SQL !!!");
            // The connection comes from the dataset inspector rather than from the dataset's own
            // params.
            SQLConnectionData sqlData = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, ds);
            InputTable table = new InputTable();
            table.connection = sqlData;
            table.dialect = sqlData.getDialect();
            // Iceberg datasets get their table from a dataset handler; try-with-resources closes
            // that handler once the table has been read.
            if ("iceberg".equals(ds.getType())) {
                try (IcebergDatasetHandler handler = (IcebergDatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {
                    table.table = handler.getResolvedSQLTable();
                }
            } else {
                table.table = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
            }
            table.dateonlyReadMode = ReadTemporalMode.AS_IS;
            table.datetimenotzReadMode = ReadTemporalMode.AS_IS;
            table.projectKey = ds.getProjectKey();
            return table;
        } else {
            // Reached only when no earlier route matched, including a non-SQL dataset with
            // useSpark false that is neither HDFS nor SQL-able.
            throw new UnsupportedOperation("The dataset " + ds.getFullName() + " isn't compatible with in-database engine. It must be SQL or HDFS.");
        }
    }
}
