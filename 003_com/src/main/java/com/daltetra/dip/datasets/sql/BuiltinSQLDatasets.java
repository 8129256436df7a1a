/*
 * Declares one dataset descriptor per built-in SQL database type and registers them all with
 * DatasetHandlerFactory when the plugin loads. Most descriptors are anonymous subclasses of
 * GenericSQLDatasetMeta that override only a few hooks: the type string, the params class,
 * capability flags, handler construction, or how managed-dataset params are filled from a target
 * connection. BigQuery and TreasureData instead use dedicated meta classes. The descriptors are
 * static final, so they are built once at class initialisation, and each call to load() registers
 * those same instances.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.connections.ClickHouseConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.GreenplumConnection;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.bigquery.BigQuerySQLDatasetMeta;
import com.daltetra.dip.datasets.sql.clickhouse.ClickHouseDatasetConfig;
import com.daltetra.dip.datasets.sql.clickhouse.ClickHousePartitionedSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.mysql.MySQLDatasetConfig;
import com.daltetra.dip.datasets.sql.treasuredata.TreasureDataSQLDatasetMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class BuiltinSQLDatasets extends PluginEntryPoint {

    /**
     * PostgreSQL and AlloyDB both use the PostgreSQL dialect's config class and differ only in
     * their type string.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> POSTGRESQL_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "PostgreSQL";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return PostgreSQLDialect.PostgreSQLDatasetConfig.class;
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> ALLOYDB_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "AlloyDB";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return PostgreSQLDialect.PostgreSQLDatasetConfig.class;
        }
    };

    /**
     * MySQL has its own config class and reports case-insensitive column names, which Redshift
     * also does further down.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> MYSQL_META = new GenericSQLDatasetMeta() {

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return MySQLDatasetConfig.class;
        }

        @Override
        public String getType() {
            return "MySQL";
        }

        @Override
        public boolean hasCaseInsensitiveColumns() {
            return true;
        }
    };

    /**
     * ClickHouse changes handler construction and managed-dataset param filling, in addition to
     * setting its own type string and config class.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> CLICKHOUSE_META =
        new GenericSQLDatasetMeta() {

            // Only table mode combined with a partitioned schema gets the ClickHouse partitioned
            // handler. Query mode and unpartitioned tables go to the generic build. For example,
            // with mode null and a partitioned schema the mode becomes "table" and the partitioned
            // handler is returned. The cast throws ClassCastException if the dataset's params are
            // not an AbstractSQLConfig.
            @Override
            public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
                AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
                // Only null defaults to "table" here, unlike the Hive descriptor's blank check, so
                // an empty mode string does not equal "table" and falls through to super.build.
                String mode = config.mode == null ? "table" : config.mode;
                // A dataset counts as partitioned only when it has a schema and that schema says
                // it is partitioned. A missing schema means unpartitioned.
                boolean partitioned = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned();

                if (mode.equals("table") && partitioned) {
                    return new ClickHousePartitionedSQLTableDatasetHandler(authCtx, dataset, this);
                }

                return super.build(authCtx, dataset);
            }


            @Override
            public String getType() {
                return "ClickHouse";
            }

            @Override
            public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
                return ClickHouseDatasetConfig.class;
            }

            @Override
            public void fillManagedDatasetParams(Dataset dataset, final DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
                super.fillManagedDatasetParams(dataset, targetConnection, specificSettings, useExistingParams);
                if (targetConnection instanceof ClickHouseConnection) {
                    ClickHouseDatasetConfig config = dataset.getParamsAs(ClickHouseDatasetConfig.class);
                    ClickHouseConnection.Params params = (ClickHouseConnection.Params) ((ClickHouseConnection) targetConnection).getParams();
                    // When existing params are kept, only null fields are filled in: a null engine
                    // takes the connection's default engine and a null order-by list becomes
                    // empty. Otherwise both fields are reset, so any engine or order-by columns
                    // already set are discarded.
                    if(useExistingParams) {
                        config.engine = (config.engine == null) ? params.defaultTableEngine : config.engine;
                        config.orderByColumns = config.orderByColumns == null ? new ArrayList<>() : config.orderByColumns;
                    } else {
                        config.engine = params.defaultTableEngine;
                        config.orderByColumns = new ArrayList<>();
                    }
                }
            }
        };

    /**
     * Descriptors that override only getType inherit every other behaviour from
     * GenericSQLDatasetMeta.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> VERTICA_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Vertica";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> SNOWFLAKE_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Snowflake";
        }

        // Snowflake is one of only two descriptors here to change a capability flag beyond column
        // case sensitivity, the other being Hive's write flags.
        @Override
        public boolean canRetrieveLastModifiedTime() {
            return true;
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> DATABRICKS_META = new GenericSQLDatasetMeta() {
        @Override
        public String getType() {
            return "Databricks";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> DATABRICKS_LAKEBASE_META = new GenericSQLDatasetMeta() {
        @Override
        public String getType() {
            return "DatabricksLakebase";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> REDSHIFT_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Redshift";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return RedshiftDatasetConfig.class;
        }

        @Override
        public boolean hasCaseInsensitiveColumns() {
            return true;
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> GREENPLUM_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Greenplum";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return GreenplumDatasetConfig.class;
        }

        // Unlike ClickHouse, the distribution strategy is always overwritten with the connection's
        // default, even when useExistingParams is true.
        @Override
        public void fillManagedDatasetParams(Dataset dataset, final DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            super.fillManagedDatasetParams(dataset, targetConnection, specificSettings, useExistingParams);
            if (targetConnection instanceof GreenplumConnection) {
                GreenplumDatasetConfig config = dataset.getParamsAs(GreenplumDatasetConfig.class);
                config.distributionStrategy = ((GreenplumConnection)targetConnection).getParams().defaultDistributionStrategy;
            }
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> TERADATA_META = new GenericSQLDatasetMeta() {

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return TeradataDatasetConfig.class;
        }

        // The primary index behaviour is always overwritten with the connection's default,
        // whatever the value of useExistingParams.
        @Override
        public void fillManagedDatasetParams(Dataset dataset, final DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            super.fillManagedDatasetParams(dataset, targetConnection, specificSettings, useExistingParams);
            if (targetConnection instanceof TeradataConnection) {
                TeradataDatasetConfig config = dataset.getParamsAs(TeradataDatasetConfig.class);
                config.primaryIndexBehavior = ((TeradataConnection)targetConnection).getParams().defaultPrimaryIndexBehavior;
            }
        }

        @Override
        public String getType() {
            return "Teradata";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> ORACLE_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Oracle";
        }

        // After the generic fill, this checks that the table name will fit the connection's
        // identifier limit, so the failure surfaces here and not later at the database.
        @Override
        public void fillManagedDatasetParams(Dataset dataset, final DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            super.fillManagedDatasetParams(dataset, targetConnection, specificSettings, useExistingParams);

            // On a dev lambda server the length check is skipped entirely.
            if(ApplicationConfigurator.isDevLambdaServer()) {
                return;
            }

            AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            // Only table mode is checked. Query mode and a null mode pass without a length check.
            if (config.mode != null && "table".equals(config.mode)) {
                // Project variables are expanded first, so the length is measured on the name that
                // will actually be used.
                String tableName = VariablesUtils.expand(dataset.getProjectKey(), config.table);
                // The cast is not guarded by an instanceof check, so a target connection that is
                // not an OracleConnection throws ClassCastException here.
                int maxSize = ((OracleConnection)targetConnection).getParams().maxIdentifierSize;
                if (tableName.length() > maxSize) {
                    // The message brackets the part that fits and appends the overflow. For
                    // example, with a limit of 30 and a 32-character name, the first 30 characters
                    // appear in brackets followed by the last 2.
                    throw ErrorContext.iae("Oracle does not support table names with more than "+maxSize+" characters : ["+tableName.substring(0, maxSize)+"]" + tableName.substring(maxSize));
                }
            }
        }
    };

    /**
     * SQLServer and Synapse share the same config class, while FabricWarehouse has its own.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> SQLSERVER_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "SQLServer";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return SynapseDatasetConfig.class;
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> FABRIC_WAREHOUSE_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "FabricWarehouse";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return FabricWarehouseDatasetConfig.class;
        }

    };

    public static final DatasetHandler.DatasetMeta<?, ?> SYNAPSE_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Synapse";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return SynapseDatasetConfig.class;
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> NETEZZA_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Netezza";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> SAPHANA_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "SAPHANA";
        }
    };

    /**
     * BigQuery and TreasureData behaviour lives entirely in their own meta classes.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> BIGQUERY_META = new BigQuerySQLDatasetMeta();

    public static final DatasetHandler.DatasetMeta<?, ?> JDBC_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "JDBC";
        }
    };

    /**
     * The Hive descriptor's type string is "hiveserver2" and it uses the base SQL config. It is
     * read-only, so it cannot be written to or created as a managed dataset.
     */
    public static final DatasetHandler.DatasetMeta<?, ?> HIVE_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "hiveserver2";
        }

        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return AbstractSQLDatasetHandler.AbstractSQLConfig.class;
        }

        // The handler is chosen from mode times partitioning, giving four possible handlers. For
        // example, mode "query" with a partitioned schema gives
        // PartitionedHiveQueryDatasetHandler. Any other mode value throws IllegalArgumentException
        // naming the bad mode.
        @Override
        public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
            // Unlike ClickHouse, null, empty and whitespace-only modes all default to "table".
            String mode = StringUtils.defaultIfBlank(config.mode, "table");
            boolean partitioned = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned();

            switch (mode) {
                case "table" :
                    if(partitioned) {
                        return new PartitionedHiveTableDatasetHandler(authCtx, dataset, this);
                    } else {
                        return new UnpartitionedHiveTableDatasetHandler(authCtx, dataset, this);
                    }
                case "query" :
                    if(partitioned) {
                        return new PartitionedHiveQueryDatasetHandler(authCtx, dataset, this);
                    } else {
                        return new UnpartitionedHiveQueryDatasetHandler(authCtx, dataset, this);
                    }
                default :
                    throw ErrorContext.iaef("Invalid Hive dataset mode : '%s' expected 'query' or 'table'", mode);
            }
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public boolean isParallelWritable() {
            return false;
        }

        // Hive can never be the target of managed dataset creation, whatever the connection or
        // settings.
        @Override
        public void fillManagedDatasetParams(Dataset dataset, final DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings, boolean useExistingParams) {
            throw new IllegalArgumentException("Hive datasets are read-only");
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> ATHENA_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Athena";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> KDBPLUS_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "KDBPlus";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> TRINO_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Trino";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> DENODO_META = new GenericSQLDatasetMeta() {

        @Override
        public String getType() {
            return "Denodo";
        }
    };

    public static final DatasetHandler.DatasetMeta<?, ?> TREASUREDATA_META = new TreasureDataSQLDatasetMeta();

    @Override
    public void load() {
        DatasetHandlerFactory.registerDatasetType(MYSQL_META);
        DatasetHandlerFactory.registerDatasetType(CLICKHOUSE_META);
        DatasetHandlerFactory.registerDatasetType(POSTGRESQL_META);
        DatasetHandlerFactory.registerDatasetType(ALLOYDB_META);
        DatasetHandlerFactory.registerDatasetType(VERTICA_META);
        DatasetHandlerFactory.registerDatasetType(SNOWFLAKE_META);
        DatasetHandlerFactory.registerDatasetType(DATABRICKS_META);
        DatasetHandlerFactory.registerDatasetType(DATABRICKS_LAKEBASE_META);
        DatasetHandlerFactory.registerDatasetType(REDSHIFT_META);
        DatasetHandlerFactory.registerDatasetType(GREENPLUM_META);
        DatasetHandlerFactory.registerDatasetType(TERADATA_META);
        DatasetHandlerFactory.registerDatasetType(ORACLE_META);
        DatasetHandlerFactory.registerDatasetType(SQLSERVER_META);
        DatasetHandlerFactory.registerDatasetType(FABRIC_WAREHOUSE_META);
        DatasetHandlerFactory.registerDatasetType(SYNAPSE_META);
        DatasetHandlerFactory.registerDatasetType(NETEZZA_META);
        DatasetHandlerFactory.registerDatasetType(SAPHANA_META);
        DatasetHandlerFactory.registerDatasetType(BIGQUERY_META);
        DatasetHandlerFactory.registerDatasetType(JDBC_META);
        DatasetHandlerFactory.registerDatasetType(HIVE_META);
        DatasetHandlerFactory.registerDatasetType(ATHENA_META);
        DatasetHandlerFactory.registerDatasetType(TRINO_META);
        DatasetHandlerFactory.registerDatasetType(DENODO_META);
        DatasetHandlerFactory.registerDatasetType(KDBPLUS_META);
        DatasetHandlerFactory.registerDatasetType(TREASUREDATA_META);
    }
}
