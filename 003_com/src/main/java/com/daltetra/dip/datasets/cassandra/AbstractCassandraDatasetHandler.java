/*
 * Base handler that ties a dataset to one Cassandra table: it validates the dataset's stored
 * parameters, reports readiness, creates or drops the managed table, streams table rows into the
 * processing layer and counts rows. The nested meta is the entry point; its build picks the
 * partitioned or unpartitioned subclass from the dataset's partitioning schema. Every database
 * operation acquires a cluster connection and releases it in a finally block, so no connection is
 * held between calls. Reads go through executePush, which hands protocol V1 clusters to pushV1 and
 * otherwise builds a CQL SELECT. Columns whose names start with "_dss" are internal keys:
 * createTableCommand adds them and both read paths drop them from emitted rows.
 */
package com.daltetra.dip.datasets.cassandra;

import static com.daltetra.dip.connections.CassandraUtil.acquireConnection;
import static com.daltetra.dip.connections.CassandraUtil.getCassandraType;
import static com.daltetra.dip.connections.CassandraUtil.getCassandraValue;
import static com.daltetra.dip.connections.CassandraUtil.quote;
import static com.daltetra.dip.connections.CassandraUtil.releaseConnection;
import static com.daltetra.dip.connections.CassandraUtil.setCassandraValue;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.CassandraUtil.ClusterConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.CassandraV1Query;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.BoundStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ColumnDefinitions;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ProtocolVersion;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ResultSet;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Row;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.SimpleStatement;

import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractCassandraDatasetHandler implements RowOrientedDatasetHandler {

    /**
     * Dataset parameters as stored on the dataset; the handler constructor reads them with
     * getParamsAs and checkConfiguration validates them.
     */
    public static class Config implements DatasetHandler.DatasetParams {
        private static final long serialVersionUID = -1L;

        public String connection;
        public boolean notReadyIfEmpty;

        public String table;
        public boolean partitioned;
        public String partitioningColumn;
        /**
         * Must be at least 1 for a managed partitioned dataset; fillManagedDatasetParams starts
         * new managed datasets at 4.
         */
        public int partitionSpread;
        public boolean deleteBeforeWrite;
        public String explicitPartitionsList;

        /**
         * Zero by default and allowed; negative values are rejected by checkConfiguration. It goes
         * straight to setFetchSize on each statement, where the driver treats values of zero or
         * less as its own default page size, and it is only logged when positive.
         */
        public int fetchSize = 0;

        @Override
        public String getConnection() { return connection; }
        @Override
        public boolean isNotReadyIfEmpty() {
            return notReadyIfEmpty;
        }
    }

    public static class CassandraDatasetMeta extends DatasetHandler.NonFSMeta<AbstractCassandraDatasetHandler, Config> {
        @Override
        public String getType() {
            return "Cassandra";
        }
        @Override
        public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
            return Config.class;
        }
        /**
         * The choice depends only on whether the partitioning schema is partitioned, not on
         * Config.partitioned.
         */
        @Override
        public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
            if (dataset.getPartitioningSchema().isPartitioned()) {
                return new PartitionedCassandraDatasetHandler(authCtx, dataset);
            }
            return new UnpartitionedCassandraDatasetHandler(authCtx, dataset);
        }

        @Override
        public boolean isFSLike() {
            return false;
        }
        @Override
        public boolean isFS() {
            return false;
        }
        @Override
        public boolean isReadable() {
            return true;
        }
        @Override
        public boolean isWritable() {
            return true;
        }
        @Override
        public boolean isParallelWritable() {
            return false;
        }

        /**
         * Points a new managed dataset at a table with the dataset's own name on the target
         * connection; the settings argument and useExistingParams are ignored, and every other
         * Config field keeps its default (unpartitioned, no partitioning column, fetch size 0).
         */
        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection,
                ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
            dataset.setType(getType());
            dataset.setManaged(true);
            Config config = new Config();
            config.connection = targetConnection.name;
            config.table = dataset.getName();
            config.partitionSpread = 4;
            dataset.setParams(config);
        }
    }

    /**
     * Single shared meta instance, returned by getMeta of every handler.
     */
    public static final CassandraDatasetMeta META = new CassandraDatasetMeta();


    protected final Config config;
    protected final AuthCtx authCtx;
    protected final Dataset dataset;

    /**
     * Config is obtained from the dataset's params here and used by all later operations of this
     * handler.
     */
    public AbstractCassandraDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.config = dataset.getParamsAs(Config.class);
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    @Override
    public boolean isParallelWritable() {
        return getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return META;
    }

    /**
     * Each operation opens and releases its own connection, so there is nothing to free here.
     */
    @Override
    public void close() {
        // No handle left
    }

    /**
     * Checks run in order and the first failure throws, so only one problem is reported at a time.
     * A fetch size of 0 passes. The partitioning checks apply only when the partitioning schema is
     * partitioned, and the spread check only to managed datasets.
     */
    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
        if (StringUtils.isBlank(config.connection)) {
            throw ErrorContext.icef("Missing connection for dataset %s", dataset.getName());
        }
        if (StringUtils.isBlank(config.table)) {
            throw ErrorContext.icef("Missing table for dataset %s", dataset.getName());
        }
        if (config.fetchSize < 0 ) {
            throw ErrorContext.icef("Invalid fetch size value for dataset %s : %d", dataset.getName(), config.fetchSize);
        }
        if (dataset.getPartitioningSchema().isPartitioned()) {
            if (StringUtils.isBlank(config.partitioningColumn)) {
                throw ErrorContext.icef("Dataset %s is partitioned, need a partitioning column", dataset.getName());
            }
            if (dataset.isManaged() && config.partitionSpread < 1) {
                throw ErrorContext.icef("Managed dataset %s is partitioned, needs a non-zero partition spread factor", dataset.getName());
            }
        }
    }

    @Override
    public String suggestName() {
        return config.table;
    }

    /**
     * Any exception, including a failed connection, is turned into an error readiness instead of
     * being thrown. dbConn starts null so the finally block releases only a connection that was
     * actually acquired.
     */
    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        logger.info("Connecting to cluster, connection=" + config.connection);
        ClusterConnection dbConn = null;
        try {
            // When emptiness matters, readiness is decided by the partition's split and this
            // method opens no connection of its own.
            if (dataset.getParams().isNotReadyIfEmpty()) {
                logger.info("Checking whether partition " + p.id() + " is empty");
                return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
            }
            dbConn = acquireConnection(authCtx, config.connection);
            String cql = "SELECT * FROM " + quote(config.table) + " LIMIT 1";
            logger.debug("Preparing cql: " + cql);
            // Preparing the statement makes the server resolve the table without reading any row,
            // so a missing table or a connection problem surfaces as an exception; the returned
            // variables are discarded.
            dbConn.prepare(cql).getVariables();
            return DatasetReadiness.ready(null);
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new CassandraDatasetTestHandler(authCtx, getDataset(), this);
    }

    /**
     * Configuration is validated before the output is built, so a bad config fails here rather
     * than during writing.
     */
    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        checkConfiguration();
        return new CassandraOutput(this, dataset, targetPartition, ConnectionsDAO.get());
    }

    /**
     * The statement is built without IF NOT EXISTS, so an existing table makes execute fail. Only
     * IOException and DKUSecurityException are wrapped in DataStoreIOException; other exceptions
     * pass through as they are.
     */
    @Override
    public void createManaged() throws DataStoreIOException {
        logger.info("Connecting to cluster, connection=" + config.connection);
        try {
            final ClusterConnection dbConn = acquireConnection(authCtx, config.connection);
            // The inner try starts only after acquisition succeeded, so release is never called
            // with a connection that was not obtained.
            try {
                logger.info("Creating table " + config.table);
                String cql = createTableCommand(/* ifNotExists */ false);
                logger.debug("Sending cql: " + cql);
                dbConn.getSession().execute(cql);
            } finally {
                releaseConnection(dbConn);
            }
        } catch (IOException | DKUSecurityException e) {
            throw new DataStoreIOException("Failed to create Cassandra table", e);
        }
    }


    /**
     * Drops the whole table rather than deleting rows, so a later write needs the table to be
     * created again.
     */
    @Override
    public void clearAllData() throws DataStoreIOException {
        assert dataset.isManaged();

        logger.info("Connecting to cluster, connection=" + config.connection);
        try {
            final ClusterConnection dbConn = acquireConnection(authCtx, config.connection);
            logger.info("Dropping dataset table: " + config.table);
            try {
                dbConn.getSession().execute("DROP TABLE " + quote(config.table));
            } finally {
                releaseConnection(dbConn);
            }
        } catch (IOException | DKUSecurityException e) {
            throw new DataStoreIOException("Failed to clear Cassandra table", e);
        }
    }

    /**
     * Data and structure are the same thing here, since clearAllData already drops the table.
     */
    @Override
    public void clearAllDataAndStructure() throws Exception {
        clearAllData();
    }


    /**
     * Builds the CREATE TABLE statement from the schema. With columns a and b and partitioning
     * column p the result is CREATE TABLE t(_dssId timeuuid, _dssSpread int, a <type>, b <type>,
     * PRIMARY KEY ((p, _dssSpread), _dssId)) with every identifier passed through quote; without a
     * partitioning column the key is just PRIMARY KEY (_dssId).
     */
    protected String createTableCommand(boolean ifNotExists) {
        assert dataset.isManaged();

        if (dataset.getSchema() == null || dataset.getSchema().getColumns().size() == 0) {
            throw ErrorContext.iaef("Dataset %s has no schema, can't create table", dataset.getName());
        }
        StringBuilder fields = new StringBuilder(quote("_dssId") + " timeuuid");
        // This keys off partitioningColumn being non-null, not off the partitioning schema. The
        // partitioning column itself gets no definition here, so it has to be one of the schema
        // columns for the key to be valid.
        if (config.partitioningColumn != null) {
            fields.append(", " + quote("_dssSpread") + " int");
        }

        for (SchemaColumn sc: dataset.getSchema().getColumns()) {
            fields.append(", " + quote(sc.getName()) + " " + getCassandraType(sc));
        }
        fields.append(", PRIMARY KEY (");
        if (config.partitioningColumn != null) {
            fields.append("(" + quote(config.partitioningColumn) + ", " + quote("_dssSpread") + "), ");
        }
        fields.append(quote("_dssId") + ")");
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + quote(config.table) + "(" + fields + ")";
    }

    /**
     * Inner class bound to its handler; it reads the whole table with no filter by calling
     * executePush with null term and value.
     */
    class CassandraTableGlobalSplit extends RowsInputSplit {

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf,
                @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {

            return executePush(out, cf, rf, limit, listener, warningsContext, null, null);
        }

        @Override
        public String getDesc() {
            return "Cassandra";
        }
    }


    /**
     * Reads the table and emits one processing row per Cassandra row, returning the count emitted.
     * A filterTerm must contain exactly one bind marker, filled from filterValue at index 0; with
     * a null filterTerm the value is ignored. A positive limit is applied both as a CQL LIMIT and
     * as a guard in the loop.
     */
    protected long executePush(ProcessorOutput out, ColumnFactory cf, RowFactory rf,
            @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext, String filterTerm, String filterValue) throws Exception {

        logger.info("Connecting to cluster, connection=" + config.connection);
        try {
            final ClusterConnection dbConn = acquireConnection(authCtx, config.connection);
            try {
                // V1 clusters go through CassandraV1Query instead of the statement path below;
                // pushV1 asserts that no filter value is given.
                if (dbConn.getProtocolVersion() == ProtocolVersion.V1) {
                    return pushV1(dbConn, out, cf, rf, limit, listener, warningsContext, filterValue);
                }
                // Zero means no limit; a null limit or a non-positive maxRecords both give 0.
                long maxRecords = (limit != null && limit.maxRecords > 0) ? limit.maxRecords : 0;
                logger.info("Enumerating table: " + config.table + ((maxRecords > 0) ? " with limit " + maxRecords : "") + ((config.fetchSize > 0) ? " with fetchSize " + config.fetchSize : ""));

                StringBuilder fields = new StringBuilder();
                // Without a schema all columns are selected, so the internal _dss columns come
                // back too and are dropped in the row loop.
                if (dataset.getSchema() == null || dataset.getSchema().getColumns().size() <= 0) {
                    fields.append("*");
                } else {
                    for (SchemaColumn sc: dataset.getSchema().getColumns()) {
                        if (fields.length() > 0) {
                            fields.append(", ");
                        }
                        fields.append(quote(sc.getName()));
                    }
                }

                ResultSet res;
                if (filterTerm == null) {
                    String cql = "SELECT " + fields + " FROM " + quote(config.table) + ((maxRecords > 0) ? " LIMIT " + maxRecords : "");
                    logger.debug("sending cql: " + cql);
                    res = dbConn.getSession().execute(new SimpleStatement(cql).setFetchSize(config.fetchSize));
                } else {
                    // ALLOW FILTERING lets the server accept a WHERE clause on columns that are
                    // not part of the key.
                    String cql = "SELECT " + fields + " FROM " + quote(config.table) + " WHERE " + filterTerm + ((maxRecords > 0) ? " LIMIT " + maxRecords : "") + " ALLOW FILTERING";
                    logger.debug("preparing cql: " + cql);
                    BoundStatement st = dbConn.prepare(cql).bind();
                    setCassandraValue(st, 0, filterValue);
                    res = dbConn.getSession().execute(st.setFetchSize(config.fetchSize));
                }
                ColumnDefinitions dbCols = res.getColumnDefinitions();
                long rowsPushed = 0;
                // The listener's existing count is kept as an offset so progress keeps adding up
                // when it has already counted rows.
                long rowsBefore = (listener == null) ? 0 : listener.getReadRecords();
                for (Row dbRow: res) {
                    if (maxRecords > 0 && rowsPushed >= maxRecords) {
                        logger.info("push limit would be exceeded, stopping");
                        break;
                    }
                    com.daltetra.dip.datalayer.Row r = rf.row();
                    for (int i = 0; i < dbCols.size(); i++) {
                        // Null cells and internal _dss columns are skipped, so they are simply
                        // absent from the emitted row instead of being stored as empty values.
                        if (dbRow.isNull(i) || dbCols.getName(i).startsWith("_dss")) { continue; }
                        String val = getCassandraValue(dbRow, i);
                        if (val != null) {
                            r.put(cf.column(dbCols.getName(i)), val);
                        }
                    }
                    rowsPushed++;
                    // Progress is reported every 50 rows: with rowsBefore 1000, the report after
                    // 150 rows says 1150. Up to 49 trailing rows are not reported by this loop.
                    if (listener != null && rowsPushed % 50 == 0) {
                        listener.setData(0, 0, rowsBefore + rowsPushed);
                    }
                    out.emitRow(r);
                    if (rowsPushed % 100000 == 0) {
                        logger.debug("Got " + rowsPushed + " rows");
                    }
                }
                logger.debug("Done pushing, got " + rowsPushed + " rows");
                return rowsPushed;
            } finally {
                releaseConnection(dbConn);
            }
        } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
            throw e;
        } catch (IOException e) {
            throw new DataStoreIOException("Failed to read Cassandra data", e);
        }
    }


    /**
     * Streams rows through CassandraV1Query, which receives the table, fetch size, wanted column
     * names (null meaning all columns) and the record limit. Unlike executePush, this loop has no
     * limit guard of its own, so stopping at maxRecords rests on the query.
     */
    protected long pushV1(ClusterConnection dbConn, ProcessorOutput out, ColumnFactory cf, RowFactory rf,
            @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext, String filterValue) throws Exception {
        assert filterValue == null;

        long maxRecords = (limit != null && limit.maxRecords > 0) ? limit.maxRecords : 0;
        logger.info("Enumerating v1 table: " + config.table + ((maxRecords > 0) ? " with limit " + maxRecords : ""));

        HashSet<String> fields = null;
        if (dataset.getSchema() != null && dataset.getSchema().getColumns().size() > 0) {
            fields = new HashSet<>();
            for (SchemaColumn sc: dataset.getSchema().getColumns()) {
                fields.add(sc.getName());
            }
        }
        CassandraV1Query query = new CassandraV1Query(dbConn, config.table, config.fetchSize, fields, null, null, -1, maxRecords);
        long rowsPushed = 0;
        long rowsBefore = (listener == null) ? 0 : listener.getReadRecords();

        while (query.hasNext()) {
            Row dbRow = query.next();
            // Column definitions are read from each row here instead of once from a result set.
            ColumnDefinitions dbCols = dbRow.getColumnDefinitions();
            com.daltetra.dip.datalayer.Row r = rf.row();
            for (int i = 0; i < dbCols.size(); i++) {
                if (dbRow.isNull(i) || dbCols.getName(i).startsWith("_dss")) { continue; }
                String val = getCassandraValue(dbRow, i);
                if (val != null) {
                    r.put(cf.column(dbCols.getName(i)), val);
                }
            }
            rowsPushed++;
            if (listener != null && rowsPushed % 50 == 0) {
                listener.setData(0, 0, rowsBefore + rowsPushed);
            }
            out.emitRow(r);
            if (rowsPushed % 100000 == 0) {
                logger.debug("Got " + rowsPushed + " rows");
            }
        }
        logger.debug("Done pushing, got " + rowsPushed + " rows");
        return rowsPushed;
    }


    /**
     * Returns the single count(1) value from the first result row. Filtering works as in
     * executePush: the term carries one bind marker filled from filterValue at index 0, with ALLOW
     * FILTERING. Only DKUSecurityException is wrapped; IOException is declared and propagates as
     * is.
     */
    protected long countRecords(String filterTerm, String filterValue) throws IOException {
        logger.info("Connecting to cluster, connection=" + config.connection);
        try {
            final ClusterConnection dbConn = acquireConnection(authCtx, config.connection);
            try {
                logger.info("Counting table: " + config.table);
                if (filterTerm == null) {
                    String cql = "SELECT count(1) FROM " + quote(config.table);
                    logger.debug("Sending cql: " + cql);
                    return dbConn.getSession().execute(cql).one().getLong(0);
                } else {
                    String cql = "SELECT count(1) FROM " + quote(config.table) + " WHERE " + filterTerm + " ALLOW FILTERING";
                    logger.debug("Preparing cql: " + cql);
                    BoundStatement st = dbConn.prepare(cql).bind();
                    setCassandraValue(st, 0, filterValue);
                    return dbConn.getSession().execute(st).one().getLong(0);
                }
            } finally {
                releaseConnection(dbConn);
            }
        } catch (DKUSecurityException e) {
            throw new DataStoreIOException("Failed to count", e);
        }
    }

    /**
     * No work after creation or before a rename, so both post-create hooks return false and the
     * rename hook is empty.
     */
    @Override
    public boolean executeFastPostCreateOperations() {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    /**
     * One logger shared by every Cassandra handler instance.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.cassandra");
}
