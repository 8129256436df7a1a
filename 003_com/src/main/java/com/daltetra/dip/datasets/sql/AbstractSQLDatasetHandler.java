/*
 * Reads SQL-backed datasets for the pipeline. Settings are resolved from the dataset's stored
 * parameters, with project variables expanded once in the constructor and the resolved copy used
 * afterwards. The connection, its dialect and its connection data are looked up lazily and cached
 * per handler. executePush runs a possibly multi-statement query, works out an output schema from
 * the dataset schema or the result set metadata, and streams rows to a ProcessorOutput, with a
 * dialect-specific abort hook. Other members decide readiness, list partitions from a user query,
 * and assemble Spark JDBC options.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.DremioSQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaOptions;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.eclipse.jetty.io.RuntimeIOException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply getSQLReadiness and getHasDataSplit. The three lazy caches are plain fields
 * filled without any locking, so one handler is meant to be used from a single thread at a time.
 */
public abstract class AbstractSQLDatasetHandler implements RowOrientedDatasetHandler {

    /**
     * setDefaultContentChangeDetectionStrategy assigns DEFAULT only to unmanaged datasets in table
     * mode whose strategy is still unset.
     */
    public enum ContentChangeDetectionStrategy {
        DEFAULT, NONE, USE_LAST_MODIFIED, CUSTOM_SQL_QUERY;
    }

    protected final AuthCtx authCtx;
    protected final Dataset dataset;
    /**
     * Result of getResolved on the raw parameters, computed once at construction; every
     * connection, query and table lookup in this handler reads this field, not the raw one.
     */
    protected final AbstractSQLConfig resolvedAbstractConfig;
    /**
     * The stored parameters exactly as the dataset holds them, before variable expansion.
     */
    protected final AbstractSQLConfig rawAbstractConfig;
    private final GenericSQLDatasetMeta meta;
    /**
     * Filled on first call to getConnectionData and reused afterwards.
     */
    private SQLConnectionProvider.SQLConnectionData lazyConnData;
    /**
     * Filled on first call to getDialect; forceDSSConnection does not reset it, so a dialect
     * cached before the swap stays in use.
     */
    private SQLDialect lazyDialect;
    /**
     * Filled on first call to getDSSConnection, or set directly by forceDSSConnection.
     */
    private AbstractSQLConnection lazyConnection;

    /**
     * Serialized dataset parameters shared by the SQL handlers. The public fields are the
     * persisted settings; the defaulting hooks fill in or migrate values that older saved datasets
     * lack.
     */
    public static class AbstractSQLConfig implements DatasetHandler.DatasetParams {
        private static final long serialVersionUID = -1;

        /**
         * Setting for what a write does with a value the database rejects; this file only stores
         * it, with DISCARD_ROW as the default.
         */
        public enum WriteJDBCBadDataBehavior {
            ERROR, DISCARD_CELL, DISCARD_ROW
        }

        public String connection;
        public boolean notReadyIfEmpty;
        public ContentChangeDetectionStrategy contentChangeDetectionStrategy;
        public String contentChangeDetectionQuery;
        /**
         * Read as table mode when null or "table" by isTableMode; executePush also accepts "query"
         * when it must fetch a schema directly.
         */
        public String mode;

        public String partitioningType = "custom";
        public String explicitPartitionsList;

        public boolean normalizeDoubles = true;
        public String query;
        public String partitionsQuery;
        public String previewPartition;
        public String catalog;
        public String table;
        public String schema;
        public String tableCreationMode = "auto";
        public String customCreateStatement;
        public String customPreWriteStatements;
        public String customPostWriteStatements;
        /**
         * Set in the constructor from getDefaultWriteInsertBatchSize, so a subclass that overrides
         * that method changes the default. It is also passed to Spark as batchSize when positive.
         */
        public int writeInsertBatchSize;

        public boolean writeDescriptionsAsSQLComment = false;
        public AbstractSQLConnection.SqlCommentSynchronizationStatus writeDatasetDescriptionAsSQLComment;
        public AbstractSQLConnection.SqlCommentSynchronizationStatus writeColumnDescriptionsAsSQLComment;

        public boolean noDropOnSchemaMismatch = false;

        /**
         * Should changes in the size of string columns be considered as schema incompatibility ?
         * This is not considered a schema incompatibility in general but some databases prefer it
         * to be so
         */
        public Boolean stringSizeChangeAsIncompatibility;

        public WriteJDBCBadDataBehavior writeJDBCBadDataBehavior = WriteJDBCBadDataBehavior.DISCARD_ROW;

        public ReadTemporalMode datetimenotzReadMode = ReadTemporalMode.AS_IS;
        public ReadTemporalMode dateonlyReadMode = ReadTemporalMode.AS_IS;
        /**
         * Private and reached only through getAssumedJavaTzForUnknownTz, which replaces null or
         * empty with the JVM default zone.
         */
        private String assumedTzForUnknownTz;  // null is a valid value in DB
        public VariablesExpansionLoopConfig variablesExpansionLoopConfig;
        /**
         * NONE makes every check in canHaveSparkIntegration fail and leaves getSparkConnectionInfo
         * empty.
         */
        public SparkJDBCFastPathMode sparkJdbcAccess = SparkJDBCFastPathMode.NONE;
        /**
         * getSparkConnectionInfo passes this on whenever it is not 0, so the default -1 reaches
         * Spark as "-1" once Spark access is enabled.
         */
        public int numPartitions = -1;
        public String partitionColumn;
        public String lowerBound;
        public String upperBound;

        /**
         * The batch size is taken through the overridable getter so subclass defaults apply at
         * construction.
         */
        public AbstractSQLConfig() {
            this.writeInsertBatchSize = getDefaultWriteInsertBatchSize();
            this.variablesExpansionLoopConfig = new VariablesExpansionLoopConfig();
        }

        /**
         * Runs on datasets loaded from storage: the legacy comment flag is migrated first, then
         * the change detection strategy is defaulted.
         */
        @Override
        public void setDefaultForUninitializedAttributes(SerializedDataset dataset) {
            migrateCommentSynchronizationParameter();
            setDefaultContentChangeDetectionStrategy(dataset);
        }

        /**
         * Runs on new datasets, so only the strategy default applies; there is no legacy flag to
         * migrate.
         */
        @Override
        public void setDefaultAttributesOnCreate(SerializedDataset dataset) {
            setDefaultContentChangeDetectionStrategy(dataset);
        }

        /**
         * Leaves an existing strategy alone, and leaves it null for managed datasets and for any
         * mode other than null or "table".
         */
        private void setDefaultContentChangeDetectionStrategy(SerializedDataset dataset) {
            if (contentChangeDetectionStrategy == null && !dataset.managed && isTableMode()) {
                contentChangeDetectionStrategy = ContentChangeDetectionStrategy.DEFAULT;
            }
        }

        private boolean isTableMode() {
            return mode == null || "table".equals(mode);
        }

        /**
         * Triggered only by a null dataset-level status. Both statuses are then derived from the
         * old boolean, which overwrites the column status even if it was set. Example:
         * writeDescriptionsAsSQLComment true gives INHERIT for both, false gives DISABLED for
         * both.
         */
        private void migrateCommentSynchronizationParameter() {
            if (writeDatasetDescriptionAsSQLComment == null) {
                writeDatasetDescriptionAsSQLComment =
                        writeDescriptionsAsSQLComment
                                ? AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT
                                : AbstractSQLConnection.SqlCommentSynchronizationStatus.DISABLED;
                writeColumnDescriptionsAsSQLComment =
                        writeDescriptionsAsSQLComment
                                ? AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT
                                : AbstractSQLConnection.SqlCommentSynchronizationStatus.DISABLED;
            }
        }

        /**
         * Null status means the legacy boolean and the connection flag must both be true. INHERIT
         * takes the connection flag and yields false without a connection. Any other status is
         * true only when ENABLED, so DISABLED gives false.
         */
        public boolean hasWriteDatasetDescriptionAsSQLCommentEnabled(AbstractSQLConnection connection) {
            if (writeDatasetDescriptionAsSQLComment == null) {
                // Dataset has not been saved yet from the new UI implementation - but may have been migrated
                return writeDescriptionsAsSQLComment && connection != null && connection.getParams().writeDatasetDescriptionAsSQLComment;
            } else if (writeDatasetDescriptionAsSQLComment == AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT) {
                if (connection == null) {
                    return false;
                }
                return connection.getParams().writeDatasetDescriptionAsSQLComment;
            } else {
                return writeDatasetDescriptionAsSQLComment == AbstractSQLConnection.SqlCommentSynchronizationStatus.ENABLED;
            }
        }

        /**
         * Same resolution as the dataset-level check, applied to the column comment status and the
         * connection's column flag.
         */
        public boolean hasWriteColumnDescriptionsAsSQLCommentEnabled(AbstractSQLConnection connection) {
            if (writeColumnDescriptionsAsSQLComment == null) {
                // Dataset has not been saved yet from the new UI implementation - but may have been migrated
                return writeDescriptionsAsSQLComment && connection != null && connection.getParams().writeColumnDescriptionsAsSQLComment;
            } else if (writeColumnDescriptionsAsSQLComment == AbstractSQLConnection.SqlCommentSynchronizationStatus.INHERIT) {
                if (connection == null) {
                    return false;
                }
                return connection.getParams().writeColumnDescriptionsAsSQLComment;
            } else {
                return writeColumnDescriptionsAsSQLComment == AbstractSQLConnection.SqlCommentSynchronizationStatus.ENABLED;
            }
        }

        /**
         * @return by how much to batch the insert queries
         */
        public int getDefaultWriteInsertBatchSize() {
            // Default of 10000 rows per insert batch; subclasses may override it for their
            // database.
            return 10000;
        }

        /**
         * @return Whether this database accepts prepared statements for multi-insert queries.
         * Default is to be on the safe side and say yes.
         */
        public boolean supportsInsertWithPreparedStatement() {
            // Handlers whose database rejects prepared multi-row inserts override this to return
            // false.
            return true;
        }

        public void setAssumedJavaTzForUnknownTz(String assumedTzForUnknownTz) {
            this.assumedTzForUnknownTz = assumedTzForUnknownTz;
        }

        /**
         * Never returns null or empty: a missing value becomes the JVM default zone's ID. A
         * non-empty value is returned untouched and is only checked when executePush parses it.
         */
        public String getAssumedJavaTzForUnknownTz() {
            if(assumedTzForUnknownTz==null || assumedTzForUnknownTz.length()==0) {
                return DateTimeZone.getDefault().getID();
            }
            return assumedTzForUnknownTz;
        }

        /**
         * The database-side zone is assumed to equal the Java-side zone unless a subclass
         * overrides this.
         */
        public String getAssumedDBTzForUnknownTz() {
            // In most DBs, just use the same
            return getAssumedJavaTzForUnknownTz();
        }

        /**
         * Only the listed string fields have variables expanded, and unresolved references are
         * allowed to remain; fields such as mode, partitionColumn or the bounds keep their raw
         * text. The private zone field is reached by its name here.
         */
        public AbstractSQLConfig getResolved(String projectKey) {
            return (AbstractSQLConfig) VariablesUtils.expandObjectFieldsAllowUnresolved(projectKey, this, new String[] {
                    "connection", "query", "partitionsQuery", "previewPartition", "catalog", "table", "schema",
                    "customCreateStatement", "customPreWriteStatements", "customPostWriteStatements",
                    "assumedTzForUnknownTz",
            });
        }

        @Override
        public String getConnection() {
            return connection;
        }

        @Override
        public boolean isNotReadyIfEmpty() {
            return notReadyIfEmpty;
        }

        /**
         * readOrWrite is three-valued: null asks for either access, true for read, false for
         * write. Conditions are tested in order and at most one fatal message is added. Mode must
         * equal "table" exactly, so a null mode is rejected here even though isTableMode accepts
         * it.
         */
        public InfoMessage.InfoMessages canHaveSparkIntegration(Boolean readOrWrite) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

            if (!"table".equals(mode)) {
                ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Datasets in " + mode + " mode cannot be used directly from Spark");
            } else if (readOrWrite == null && !sparkJdbcAccess.canReadOrWrite()) {
                ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Spark direct jdbc read/write is disabled on the dataset");
            } else if (readOrWrite != null && readOrWrite && !sparkJdbcAccess.canRead()) {
                ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Spark direct jdbc read is disabled on the dataset");
            } else if (readOrWrite != null && !readOrWrite && !sparkJdbcAccess.canWrite()) {
                ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Spark direct jdbc write is disabled on the dataset");
            }

            return ret;
        }

        /**
         * To be overridden by specific handlers
         */
        public Map<String, String> getSparkConnectionInfo() {
            // Entries are added only when Spark read or write is enabled. Bounds go in only
            // together, and only with a non-blank partitionColumn. Example: column "id",
            // lowerBound "1", upperBound blank, numPartitions 8 and batch size 10000 give
            // partitionColumn, numPartitions "8" and batchSize "10000".
            Map<String, String> info = Maps.newHashMap();
            if(sparkJdbcAccess.canRead() || sparkJdbcAccess.canWrite()) {
                if(StringUtils.isNotBlank(partitionColumn)) {
                    info.put("partitionColumn", partitionColumn);
                    if(StringUtils.isNotBlank(lowerBound) && StringUtils.isNotBlank(upperBound)) {
                        info.put("upperBound", upperBound);
                        info.put("lowerBound", lowerBound);
                    }
                }

                if (numPartitions != 0) {
                    info.put("numPartitions", Integer.toString(numPartitions));
                }

                if(writeInsertBatchSize >0) {
                    info.put("batchSize", Integer.toString(writeInsertBatchSize));
                }
            }
            return info;
        }

        public boolean isVariablesExpansionLoopEnabled() {
            return variablesExpansionLoopConfig != null && variablesExpansionLoopConfig.isEnabled();
        }
    }

    /**
     * Builds new connection data on every call, with the project key passed for lookup;
     * getConnectionData is the cached path. SQLException is rethrown unchecked as
     * RuntimeIOException.
     */
    public SQLConnectionProvider.SQLConnectionData makeConnData() throws DKUSecurityException {
        try {
            return getDSSConnection().getConnectionData_NT(authCtx, dataset.getProjectKey());
        } catch (SQLException e) {
            throw new RuntimeIOException(e);
        }
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    public AbstractSQLConfig getResolvedAbstractConfig() {
        return resolvedAbstractConfig;
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    /**
     * The dataset parameters must be an AbstractSQLConfig or the cast fails. Variables are
     * expanded here once, so later changes to project variables are not seen by this handler
     * instance.
     */
    public AbstractSQLDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.meta = meta;
        AbstractSQLConfig abstractConfig = (AbstractSQLConfig) dataset.getParams();
        this.rawAbstractConfig = abstractConfig;
        this.resolvedAbstractConfig = abstractConfig.getResolved(dataset.getProjectKey());
    }

    @Override
    public GenericSQLDatasetMeta getMeta() {
        return meta;
    }

    @Override
    public final String suggestName() {
        // Comes from the resolved table field, so it can be null for a dataset in query mode.
        return resolvedAbstractConfig.table;
    }

    @Override
    public void close() {
    }

    /**
     * Three overrides are checked in order, each returning ready at once: the application-wide
     * parameter, the connection's property, then the dataset's property. Only after all three does
     * the subclass check run. A failed connection lookup throws before the dataset-level property
     * is read, so that property cannot bypass the failure.
     */
    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        if (ApplicationConfigurator.getParams().getBoolParam("flow.force_consider_sql_datasets_ready", false)) {
            logger.info("Considering SQL dataset as ready (forced by system property)");
            return DatasetReadiness.ready(null);
        }

        try {
            if (getDSSConnection().getDkuPropertiesAsParams().getBoolParam("dku.datasets.sql.readiness.force_consider_ready", false)) {
                logger.info("Considering SQL dataset as ready (forced by connection-level property)");
                return DatasetReadiness.ready(null);
            }
        } catch (DKUSecurityException e) {
            throw new RuntimeException("Failed to get connection data", e);
        }

        if (dataset.getDkuPropertiesAsParams().getBoolParam("dku.datasets.sql.readiness.force_consider_ready", false)) {
            logger.info("Considering SQL dataset as ready (forced by dataset-level property)");
            return DatasetReadiness.ready(null);
        }

        // ERROR and NOT_READY outcomes are only logged; the readiness is returned unchanged to the
        // caller.
        DatasetReadiness readiness = getSQLReadiness(p, session);
        switch (readiness.status) {
            case ERROR:
                logger.error("Dataset readiness could not be properly checked", readiness.error);
                break;
            case NOT_READY:
                logger.warn("Dataset is not ready", readiness.error);
                break;
            default:
                break;
        }
        return readiness;
    }

    protected abstract DatasetReadiness getSQLReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session);

    @Override
    public final DatasetTestHandler buildTestHandler() throws IOException {
        if (dataset.isManaged()) {
            return new ManagedSQLTableDatasetTestHandler(authCtx, dataset, this);
        } else {
            return new ExternalSQLDatasetTestHandler(authCtx, dataset, this);
        }
    }

    /**
     * Starts from the config's Spark options, then copies every dataset property whose name starts
     * with the prefix, with the prefix stripped, overriding any config entry with the same key.
     * Example: property "dku.spark.sql.fetchsize" becomes key "fetchsize".
     */
    public Map<String, String> getSparkConnectionInfo() {
        Map<String, String> info = Maps.newHashMap(resolvedAbstractConfig.getSparkConnectionInfo());
        String prefix = "dku.spark.sql.";
        for (AbstractSQLConnection.CustomDatabaseProperty prop: dataset.getModel().dkuProperties) {
            if (prop.name.startsWith(prefix)) {
                info.put(prop.name.substring(prefix.length()), prop.value);
            }
        }

        // If there is defined partitionColumn, we try to enforce it's type ( numeric )
        if (info.containsKey("partitionColumn")) {
            String partitionColumnName = info.get("partitionColumn");

            logger.info("Spark integration settings define a partitionColumn : " + partitionColumnName);

            SchemaColumn partitionSchemaColumn = dataset.getSchema().getColumn(partitionColumnName);

            // Only a warning: a column that is neither numeric nor DATE is still passed to Spark.
            // A column missing from the schema triggers neither this nor the conversion or quoting
            // below.
            if (partitionSchemaColumn != null && (!partitionSchemaColumn.getType().isNumeric() && partitionSchemaColumn.getType() != Type.DATE)) {
                logger.warn("Spark only handles numeric and date types for the partition column");
            }

            // For numeric columns each bound is rewritten as a whole number. Example: "42" stays
            // "42"; "10.7" fails as a long, parses as a double and becomes "10"; "abc" fails both
            // and is passed on as written.
            if (partitionSchemaColumn != null && partitionSchemaColumn.getType().isNumeric()) {

                // Spark wants to have the values in longs, we hope to be able to read it as long, else as double
                for (String key : new String[]{"lowerBound", "upperBound"}) {
                    if (info.containsKey(key)) {
                        String value = info.get(key);
                        try {
                            long l = Long.parseLong(value);
                            info.put(key, Long.toString(l));
                        } catch (Exception e) {
                            logger.warn("Value '" + value + "' for " + key + " is not parseable as a long, trying as a double: " + ExceptionUtils.getMessageWithCauses(e));
                            try {
                                double d = Double.parseDouble(value);
                                info.put(key, Long.toString((long) d));
                            } catch (Exception e2) {
                                logger.warn("Value '" + value + "' for " + key + "is not parseable as a double, leaving it to Spark: " + ExceptionUtils.getMessageWithCauses(e2));
                                info.put(key, value);
                            }
                        }
                    }
                }
            }

            // Quote the column name so that its case is preserved
            try {
                // Quoting needs the dialect, so this may be the first call that looks up the
                // connection; if that lookup fails, the unquoted name stays in the map.
                if (partitionSchemaColumn != null) {
                    logger.info("Quoting partition column " + partitionColumnName);
                    info.put("partitionColumn", getDialect().quoteIdentifier(partitionColumnName));
                }
            } catch (DKUSecurityException e) {
                logger.warn("Unable to quote the partition column, case sensitivity issues can arise", e);
            }

        }

        return info;
    }

    /**
     * The first call builds the data through makeConnData; later calls return the same object
     * until the handler is discarded.
     */
    public SQLConnectionProvider.SQLConnectionData getConnectionData() throws DKUSecurityException {
        if (lazyConnData == null) {
            lazyConnData = makeConnData();
        }
        return lazyConnData;
    }

    /**
     * Taken from the connection returned by getDSSConnection, so the first call may also trigger
     * the connection lookup.
     */
    public SQLDialect getDialect() throws DKUSecurityException {
        if (lazyDialect == null) {
            lazyDialect = getDSSConnection().getDialect();
        }
        return lazyDialect;
    }

    /**
     * A connection name that parses as a virtual connection is served through Hive: the project's
     * Hive runtime settings are resolved with hive.resultset.use.unique.column.names forced to
     * false and a connection is configured for that database. Any other name is looked up
     * directly. IOException and SQLException both surface as DKUSecurityException.
     */
    public AbstractSQLConnection getDSSConnection() throws DKUSecurityException {
        if(lazyConnection == null) {
            try {
                ConnectionsDAO.VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(resolvedAbstractConfig.connection);

                if(virtualConnection != null) {
                    ArrayList<SimpleKeyValue> overrides = Lists.newArrayList();
                    overrides.add(new SimpleKeyValue("hive.resultset.use.unique.column.names","false"));

                    List<SimpleKeyValue> hiveconf = new HiveConfHelper().getResolvedHiveRuntimeConf(authCtx, dataset.getProjectKey(), overrides);
                    HiveServer2ConnectionPoolService hiveserver2ConnectionPoolService = SpringUtils.getBean(HiveServer2ConnectionPoolService.class);
                    lazyConnection = HiveConfigurator.configureConnectionForDatabase(authCtx, virtualConnection.db, hiveconf, hiveserver2ConnectionPoolService);
                } else {
                    lazyConnection = SQLConnectionProvider.getDSSConnection(authCtx, resolvedAbstractConfig.connection);
                }
            } catch (IOException | SQLException e) {
                throw new DKUSecurityException("Unable to get SQL connection for dataset",e);
            }
        }
        return lazyConnection;
    }

    /**
     * Replaces the cached connection used by later lookups; cached connection data and dialect are
     * left as they are.
     */
    public void forceDSSConnection(AbstractSQLConnection connection) {
        lazyConnection = connection;
    }

    /**
     * Opens a new JDBC connection on every call from the cached connection data; the caller owns
     * it and must close it.
     */
    public SQLConnectionProvider.SQLConnectionWrapper newConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return SQLConnectionProvider.newConnection(getConnectionData(), authCtx, dataset.getProjectKey());
    }

    public String getConnectionName() {
        return resolvedAbstractConfig.connection;
    }

    public enum ReadTemporalMode {
        AS_IS, // Leave it as pulled from DB
        AS_DATE, // date + time
        AS_STRING // As string by default
    }

    /**
     * Streams the result of query into out and returns the number of rows emitted. Setup
     * statements run before the last SELECT and teardown statements after it, even on failure.
     * With columnsMatter and a known schema, the result must match the schema's column count and
     * names; otherwise the schema comes from the database. limit, when positive, caps the rows.
     */
    protected long executePush(SQLConnectionProvider.SQLConnectionWrapper conn, String query, ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
            InputSplitProgressListener listener, WarningsContext warningsContext, boolean columnsMatter) throws Exception {

        // Falls back to UTC then to the JVM default, but the config getter already substitutes the
        // default zone, so forID normally gets a value and throws on an unknown zone ID.
        DateTimeZone assumedTz = DateTimeZone.UTC;
        String timezoneId = resolvedAbstractConfig.getAssumedJavaTzForUnknownTz();
        if (timezoneId != null && timezoneId.length() > 0) {
            assumedTz = DateTimeZone.forID(timezoneId);
        } else {
            assumedTz = DateTimeZone.getDefault();
        }

        long rowsPushed = 0;
        // Lets progress be reported as a running total when one listener spans several pushes;
        // with no listener the count starts from zero.
        long rowsBefore = listener == null ? 0 : listener.getReadRecords();

        String verticaSessionId = null;
        // The session ID has to be read on the same connection that will run the query, and before
        // streaming starts, so the Vertica aborter can find the statement on that session.
        boolean useVerticaSpecificAbort = ApplicationConfigurator.getParams().getBoolParam("dku.sql.vertica.specificAbort", true);
        SQLConnectionProvider.SQLConnectionData connData = getConnectionData();
        if (useVerticaSpecificAbort && connData.getType() == ConnectionUtils.SQLConnectionType.VERTICA) {
            verticaSessionId = getVerticaSessionId(conn);
        }

        // Start is reported before any statement runs; the outer finally reports completion on
        // both success and failure.
        ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, query);
        cru.reportStartNoFail();
        try {
            try (Statement s = SQLUtils.getProperlyStreamableStatement(connData, conn)) {
                SQLDialect dialect = connData.getDialect();

                // Chooses how an abort cancels the query: the Vertica aborter when enabled for a
                // Vertica connection, the MySQL aborter that also kills the connection, or a plain
                // Statement.cancel. The hook is popped when the inner try closes.
                Runnable abortHook = null;
                if (useVerticaSpecificAbort && connData.getType() == ConnectionUtils.SQLConnectionType.VERTICA) {
                    abortHook = new VerticaQueryAborter(connData, verticaSessionId, s);
                } else if (connData.getType() == ConnectionUtils.SQLConnectionType.MYSQL) {
                    abortHook = new MySQLQueryAborter(connData, conn, s);
                } else {
                    abortHook = new QueryAborter(connData, s);
                }
                try (FutureAborter.AutoCloseableAbortHook hook = FutureAborter.pushAutoCloseableHook(abortHook)) {
                    // A positive maxRecords is also applied as the JDBC max rows; values above
                    // Integer.MAX_VALUE are refused because the driver call takes an int. Zero or
                    // a null limit means no cap.
                    if (limit != null && limit.maxRecords > 0) {
                        logger.trace("Set max rows to "+limit.maxRecords);
                        if (limit.maxRecords > Integer.MAX_VALUE) {
                            throw new IllegalArgumentException("Too many records requested: "+limit.maxRecords);
                        }
                        SQLUtils.setMaxRows(s, (int)limit.maxRecords);
                    }

                    // The dialect-aware splitter keeps semicolons inside excluded portions from
                    // splitting statements. Example: "SET a; SELECT x FROM t; DROP TABLE tmp"
                    // gives index 1, so statement 0 runs now, statement 1 is streamed and
                    // statement 2 runs in the finally. With no SELECT found, the last statement is
                    // streamed.
                    Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                    String[] statementSqls = splitter.split(query);
                    int lastSelectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
                    if (lastSelectStatementIndex < 0) {
                        lastSelectStatementIndex = statementSqls.length - 1;
                    }
                    if(lastSelectStatementIndex > 0) {
                        logger.info("Executing queries before the select");
                        for (int i = 0; i < lastSelectStatementIndex; i++) {
                            s.execute(statementSqls[i]);
                        }
                    }

                    ResultSet rs = null;
                    long beforeStatementExecution = System.currentTimeMillis();
                    logger.info("Executing query " + query + " (st=" + s +")"); // query may contain MANY statements
                    rs = s.executeQuery(statementSqls[lastSelectStatementIndex]);
                    long afterStatementExecution = System.currentTimeMillis();
                    logger.info("Done executing query (st=" + s +") time=" + (afterStatementExecution - beforeStatementExecution));
                    cru.sqlQuery.statementExecutionTime = afterStatementExecution - beforeStatementExecution;

                    try {
                        ResultSetMetaData rsmd = rs.getMetaData();

                        // Null when there is no dataset or no schema, which sends the code to the
                        // metadata-derived schema branch below.
                        List<SchemaColumn> columns = (dataset != null && dataset.getSchema() != null) ? dataset.getSchema().getColumns() : null;
                        int queryColumnCount = rsmd.getColumnCount();

                        // Dremio may return every column twice: keep only one copy when that is the case
                        if (dialect instanceof DremioSQLDialect && queryColumnCount > 0 && columns != null && queryColumnCount == 2 * columns.size()) {
                            List<String> columnNames = IntStream.range(1, queryColumnCount + 1).mapToObj(index -> {
                                try {
                                    return rsmd.getColumnName(index);
                                } catch (SQLException ex) {
                                    return "";
                                }
                            }).collect(Collectors.toList());
                            boolean allTwice = IntStream.range(0, columns.size())
                                    .filter(index -> StringUtils.equals(columnNames.get(index), columnNames.get(index + columns.size()))).count() == columns.size();
                            if (allTwice) {
                                queryColumnCount = columns.size();
                            }
                        }
                        // Names match when equal ignoring case, either as returned or after the
                        // dialect's cleanup; the first mismatch throws with both names and the
                        // query.
                        if (columns != null && columnsMatter) {
                            if (queryColumnCount != columns.size()) {
                                throw ErrorContext.iaef("Invalid number of columns in query (%d, expected %d) %s. Please check dataset schema", queryColumnCount, dataset.getSchema().getColumns().size(), query);
                            }
                            for (int i = 1; i <= queryColumnCount; ++i) {
                                String columnName = dataset.getSchema().getColumns().get(i - 1).getName();
                                String resultColumnName = SchemaUtils.getColumnNameToUse(dialect, rsmd, i);
                                if (!resultColumnName.equalsIgnoreCase(columnName) && !dialect.cleanupColumnName(resultColumnName).equalsIgnoreCase(columnName)) {
                                    throw ErrorContext.iaef("Column name not matching between query and schema (%s, expected %s) %s. Please check dataset schema.", resultColumnName, columnName, query);
                                }
                            }
                        }

                        SchemaColumn[] schemaColumns = new SchemaColumn[queryColumnCount];
                        // Schema columns are copied so that the timestamp-without-zone-as-date
                        // flag can be kept only for external datasets without altering the dataset
                        // schema; managed datasets always get false.
                        if (columns != null && columnsMatter) { // if the schema is known, we trust it
                            for (int i = 0; i < schemaColumns.length; i++) {
                                SchemaColumn col = columns.get(i);
                                schemaColumns[i] = new SchemaColumn(col).withTimestampNoTzAsDate(col.timestampNoTzAsDate && !dataset.isManaged());
                            }
                        } else { // otherwise, we retrieve it from the dbms's metadata
                            Schema schema = null;
                            SQLDialect sqlDialect = getDialect();
                            // Direct retrieval is attempted only when the dialect both supports
                            // and requires it. If reading from the metadata returns null, the
                            // schema is fetched again from the configured query or table according
                            // to mode; a blank query or any other mode throws.
                            if (sqlDialect.supportsDirectSchemaRetrieval() && sqlDialect.requireDirectSchemaRetrieval(rsmd)) {
                                SchemaOptions options = new SchemaOptions().withDatetimenotzReadMode(resolvedAbstractConfig.datetimenotzReadMode).withDateonlyReadMode(resolvedAbstractConfig.dateonlyReadMode);
                                // shortcut - some dbms can handle this in a different way than doing a ResultSetMetaData
                                schema = sqlDialect.directRetrieveSchema(rsmd, options);
                                if (schema == null) {
                                    if ("query".equals(resolvedAbstractConfig.mode)) {
                                        if (StringUtils.isBlank(resolvedAbstractConfig.query)) {
                                            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset " + dataset.getFullName() + " is configured with mode 'SQL query' but the query is missing");
                                        }
                                        schema = sqlDialect.directRetrieveSchema(authCtx, getDSSConnection(), resolvedAbstractConfig.query, options);
                                    } else if ("table".equals(resolvedAbstractConfig.mode)) {
                                        schema = sqlDialect.directRetrieveSchema(authCtx, getDSSConnection(), resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, options);
                                    } else {
                                        throw new IllegalArgumentException("Invalid config mode: " + resolvedAbstractConfig.mode);
                                    }
                                }

                                // A direct schema replaces the array wholesale, so its length
                                // comes from the schema rather than from queryColumnCount.
                                if (schema != null && schema.columns != null) {
                                    schemaColumns = schema.columns.toArray(new SchemaColumn[0]);
                                }
                            }
                            // Used when direct retrieval was skipped or produced nothing. The
                            // Oracle helper may adjust the date-only read mode before each column
                            // type is mapped from the JDBC metadata.
                            if (schema == null) {
                                ReadTemporalMode effectiveDateonlyReadMode = OracleSQLDialect.adjustDateonlyReadMode(resolvedAbstractConfig.dateonlyReadMode, resolvedAbstractConfig.datetimenotzReadMode, dialect, dataset);
                                // derive the schema from the result set metadata
                                for (int i = 0; i < schemaColumns.length; i++) {
                                    String name = SchemaUtils.getColumnNameToUse(dialect, rsmd, i + 1);
                                    SchemaColumn column = connData.getDialect().fromSQLType(name, rsmd.getColumnType(i + 1), rsmd.getColumnTypeName(i + 1), rsmd.getPrecision(i + 1), rsmd.getScale(i + 1),
                                            resolvedAbstractConfig.datetimenotzReadMode, effectiveDateonlyReadMode);
                                    schemaColumns[i] = column.withTimestampNoTzAsDate(column.timestampNoTzAsDate && !dataset.isManaged());
                                }
                            }
                        }
                        // Declares the output columns in result order before any row is built, so
                        // each row's values line up with these columns.
                        for(int i=1; i<=queryColumnCount;++i) {
                            cf.column(schemaColumns[i-1].getName());
                        }

                        // Both the cursor and the row count are checked; once rowsPushed reaches a
                        // positive maxRecords, rs.next() has already moved once more but that row
                        // is not emitted.
                        while (rs.next() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {
                            Row r = rf.row();
                            for (int i = 1; i <= queryColumnCount; i++) {
                                SchemaColumn schemaColumn = schemaColumns[i - 1];
                                // Each value is converted to its string form by the dialect using
                                // the column's JDBC type, the double normalization setting, the
                                // per-column date flag and the zone worked out above.
                                String v = dialect.getValueAsDSSString(rs, rsmd.getColumnType(i), i, schemaColumn, resolvedAbstractConfig.normalizeDoubles, schemaColumn.timestampNoTzAsDate, assumedTz);
                                r.put(cf.column(schemaColumn.getName()), v);
                            }
                            rowsPushed++;

                            // Every 100 rows the listener is updated and interruption is checked
                            // before that row is emitted; every 2000 rows a log line is written.
                            // Example: at row 2000 all three happen, at row 2100 only the first
                            // two.
                            if (rowsPushed % 100 == 0) {
                                if (listener != null) {
                                    listener.setData(0, 0, rowsBefore + rowsPushed);
                                }
                                FutureProgressState.checkInterrupt(); // May throw and abort the following emitRow
                                if (rowsPushed % 2000 == 0) {
                                    logger.infoV("Read %d records from DB", rowsPushed);
                                }
                            }
                            out.emitRow(r);
                        }

                        // Recorded only when streaming completes; failures leave the fetched count
                        // unset for the usage report.
                        cru.sqlQuery.fetchedRowCount = rowsPushed;

                        logger.infoV("Done iterating result set, returned %d rows", rowsPushed);
                        return rowsPushed;
                    } catch (PipelineInterruptedException e) {
                        logger.info("Streaming results interrupted: " + ExceptionUtils.getMessageWithCauses(e));
                        throw e;
                    } catch (Exception e) {
                        logger.warn("Streaming results failed", e);
                        throw e;
                    } finally {
                        // Statements after the streamed SELECT run whether streaming succeeded or
                        // failed, while the statement is still open.
                        if(lastSelectStatementIndex + 1 < statementSqls.length) {
                            logger.info("Executing queries after the select");
                            for (int i = lastSelectStatementIndex + 1; i < statementSqls.length; i++) {
                                s.execute(statementSqls[i]);
                            }
                        }
                    }
                }
            }
        } finally {
            cru.reportCompleteNoFail();
        }
    }

    /**
     * Runs on the caller's connection so the ID belongs to the session that will execute the
     * query; a row is expected, and the first one is read.
     */
    private String getVerticaSessionId(SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("select session_id from current_session");
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getString("session_id");
        }
    }

    /**
     * Default abort hook: Statement.cancel on the streaming statement. A failed cancel is logged
     * and not rethrown, so the abort path goes on.
     */
    private static class QueryAborter implements Runnable {
        protected Statement s;
        protected SQLConnectionProvider.SQLConnectionData connectionData;

        QueryAborter(SQLConnectionProvider.SQLConnectionData connData, Statement s) {
            this.s = s;
            this.connectionData = connData;
        }

        @Override
        public void run() {
            try {
                logger.info("Stopping the current query (s=" + s +")");
                s.cancel();
            } catch(SQLException ex) {
                logger.error("Aborting the query failed.", ex);
            }
        }
    }

    /**
     * Non-static so it can reach the handler's auth context and project key. After the regular
     * cancel, the whole MySQL connection used by the query is killed.
     */
    private class MySQLQueryAborter extends QueryAborter {
        private final SQLConnectionProvider.SQLConnectionWrapper conn;

        MySQLQueryAborter(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Statement s) {
            super(connData, s);
            this.conn = conn;
        }

        @Override
        public void run() {
            super.run();
            SQLQueryRecipeUtils.killMySQLConnection(connectionData, conn, authCtx, dataset.getProjectKey());
        }
    }

    /**
     * Non-static for the same access to auth context and project key; keeps the session ID read
     * before the query started.
     */
    private class VerticaQueryAborter extends QueryAborter {
        private String sessionId;

        VerticaQueryAborter(SQLConnectionProvider.SQLConnectionData connData, String sessionId, Statement s) {
            super(connData, s);
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            super.run();
            // Besides Statement.cancel(), look up the statement still running on this session
            // and send the statement interruption directly to Vertica
            try {
                logger.info("Vertica: Sending manual additional abort on session " + sessionId);
                // A separate connection is needed because the query's own connection is busy
                // streaming.
                try (SQLConnectionProvider.SQLConnectionWrapper auxiliaryConn = SQLConnectionProvider.newConnection(connectionData, authCtx, dataset.getProjectKey())) {
                    try (Statement st = auxiliaryConn.createStatement()) {
                        st.execute("select statement_id from sessions where session_id='" + sessionId + "';");
                        ResultSet rs = st.getResultSet();
                        // Only the first matching row is used; with no row nothing is interrupted
                        // and a warning is logged.
                        if (rs.next()) {
                            long statementId = rs.getLong("statement_id");
                            logger.infoV("Exuecuting INTERRUPT_STATEMENT on sess=%s st=%s", sessionId, statementId);
                            st.execute("select interrupt_statement('" + sessionId + "', " + statementId + ")");
                        } else {
                            logger.warn("Did not find an interruptible statement on session " + sessionId);
                        }
                    }

                }
            } catch(Exception ex) {
                logger.error("Vertica:Aborting the query failed.", ex);
            }
        }
    }

    /**
     * Runs a user-provided query and turns each returned row into a partition. The dataset must be
     * partitioned (checked only when assertions are enabled), and a blank query is rejected before
     * connecting. A fresh connection is opened and always rolled back and closed; SQLException
     * becomes DataStoreIOException.
     */
    protected List<Partition> listPartitionsWithQuery(String listingQuery) throws Exception {
        assert (dataset.getPartitioningSchema().isPartitioned());
        if (StringUtils.isBlank(listingQuery)) {
            throw ErrorContext.iae("The query to list partitions was not specified. Please edit the dataset settings");
        }
        try {
            SQLConnectionProvider.SQLConnectionData connData = getConnectionData();
            SQLDialect dialect = getDialect();
            SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
            // The abort hook is registered alongside the statement and both are closed together
            // when the try ends.
            try (Statement stmt = SQLUtils.getProperlyStreamableStatement(connData, conn);
                    FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new QueryAborter(connData, stmt))) {

                // Same splitting rule as executePush: statements before the last SELECT run first
                // and statements after it run in the finally.
                Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                String[] statementSqls = splitter.split(listingQuery);
                int lastSelectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
                if(lastSelectStatementIndex < 0) {
                    lastSelectStatementIndex = statementSqls.length - 1;
                }
                if(lastSelectStatementIndex > 0) {
                    for (int i = 0; i < lastSelectStatementIndex; i++) {
                        logger.info("Executing pre-query statement : " + statementSqls[i]);
                        stmt.execute(statementSqls[i]);
                    }
                }

                logger.info("Listing partitions with query: " + listingQuery);
                // The returned result set is not kept; it is fetched again through getResultSet
                // just below.
                stmt.executeQuery(statementSqls[lastSelectStatementIndex]);
                try {
                    ResultSet rs = stmt.getResultSet();
                    return gatherPartitionsFromResultSet(rs, dialect);
                }
                finally {
                    if(lastSelectStatementIndex + 1 < statementSqls.length) {
                        for (int i = lastSelectStatementIndex + 1; i < statementSqls.length; i++) {
                            logger.info("Executing post-query statement : " + statementSqls[i]);
                            stmt.execute(statementSqls[i]);
                        }
                    }
                }
            }
            finally {
                SQLUtils.unsafeRollbackAndClose(conn);
            }
        } catch (SQLException e) {
            throw new DataStoreIOException("Failed to list partitions", e);
        }
    }

    /**
     * Result columns are matched to partitioning dimensions by name, and each matched column's
     * mapped type, JDBC type and index are recorded. Each result row then becomes one Partition
     * with a value for every dimension. A null or blank value throws, and the partition count is
     * checked before each row is processed.
     */
    protected List<Partition> gatherPartitionsFromResultSet(ResultSet rs, SQLDialect dialect) throws SQLException, DataStoreIOException {
        List<Partition> res = new ArrayList<>();
        Map<String, Type> readAsByDimensionName = new HashMap<>();
        Map<String, Integer> sqlTypeByDimensionName = new HashMap<>();
        Map<String, Integer> colIdxByDimensionName = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        // Result columns with no dimension of the same name are ignored.
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String name = rsmd.getColumnName(i);
            Dimension dim = dataset.getPartitioningSchema().getDimension(name);
            if (dim != null) {
                SchemaColumn equivalentColumn = dialect.fromSQLType(name, rsmd.getColumnType(i), rsmd.getColumnTypeName(i), rsmd.getPrecision(i), rsmd.getScale(i), ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS);
                readAsByDimensionName.put(name, equivalentColumn.getType());
                sqlTypeByDimensionName.put(name, rsmd.getColumnType(i));
                colIdxByDimensionName.put(name, i);
            }
        }
        long nbPartitions = 0;

        while (rs.next()) {
            nbPartitions++;
            // The check happens after incrementing, so the error is raised on the row after
            // MAX_PARTITIONS rows have been counted.
            if (nbPartitions > MAX_PARTITIONS ) {
                throw new DataStoreIOException("Maximum number of partitions has been reached (current limit is " + MAX_PARTITIONS + " partitions).");
            }

            Partition part = new Partition(dataset.getPartitioningSchema());
            for (String dimensionName: dataset.getPartitioningSchema().getDimensionNames()) {
                Dimension dim = dataset.getPartitioningSchema().getDimension(dimensionName);

                Type readAs = readAsByDimensionName.get(dimensionName);
                String p = null;
                // The temporal path applies only when the column maps to a temporal type and the
                // dimension is time-based; the value is converted with no timezone and then cut
                // down to the dimension's period.
                if (readAs != null && readAs.isTemporal() && dim instanceof TimeDimension) {
                    TimeDimension timeDimension = (TimeDimension) dim;

                    SchemaColumn schemaColumn = new SchemaColumn(dimensionName, readAs);
                    String dssString = dialect.getValueAsDSSString(rs, sqlTypeByDimensionName.get(dimensionName), colIdxByDimensionName.get(dimensionName),
                            schemaColumn, false, false, null);
                    if(StringUtils.isBlank(dssString)) {
                        throw ErrorContext.iae("One of the partition values for " + dataset.getFullName() + " is null or empty, unsupported");
                    }
                    p = formatTimeDimensionPartitionString(dssString, timeDimension);
                } else {
                    // Non-temporal dimensions, and dimensions with no matching result column, are
                    // read by column name as a plain string.
                    p = rs.getString(dimensionName);
                    if(StringUtils.isBlank(p)) {
                        throw ErrorContext.iae("One of the partition values for " + dataset.getFullName() + " is null or empty, unsupported");
                    }
                }

                // The string is turned into the dimension's value by its own ID parser, which
                // decides what formats are accepted.
                DimensionValue value = dataset.getPartitioningSchema().getDimension(dimensionName).getValueFromId(p);
                part.setDimensionValue(dimensionName, value);
            }
            res.add(part);
        }
        return res;
    }

    /**
     * Reads fixed character positions from the converted value: year at 0-3, month at 5-6, day at
     * 8-9, hour at 11-12, and rejoins them with dashes. A HOUR dimension therefore yields
     * year-month-day-hour. A string shorter than the period needs throws
     * StringIndexOutOfBoundsException.
     */
    private String formatTimeDimensionPartitionString(String rawString, TimeDimension dim) {
        String s;
        switch (dim.mappedPeriod) {
            case YEAR:
                s = rawString.substring(0, 4);
                break;
            case MONTH:
                s = rawString.substring(0, 4) + "-" + rawString.substring(5, 7);
                break;
            case DAY:
                s = rawString.substring(0, 4) + "-" + rawString.substring(5, 7) + "-" + rawString.substring(8, 10);
                break;
            case HOUR:
                s = rawString.substring(0, 4) + "-" + rawString.substring(5, 7) + "-" + rawString.substring(8, 10) + "-" + rawString.substring(11, 13);
                break;
            // Periods other than YEAR, MONTH, DAY and HOUR end in IncompatibleClassChangeError.
            default:
                throw new IncompatibleClassChangeError();
        }
        return s;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws IOException {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        // The answer depends on the dataset's read and write options as judged by the meta object.
        return getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
    }

    /**
     * Implemented by subclasses to provide a split that checks whether the dataset has data.
     */
    protected abstract RowsInputSplit getHasDataSplit() throws Exception;

    /**
     * Shared by all handler instances and aborters in this file.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");

    /**
     * Pair of flags saying whether Spark may read, write, or both. canHaveSparkIntegration tests
     * them against the requested access, and getSparkConnectionInfo adds options only when either
     * is set.
     */
    public enum SparkJDBCFastPathMode {
        /**
         * Spark direct jdbc accesses are disabled
         */
        NONE(false,false),
        /**
         * Spark direct jdbc read operations are enabled
         */
        READ(true,false),
        /**
         * Spark direct jdbc write operations are enabled
         */
        WRITE(false,true),
        /**
         * Spark direct jdbc read and write operations are enabled
         */
        READ_WRITE(true,true);

        private final boolean read;
        private final boolean write;

        SparkJDBCFastPathMode(boolean read, boolean write) {
            this.read = read;
            this.write = write;
        }

        /**
         * True unless both flags are off, so only NONE returns false.
         */
        public boolean canReadOrWrite() { return read || write; }

        public boolean canRead() { return read; }

        public boolean canWrite() { return write; }
    }
}
