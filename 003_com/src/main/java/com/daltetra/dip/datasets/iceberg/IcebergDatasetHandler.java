/*
 * Adapts an Iceberg table, reached through a catalog built from the dataset's Iceberg connection,
 * to the row-oriented dataset interface: reading rows, counting records, listing partitions,
 * computing readiness, creating tables and clearing data. Most table work is wrapped in
 * PrivilegedExceptionAction lambdas run through an action runner that is built on first use, and
 * each lambda loads the table through a catalog that is also created on first use and released by
 * close(). Dataset partition dimensions are first matched to Iceberg partition fields by
 * checkIcebergPartitioningIsFinerThanDSSPartitioning, and only then are partition filters from
 * IcebergFilterConverter pushed into scans. Writes first go through prepareTableForWrite, which
 * under a named lock creates the table, keeps it, or drops and recreates it according to write
 * mode, overwrite behavior and schema compatibility; IcebergOutput then does the writing.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.iceberg.DeleteFiles;
import com.daltetra.dss.shadelib.org.apache.iceberg.FileScanTask;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionField;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionSpec;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.Snapshot;
import com.daltetra.dss.shadelib.org.apache.iceberg.StructLike;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;
import com.daltetra.dss.shadelib.org.apache.iceberg.TableScan;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.daltetra.dss.shadelib.org.apache.iceberg.data.IcebergGenerics;
import com.daltetra.dss.shadelib.org.apache.iceberg.expressions.Expression;
import com.daltetra.dss.shadelib.org.apache.iceberg.expressions.Expressions;
import com.daltetra.dss.shadelib.org.apache.iceberg.io.CloseableIterable;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Type;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds one dataset's parameters and connection, fixed at construction. It also holds a catalog
 * and an action runner, each created on first use and then reused by later calls on the same
 * instance.
 */
public class IcebergDatasetHandler implements RowOrientedDatasetHandler {
    /**
     * Parameters exactly as read from the dataset. Project-level resolution happens in the next
     * field.
     */
    protected final IcebergDatasetParams rawConfig;
    /**
     * Parameters after getResolved for the dataset's project. Every lookup in this class
     * (connection, namespace, table, location, noDropOnSchemaMismatch) reads this resolved copy.
     */
    protected final IcebergDatasetParams config;
    protected final AuthCtx authCtx;
    protected final Dataset dataset;
    protected final IcebergConnection connection;

    /**
     * Filled by getOrCreateIcebergCatalog and reset to null by close, so a call after close builds
     * a new catalog instead of reusing a closed one.
     */
    protected Catalog icebergCatalog;
    /**
     * Built once by getIcebergActionRunner. Unlike the catalog, close does not reset it.
     */
    protected IcebergUtils.ActionRunner icebergActionRunner;

    /**
     * The field assignments must stay in this order, because getConnection reads
     * config.connection. Any failure from getConnection, including the RuntimeException it throws
     * itself, is rethrown as a CodedRuntimeException with the invalid-config code, so construction
     * either fails or yields a handler with a connection.
     */
    public IcebergDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.rawConfig = dataset.getParamsAs(IcebergDatasetParams.class);
        this.config = this.rawConfig.getResolved(dataset.getProjectKey());
        try {
            this.connection = getConnection();
        } catch (Exception e) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Failed to get Iceberg connection", e);
        }
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Looks the connection up by the resolved connection name under the caller's auth context.
     * Checked security and IO failures become an unchecked RuntimeException, which lets the
     * constructor catch them with everything else.
     */
    public IcebergConnection getConnection() {
        try {
            return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connection, IcebergConnection.class);
        } catch (DKUSecurityException | IOException e) {
            throw new RuntimeException("Failed to get connection", e);
        }

    }

    public IcebergDatasetParams getResolvedConfig() {
        return config;
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        return new IcebergDatasetTestHandler(authCtx, dataset, this);
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    /**
     * Delegates to the shared meta instance, passing the dataset model's read-write options.
     */
    @Override
    public boolean isParallelWritable() {
        return getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() throws IOException {
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return IcebergDatasetMeta.INSTANCE;
    }

    /**
     * Only catalogs implementing Closeable are closed. A close failure is logged as a warning
     * instead of thrown, so close always completes and always clears the cached catalog.
     */
    @Override
    public void close() {
        if (icebergCatalog instanceof Closeable) {
            try {
                ((Closeable)icebergCatalog).close();
            } catch (IOException e) {
                logger.warn("Error while closing iceberg catalog", e);
            }
        }
        icebergCatalog = null; // avoid using closed catalog
    }

    /**
     * Resolves the runner once from the connection, auth context and project key. Every doAs and
     * runAsThrowingIOException call in this class goes through this cached runner.
     */
    public IcebergUtils.ActionRunner getIcebergActionRunner() throws IOException, DKUSecurityException {
        if (icebergActionRunner == null) {
            icebergActionRunner = (new IcebergUtils()).getUgi(connection, authCtx, dataset.getProjectKey());
        }
        return icebergActionRunner;
    }

    /**
     * Callers reach the catalog through this method rather than the field, so the catalog is
     * created lazily and recreated after close.
     */
    Catalog getOrCreateIcebergCatalog() throws IOException, DKUSecurityException {
        if (icebergCatalog == null) {
            icebergCatalog = connection.getIcebergCatalog(authCtx, dataset.getProjectKey());
        }
        return icebergCatalog;
    }

    /**
     * The dataset namespace takes precedence, and the connection's default is used only when the
     * dataset's is blank. If both are blank, a GLUE catalog type is rejected and any other type
     * uses the empty namespace. checkConfiguration reports the same blank case as missing.
     */
    Namespace resolveNamespace() {
        String namespace = StringUtils.defaultIfBlank(config.namespace, connection.params.defaultNamespace);
        if (StringUtils.isBlank(namespace)) {
            if (connection.params.icebergCatalogType == IcebergConnection.IcebergCatalogType.GLUE) {
                throw new IllegalArgumentException(
                        "Glue catalogs need a non-empty namespace. Define one at the dataset level, or put a default namespace on the connection");
            }
            return Namespace.empty();
        } else {
            return new IcebergUtils().toNamespace(namespace);
        }
    }

    /**
     * The SNOWFLAKE adjustment is checked first and returns right away. A SNOWFLAKE connection
     * that is also case-insensitive therefore gets only the SNOWFLAKE conversion and never the
     * case-insensitive one.
     */
    public TableIdentifier resolveTableIdentifier() {
        TableIdentifier tableId = TableIdentifier.of(resolveNamespace(), config.table);
        // special cases for snowflake and case-insensitivity
        if (connection.params.icebergCatalogType == IcebergConnection.IcebergCatalogType.SNOWFLAKE) {
            return (new IcebergUtils()).makeSnowflakeCompatible(tableId);
        }
        if (connection.isCaseInsensitive()) {
            return (new IcebergUtils()).makeCaseInsensitive(tableId);
        }
        // general case
        return tableId;
    }

    /**
     * Builds the dotted path pieces for Spark: the connection's Spark catalog name, then each
     * namespace level, then the table name exactly as configured, without the adjustments applied
     * by resolveTableIdentifier. For example, levels [x, y] and table t give [catalogName, x, y,
     * t].
     */
    public List<String> getResolvedTableChunks() {
        List<String> tableChunks = new ArrayList<>();
        tableChunks.add(connection.makeSparkCatalogName());
        tableChunks.addAll(Arrays.asList(resolveNamespace().levels()));
        tableChunks.add(config.table);
        return tableChunks;
    }

    /**
     * Requires associatedTrinoConnection, and also associatedTrinoCatalog unless isAthena is set.
     * When isAthena is set, the catalog is passed as null. The namespace is the raw
     * dataset-or-default string, not split into levels as resolveNamespace does.
     */
    public SQLUtils.SQLTable getResolvedSQLTable() {
        if (StringUtils.isBlank(connection.params.associatedTrinoConnection)) {
            throw new IllegalArgumentException("No associated Trino connection defined on connection of dataset " + dataset.getFullName());
        }

        if (!connection.params.isAthena && StringUtils.isBlank(connection.params.associatedTrinoCatalog)) {
            throw new IllegalArgumentException("No Trino catalog defined on connection of dataset " + dataset.getFullName());
        }

        String effectiveNamespace = StringUtils.defaultIfBlank(config.namespace, connection.params.defaultNamespace);
        return new SQLUtils.SQLTable(connection.params.isAthena ? null : connection.params.associatedTrinoCatalog, effectiveNamespace, config.table);
    }

    /**
     * Returns the Spark configuration entries the connection produces for its catalog under this
     * auth context and project.
     */
    public List<AbstractSQLConnection.CustomDatabaseProperty> getExtraConf() throws IOException, DKUSecurityException {
        return connection.getSparkConfForCatalog(authCtx, dataset.getProjectKey());
    }

    /**
     * Does not check existence first, so a missing table surfaces as whatever error the catalog
     * raises. Callers run it inside an action on the runner.
     */
    Table loadTable() throws IOException, DKUSecurityException {
        Catalog catalog = getOrCreateIcebergCatalog();
        return catalog.loadTable(resolveTableIdentifier());
    }

    /**
     * Returns null for a missing table, for callers such as partitionExists and the delete methods
     * that treat a missing table as having nothing to report or clear.
     */
    Table loadTableOrNull() throws IOException, DKUSecurityException {
        Catalog catalog = getOrCreateIcebergCatalog();
        TableIdentifier tableId = resolveTableIdentifier();
        if (catalog.tableExists(tableId)) {
            return catalog.loadTable(tableId);
        } else {
            return null;
        }
    }

    /**
     * Collects the id of every snapshot the loaded table exposes, in the order the table returns
     * them. The action runs through the runAsThrowingIOException helper on the cached runner.
     */
    public List<Long> listSnapshotIds() throws IOException, DKUSecurityException, InterruptedException {
        PrivilegedExceptionAction<List<Long>> action = () -> {
            List<Long> snapshotIds = new ArrayList<>();
            for (Snapshot snapshot : loadTable().snapshots()) {
                snapshotIds.add(snapshot.snapshotId());
            }
            return snapshotIds;
        };
        return IcebergUtils.runAsThrowingIOException(getIcebergActionRunner(), action);
    }

    /**
     * In a process of type CDE, table preparation is not done locally: it is posted to the backend
     * endpoint, which receives the project, write mode and dataset name, plus the partition id
     * only when a partition is given. The response is parsed as InfoMessages but not inspected. In
     * any other process type, prepareTableForWrite runs here. Either way, the table is loaded
     * afterwards, so it must exist by the time preparation returns.
     */
    Table loadTableCreateIfNeeded(Output.WriteMode writeMode, Partition partition)
            throws IOException, DKUSecurityException, InterruptedException {
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.CDE) {
            logger.info("Defer table creation to backend to avoid concurrency issues");
            try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                if (partition != null) {
                    apiClient.postFormToJSON("/tintercom/datasets/prepare-iceberg-table-for-write", InfoMessage.InfoMessages.class,
                            new Object[] { "projectKey", dataset.getProjectKey(), "writeMode", writeMode, "partition",
                                    partition.id(), "datasetName", dataset.getName() });
                } else {
                    apiClient.postFormToJSON("/tintercom/datasets/prepare-iceberg-table-for-write", InfoMessage.InfoMessages.class,
                            new Object[] { "projectKey", dataset.getProjectKey(), "writeMode", writeMode, "datasetName",
                                    dataset.getName() });
                }
            }
        } else {
            prepareTableForWrite(partition, writeMode);
        }
        return loadTable();
    }

    /**
     * Rejects a blank connection name, a namespace that is blank on both the dataset and the
     * connection default, and a blank table name, in that order.
     */
    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException, CodedException, DKUSecurityException {
        if (StringUtils.isBlank(config.connection)) {
            throw ErrorContext.icef("Missing connection for dataset %s", dataset.getName());
        }
        if (StringUtils.isBlank(config.namespace) && StringUtils.isBlank(connection.params.defaultNamespace)) {
            throw ErrorContext.icef("Missing namespace for dataset %s", dataset.getName());
        }
        if (StringUtils.isBlank(config.table)) {
            throw ErrorContext.icef("Missing table for dataset %s", dataset.getName());
        }
    }

    /**
     * Suggests the configured table name as is.
     */
    @Override
    public String suggestName() throws CodedException, DKUSecurityException {
        return config.table;
    }

    /**
     * A non-static inner class, so push reads through this handler's table, connection and runner.
     * The no-argument form uses alwaysTrue and reads the whole table; the other form carries a
     * partition filter built by the caller.
     */
    public class IcebergSplit extends RowsInputSplit {
        private final Expression filter;

        IcebergSplit() {
            this.filter = Expressions.alwaysTrue();
        }

        IcebergSplit(Expression filter) {
            this.filter = filter;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit,
                         InputSplitProgressListener listener, WarningsContext warningsContext)
                throws Exception {
            return executePush(out, cf, rf, limit, listener, filter);
        }

        @Override
        public String getDesc() {
            return "Iceberg";
        }
    }

    /**
     * A single split over the whole table with no filter.
     */
    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        return new IcebergSplit();
    }

    /**
     * Sampling reuses the full-table split, so any cap on sample size comes only from the
     * ExtractionLimit checked in executePush.
     */
    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return getSingleSplit();
    }

    /**
     * Validates the mapping between dataset dimensions and Iceberg partition fields before
     * converting the one partition into an Iceberg expression, so unmappable partitioning fails
     * here rather than during the scan.
     */
    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        PrivilegedExceptionAction<InputSplit> action = () -> {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            Table table = loadTable();
            PartitionSpec partitionSpec = table.spec();

            checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

            Expression filter = new IcebergFilterConverter().toIcebergFilter(partition, table.schema(), connection.isCaseInsensitive());
            return new IcebergSplit(filter);
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Returns exactly one split under Partition(null) in both branches, and both mark the result
     * for refiltering.
     */
    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        PrivilegedExceptionAction<FilterResultWithSplits> action = () -> {
            FilterResultWithSplits ret = new FilterResultWithSplits();

            // Pushdown happens only when a partition clause exists and its first entry is neither
            // NP nor ALL. Only the first entry is inspected. For example, a clause [p1, p2] with
            // p1 concrete builds one filter from the whole clause, while [ALL] falls back to the
            // unfiltered split.
            if (filter.hasPartitionsFiltering() && !filter.getPartitionsClause().isEmpty()
                    && !filter.getPartitionsClause().get(0).isNP() && !filter.getPartitionsClause().get(0).isAll()) {
                PartitioningScheme scheme = dataset.getPartitioningSchema();
                Table table = loadTable();
                PartitionSpec partitionSpec = table.spec();

                checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

                // Iceberg filter
                Expression partitionFilter = new IcebergFilterConverter().toIcebergFilter(
                        filter.getPartitionsClause(), table.schema(), connection.isCaseInsensitive());
                // create single "big" split within all the expected partitions
                ret.setNeedsRefilter(true);
                // One split covers every selected partition instead of one split per partition.
                // The pushed expression narrows the read, and refiltering is requested on the
                // result.
                ret.withMatchingPartition(new Partition(null)).withSplit(new IcebergSplit(partitionFilter));
            } else {
                // fallback on single split without Iceberg push down and default behaviors
                ret.setNeedsRefilter(true);
                ret.withMatchingPartition(new Partition(null)).withSplit(new IcebergSplit());
            }
            return ret;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Reads the table with the given filter and emits one row per record. Each column is converted
     * with IcebergValueConverter, and null values are left out of the row. Progress is cumulative:
     * it starts from the listener's count and is reported every 1000 rows. For example, with 5000
     * rows already read, the report after 2000 more rows says 7000. Returns the number of rows
     * emitted by this call only.
     */
    protected long executePush(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, InputSplitProgressListener listener, Expression filter) throws Exception {
        PrivilegedExceptionAction<Long> action = () -> {
            long rowsBefore = listener == null ? 0 : listener.getReadRecords();
            long rowsPushed = 0;
            Table table = loadTable();
            Schema icebergSchema = table.schema();
            IcebergValueConverter converter = new IcebergValueConverter();
            // handle case and space
            Map<String, String> columnNameTranslations = IcebergUtils.getColumnNameTranslations(this, dataset);

            // try-with-resources closes the record iterable both on normal end and on the early
            // break for the limit.
            try (CloseableIterable<com.daltetra.dss.shadelib.org.apache.iceberg.data.Record> records = IcebergGenerics.read(table).where(filter).build()) {
                for (com.daltetra.dss.shadelib.org.apache.iceberg.data.Record record : records) {
                    rowsPushed ++;
                    if ((listener != null) && (rowsPushed % 1000 == 0)) {
                        listener.setData(0, 0, rowsBefore + rowsPushed);
                    }

                    Row r = rf.row();
                    for (Types.NestedField column : icebergSchema.columns()) {
                        String value = converter.toDSSValue(record.getField(column.name()), column.type());
                        if (value != null) {
                            if (connection.isCaseInsensitive()) {
                                String trans = columnNameTranslations.getOrDefault(column.name(), column.name());
                                r.put(cf.column(trans), value);
                            } else {
                                r.put(cf.column(column.name()), value);
                            }
                        }
                    }
                    out.emitRow(r);

                    // The check runs after the row is emitted, so exactly maxRecords rows are
                    // emitted when the limit is hit. A null limit, or maxRecords of zero or less,
                    // means no limit.
                    if ((limit != null) && (limit.maxRecords > 0) && (rowsPushed >= limit.maxRecords)) {
                        break;
                    }
                }
            }
            return rowsPushed;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Requires both the dataset and the Iceberg table to be partitioned. Every dataset dimension
     * must be the source column of an Iceberg partition field whose transform is identity, year,
     * month, day or hour. Extra Iceberg fields are allowed. Returns each dimension's index in the
     * spec's field list. For example, fields [day(ts), identity(country)] with dimension country
     * give {country: 1}.
     */
    Map<String, Integer> checkIcebergPartitioningIsFinerThanDSSPartitioning(PartitionSpec partitionSpec, PartitioningScheme scheme) {
        if (scheme == null || !scheme.isPartitioned()) {
            throw new IllegalArgumentException("Dataset is not partitioned");
        }

        if (partitionSpec == null || !partitionSpec.isPartitioned()) {
            throw new IllegalArgumentException("Dataset is partitioned but not the Iceberg table");
        }

        List<String> columns = scheme.getDimensionNames();

        Schema partitionSchema = partitionSpec.schema();
        List<PartitionField> partitionFields = partitionSpec.fields();
        // Maps each partition field to the name of its source column through sourceId. If two
        // fields share a source column, for example day(ts) and hour(ts), the name appears twice
        // and indexOf later picks the first.
        List<String> icebergPartitionColumns = partitionFields.stream().map(f -> partitionSchema.findField(f.sourceId()).name()).collect(Collectors.toList());

        Set<String> columnsSet = Sets.newHashSet(columns);
        Set<String> dssNotIcebergPartitionColumn = Sets.difference(columnsSet, Sets.newHashSet(icebergPartitionColumns));
        // On a case-sensitive connection, any mismatch fails at once. On a case-insensitive
        // connection, a second chance compares lowercased dimension names against the Iceberg
        // names unchanged.
        if (!dssNotIcebergPartitionColumn.isEmpty()) {
            if (!connection.isCaseInsensitive()) {
                throw new IllegalArgumentException("Some dataset partitioning dimensions are not Iceberg partition columns: " + String.join(", ", dssNotIcebergPartitionColumn));
            }
            Set<String> lowercaseColumnsSet = columns.stream().map(n -> n.toLowerCase()).collect(Collectors.toSet());
            Set<String> lowercaseDssNotIcebergPartitionColumn = Sets.difference(lowercaseColumnsSet, Sets.newHashSet(icebergPartitionColumns));
            if (!lowercaseDssNotIcebergPartitionColumn.isEmpty()) {
                throw new IllegalArgumentException("Some dataset partitioning dimensions are not Iceberg partition columns (neither normal nor lowercased): " + String.join(", ", lowercaseDssNotIcebergPartitionColumn));
            }
        }

        Map<String, Integer> icebergPartitionFieldPositions = new HashMap<>();
        Set<String> acceptedTransforms = Sets.newHashSet("identity", "year", "month", "day", "hour");
        // The lowercase fallback is reached only on case-insensitive connections, because on
        // case-sensitive ones the set check above has already thrown for any name without an exact
        // match.
        for (String name: columns) {
            int pos = icebergPartitionColumns.indexOf(name);
            if (pos < 0) {
                pos = icebergPartitionColumns.indexOf(name.toLowerCase());
                if (pos < 0) {
                    throw new IllegalArgumentException("Partition column " + name + " not found in iceberg partition spec");
                }
            }
            icebergPartitionFieldPositions.put(name, pos);
            PartitionField partitionField = partitionFields.get(pos);

            // Compares the transform's string form, so transforms such as bucket or truncate are
            // rejected.
            if (!acceptedTransforms.contains(partitionField.transform().toString())) {
                throw new IllegalArgumentException("Iceberg partition transform "+ partitionField.transform() + " cannot be used in DSS");
            }
        }
        return icebergPartitionFieldPositions;
    }

    /**
     * Derives partitions from data files, not from table metadata. It plans every file in the
     * current scan, reads each file's partition tuple at the mapped positions, converts each value
     * into a dimension id, and keeps one entry per distinct combination. For example, two files
     * with country FR yield a single key "FR" and one Partition. The result order follows HashMap
     * iteration.
     */
    @Override
    public List<Partition> listPartitions() throws Exception {
        PrivilegedExceptionAction<List<Partition>> action = () -> {
            List<Partition> ret = new ArrayList<>();

            PartitioningScheme scheme = dataset.getPartitioningSchema();
            Table table = loadTable();
            PartitionSpec partitionSpec = table.spec();
            Map<String, Integer> nameToPos = checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

            Schema partitionSchema = partitionSpec.schema();
            List<String> columns = scheme.getDimensionNames();
            Map<String, List<String>> distinctValues = new HashMap<>();

            try (CloseableIterable<FileScanTask> scan = table.newScan().planFiles()) {
                IcebergValueConverter converter = new IcebergValueConverter();
                for (FileScanTask file : scan) {
                    StructLike icebergPartition = file.partition();
                    if (logger.isTraceEnabled()) {
                        logger.trace("File " + file.file().path() + " has partition " + icebergPartition);
                    }
                    List<String> values = new ArrayList<>();
                    for (String name : columns) {
                        int i = nameToPos.get(name);
                        PartitionField field = partitionSpec.fields().get(i);
                        // The type is looked up by dimension name in the spec's schema, while the
                        // transform comes from the mapped field. The converter needs both to
                        // render, for example, a day-transformed value.
                        Types.NestedField icebergField = IcebergUtils.getField(partitionSchema, name, connection.isCaseInsensitive());
                        Type icebergType = icebergField.type();
                        // Reads tuple position i using the Java class the spec declares for that
                        // field.
                        Object icebergValue = icebergPartition.get(i, partitionSpec.javaClasses()[i]);
                        if (logger.isTraceEnabled()) {
                            logger.trace("  Got " + icebergValue + " for " + name + " in type " + icebergType + " and class " + partitionSpec.javaClasses()[i] + " transformed by " + field.transform());
                        }
                        String value = converter.toDSSPartitionValue(icebergValue, icebergType, field.transform());
                        values.add(value);
                    }
                    // The joined string is only a deduplication key. The list of values stays the
                    // stored payload.
                    String spec = values.stream().collect(Collectors.joining("|")); // so that we get unique values
                    distinctValues.put(spec, values);
                }
            }

            // Each stored value id is turned back into a DimensionValue through the scheme's
            // dimension of the same name.
            for (List<String> values : distinctValues.values()) {
                Partition p = new Partition(scheme);
                for (int i = 0; i < columns.size(); i++) {
                    Dimension dimension = scheme.getDimension(columns.get(i));
                    DimensionValue val = dimension.getValueFromId(values.get(i));
                    p.setDimensionValue(columns.get(i), val);
                }
                ret.add(p);
            }
            return ret;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Sums the record count from each planned data file's metadata, so no data is read. It counts
     * every file in the current scan.
     */
    @Override
    public long getRecords() throws Exception {
        logger.info("Computing record count by aggregating file counts");
        PrivilegedExceptionAction<Long> action = () -> {
            Table table = loadTable();

            // TODO try icebergGenerics count where
            long count = 0;
            try (CloseableIterable<FileScanTask> files = table.newScan().planFiles()) {
                for (FileScanTask file : files) {
                    count += file.file().recordCount();
                }
            }
            logger.info("> " + count);
            return count;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Same walk as getRecords, but sums each task's estimated row count and reports the total as
     * approximate.
     */
    @Override
    public DatasetRecordCount getRecordsFast() throws Exception {
        logger.info("Computing record count by aggregating approximate counts");
        PrivilegedExceptionAction<DatasetRecordCount> action = () -> {
            Table table = loadTable();

            long count = 0;
            try (CloseableIterable<FileScanTask> files = table.newScan().planFiles()) {
                for (FileScanTask file : files) {
                    count += file.estimatedRowsCount();
                }
            }
            logger.info("> " + count);
            return DatasetRecordCount.approximate(count);
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * A null, NP or ALL partition counts the whole table without filter or mapping check. Any
     * other partition is validated against the Iceberg partitioning first, then applied as a scan
     * filter before summing file record counts.
     */
    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        logger.info("Computing record count by aggregating counts for partition " + (p == null ? "" : p.id()));
        PrivilegedExceptionAction<Long> action = () -> {
            Table table = loadTable();

            long count = 0;
            TableScan tableScan = table.newScan();
            if (p != null && !p.isNP() && !p.isAll()) {
                PartitioningScheme scheme = dataset.getPartitioningSchema();
                PartitionSpec partitionSpec = table.spec();

                checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

                Expression filter = new IcebergFilterConverter().toIcebergFilter(p, table.schema(), connection.isCaseInsensitive());
                tableScan = tableScan.filter(filter);
            }
            try (CloseableIterable<FileScanTask> files = tableScan.planFiles()) {
                for (FileScanTask file : files) {
                    count += file.file().recordCount();
                }
            }
            logger.info("> " + count);
            return count;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Returns a token that changes when the data changes. For partitioned datasets, the token is
     * an MD5 base64 hash of the identifiers of the files matching the partition, taken in planning
     * order. For other datasets, it is the current snapshot id. A missing table, no matching
     * files, or no snapshot give not-ready. Any exception is logged and returned as an error
     * readiness instead of being thrown.
     */
    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {
            PrivilegedExceptionAction<DatasetReadiness> action = () -> {
                Catalog catalog = getOrCreateIcebergCatalog();
                TableIdentifier tableId = resolveTableIdentifier();
                if (catalog.tableExists(tableId)) {
                    Table table = catalog.loadTable(tableId);

                    PartitioningScheme scheme = dataset.getPartitioningSchema();
                    if (scheme != null && scheme.isPartitioned()) {
                        PartitionSpec partitionSpec = table.spec();
                        checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);
                        Expression filter = new IcebergFilterConverter().toIcebergFilter(p, table.schema(), connection.isCaseInsensitive());

                        List<String> fileHashes = new ArrayList<>();
                        try (CloseableIterable<FileScanTask> files = table.newScan().filter(filter).planFiles()) {
                            for (FileScanTask file : files) {
                                // A file is identified by its sequence number when present,
                                // otherwise by a "{l=path s=size}" string. For example, files with
                                // sequence numbers 3 and 5 hash the string "3 5".
                                Long fileNumber = file.file().fileSequenceNumber();
                                if (fileNumber == null) {
                                    String location = StringUtils.defaultIfBlank(file.file().path().toString(), "");
                                    long size = file.file().fileSizeInBytes();
                                    fileHashes.add(String.format("{l=%s s=%s}", location, size));
                                } else {
                                    fileHashes.add(Long.toString(fileNumber));
                                }
                            }
                        }
                        if (fileHashes.isEmpty()) {
                            return DatasetReadiness.notReady(new Exception("Iceberg table " + tableId + " exist but has no partition " + p.id()));
                        }
                        return DatasetReadiness.ready(DKUtils.md5Base64(fileHashes.stream().collect(Collectors.joining(" "))));
                    } else {
                        Snapshot snapshot = table.currentSnapshot();
                        if (snapshot == null) {
                            return DatasetReadiness.notReady(new Exception("Iceberg table " + tableId + " exist but is empty"));
                        }
                        long snapshotId = snapshot.snapshotId();
                        return DatasetReadiness.ready(Long.toString(snapshotId));
                    }
                } else {
                    return DatasetReadiness.notReady(new Exception("Iceberg table " + tableId + " doesn't exist"));
                }
            };

            return getIcebergActionRunner().doAs(action);
        } catch (Exception e) {
            logger.error("Failed to test iceberg table readiness", e);
            return DatasetReadiness.error(e);
        }
    }

    /**
     * A missing table means false. Otherwise the partition is converted into a scan filter, and
     * one matching planned file is enough for true, so planning stops after the first element.
     */
    @Override
    public boolean partitionExists(Partition p) throws Exception {
        PrivilegedExceptionAction<Boolean> action = () -> {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            Table table = loadTableOrNull();
            if (table == null) {
                return false;
            }
            PartitionSpec partitionSpec = table.spec();

            checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

            Expression filter = new IcebergFilterConverter().toIcebergFilter(p, table.schema(), connection.isCaseInsensitive());

            try (CloseableIterable<FileScanTask> files = table.newScan().filter(filter).planFiles()) {
                if (files.iterator().hasNext()) {
                    return true;
                }
            }
            return false;
        };

        return getIcebergActionRunner().doAs(action);
    }

    /**
     * Requires a dataset schema and rejects the SNOWFLAKE catalog type before any work is done.
     * Table properties are taken from connection entries prefixed "default.table.property." and
     * then from dataset entries prefixed "table.property.", with the prefix removed. Dataset
     * entries are applied second, so they override: connection "default.table.property.x"=1 and
     * dataset "table.property.x"=2 give x=2.
     */
    @Override
    public void createManaged() throws Exception {
        if (dataset.getSchema() == null) {
            throw ErrorContext.iaef("Dataset %s has no schema, can't create table", dataset.getName());
        }
        checkIcebergSnowflakeCatalogRO();

        logger.info("Create iceberg table for dataset " + dataset.getFullName());
        Map<String, String> tableProperties = new HashMap<>();
        String connectionTblPropPrefix = "default.table.property.";
        String datasetTblPropPrefix = "table.property.";
        for (AbstractSQLConnection.CustomDatabaseProperty prop: connection.getDkuProperties(authCtx)) {
            if (prop.name.startsWith(connectionTblPropPrefix)) {
                tableProperties.put(prop.name.substring(connectionTblPropPrefix.length()), prop.value);
            }
        }
        for (AbstractSQLConnection.CustomDatabaseProperty prop : dataset.getModel().dkuProperties) {
            if (prop.name.startsWith(datasetTblPropPrefix)) {
                tableProperties.put(prop.name.substring(datasetTblPropPrefix.length()), prop.value);
            }
        }
        if (!tableProperties.isEmpty()) {
            logger.info("Using table properties " + JSON.log(tableProperties));
        }

        // A location is used only when the connection allows overriding it and the dataset sets a
        // non-blank one. Otherwise null is passed and the catalog picks its own location.
        String location;
        if (connection.params.canOverrideDefaultLocationInManagedDataset) {
            if (StringUtils.isNotBlank(config.location)) {
                location = config.location;
            } else {
                location = null;
            }
        } else {
            location = null;
        }
        if (StringUtils.isNotBlank(location)) {
            logger.info("Using table location " + location);
        }

        PrivilegedExceptionAction<Void> action = () -> {
            Catalog catalog = getOrCreateIcebergCatalog();
            TableIdentifier tableId = resolveTableIdentifier();
            PartitioningScheme scheme = dataset.getPartitioningSchema();

            // auto-create namespace
            if (catalog instanceof SupportsNamespaces namespaces
                    && connection.params.autoCreateNamespace
                    && !namespaces.namespaceExists(tableId.namespace())) {
                String[] levels = tableId.namespace().levels();
                for (int l = 1; l <= levels.length; l++) {
                    Namespace ns = Namespace.of(Arrays.copyOf(levels, l));
                    if (!namespaces.namespaceExists(ns)) {
                        logger.info("Creating " + ns);
                        namespaces.createNamespace(ns);
                    } else {
                        logger.info("Namespace " + ns + " already exists");
                    }
                }
            }

            // Exact-value dimensions become identity fields and time dimensions become the
            // matching year, month, day or hour transform on the same-named column. Spec fields
            // follow the order of the dimension names.
            if (scheme != null && scheme.isPartitioned()) {
                Schema schema = new IcebergSchemaConverter(connection.isCaseInsensitive()).convert(dataset.getSchema());
                PartitionSpec.Builder partitionSpecBuilder = PartitionSpec.builderFor(schema);
                for (String name : scheme.getDimensionNames()) {
                    Dimension dimension = scheme.getDimension(name);
                    if (dimension instanceof ExactValueDimension) {
                        partitionSpecBuilder.identity(name);
                    } else if (dimension instanceof TimeDimension) {
                        switch (((TimeDimension) dimension).mappedPeriod) {
                            case YEAR: partitionSpecBuilder.year(name); break;
                            case MONTH:partitionSpecBuilder.month(name); break;
                            case DAY:partitionSpecBuilder.day(name); break;
                            case HOUR:partitionSpecBuilder.hour(name); break;
                            default: throw new IllegalArgumentException("Unknown time dimension period " + ((TimeDimension) dimension).mappedPeriod);
                        }
                    } else {
                        throw new IllegalArgumentException("Unhandled dimension type: " + dimension.getClass().getCanonicalName());
                    }
                }
                catalog.createTable(tableId, schema, partitionSpecBuilder.build(), location, tableProperties);
            } else {
                // Unpartitioned datasets pass a null partition spec.
                catalog.createTable(tableId,
                        new IcebergSchemaConverter(connection.isCaseInsensitive()).convert(dataset.getSchema()), null,
                        location, tableProperties);
            }
            return null;
        };

        // Known catalog failures are recognized by substrings of the message including causes, and
        // rethrown with an explanation that keeps the original as cause. Anything else is rethrown
        // unchanged.
        try {
            getIcebergActionRunner().doAs(action);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessageWithCauses(e);
            if (message.contains("Cannot parse missing string: location")) {
                throw new Exception("Cannot create table in Glue catalog because no default location is available. Allow Location Override on the Iceberg connection, and define a Location on the dataset.", e);
            } else if (message.contains("Invalid S3 URI: no hostname:")) {
                throw new Exception("Cannot create table in Glue catalog because the location is not a URI with a bucket name.", e);
            }
            throw e;
        }
    }

    /**
     * Holds a lock named after the dataset's full name, so concurrent preparations of the same
     * dataset do not interleave drops and creates. The write counts as whole when the dataset is
     * unpartitioned, the target is null, or the target is ALL or NP.
     */
    public void prepareTableForWrite(Partition targetPartition, Output.WriteMode writeMode) throws IOException, DKUSecurityException, InterruptedException {
        try (AutoCloseableLock lock = NamedLock.acquire("iceberg.structure." + dataset.getFullName())) {
            PrivilegedExceptionAction<Void> action = () -> {
                Catalog catalog = getOrCreateIcebergCatalog();
                TableIdentifier tableId = resolveTableIdentifier();

                boolean whole = !dataset.getPartitioningSchema().isPartitioned() || targetPartition == null || targetPartition.isAll() || targetPartition.isNP();
                // Whole overwrites follow the connection's overwrite behavior. Whole appends
                // create a missing table, keep a compatible one, and otherwise drop and recreate
                // it unless noDropOnSchemaMismatch asks for an error.
                if (whole) {
                    if (writeMode == Output.WriteMode.OVERWRITE) {
                        // basically wipe and recreate everything if necessary
                        prepareTableForOverwrite(catalog, tableId);
                    } else {
                        if (!catalog.tableExists(tableId)) {
                            createManaged();
                        } else {
                            // A null result is treated the same as incompatible.
                            Boolean compatible = isCompatible();
                            if (compatible != null && compatible) {
                                logger.info("Table schema is compatible");
                            } else {
                                if (config.noDropOnSchemaMismatch) {
                                    throw new IOException("Cannot write to table, table already exists but with an incompatible schema");
                                }
                                logger.info("Table schema is not compatible, recreate");
                                catalog.dropTable(tableId, connection.params.purgeOnDrop);
                                createManaged();
                            }
                        }
                    }
                } else {
                    // create the table if needed
                    if (!catalog.tableExists(tableId)) {
                        createManaged();
                    } else {
                        // verify compatibility
                        Boolean compatible = isCompatible();
                        if (compatible != null && compatible) {
                            if (writeMode == Output.WriteMode.OVERWRITE) {
                                logger.info("Schema is compatible, overwrite will create a new snapshot for the output partition");
                            } else {
                                logger.info("Schema is compatible");
                            }
                        } else {
                            // Only the combination of OVERWRITE with NEW_SNAPSHOT_ALWAYS keeps an
                            // incompatible table for a partition write. Every other incompatible
                            // case errors or drops and recreates, as in the whole-table branch.
                            if (writeMode == Output.WriteMode.OVERWRITE
                                    && connection.params.overwriteBehavior == IcebergConnection.OverwriteBehavior.NEW_SNAPSHOT_ALWAYS) {
                                logger.info("Keeping table despite incompatible schema because overwrite behavior is set to create a new snapshot always");
                            } else {
                                if (config.noDropOnSchemaMismatch) {
                                    throw new IOException("Cannot write to table, table already exists but with an incompatible schema");
                                }
                                logger.info("Table schema is not compatible, recreate");
                                catalog.dropTable(tableId, connection.params.purgeOnDrop);
                                createManaged();
                            }
                        }
                    }
                }
                return null;
            };

            IcebergUtils.runAsThrowingIOException(getIcebergActionRunner(), action);
        }
    }

    /**
     * DROP_AND_RECREATE always ends with a freshly created table. NEW_SNAPSHOT_IF_COMPATIBLE
     * recreates only on incompatibility, or errors if noDropOnSchemaMismatch is set.
     * NEW_SNAPSHOT_ALWAYS only creates a missing table. An unknown value fails with
     * IllegalStateException.
     */
    private void prepareTableForOverwrite(Catalog catalog, TableIdentifier tableId) throws Exception {
        switch (connection.params.overwriteBehavior) {
            case DROP_AND_RECREATE:
                if (catalog.tableExists(tableId)) {
                    catalog.dropTable(tableId, connection.params.purgeOnDrop);
                }
                createManaged();
                break;
            case NEW_SNAPSHOT_IF_COMPATIBLE:
                if (!catalog.tableExists(tableId)) {
                    createManaged();
                } else if (!isCompatible()) {
                    if (config.noDropOnSchemaMismatch) {
                        throw new IOException("Cannot write to table, table already exists but with an incompatible schema");
                    }
                    logger.info("Table schema is not compatible, recreate");
                    catalog.dropTable(tableId, connection.params.purgeOnDrop);
                    createManaged();
                } else {
                    logger.info("Table schema is compatible, overwrite will create a new snapshot");
                }
                break;
            case NEW_SNAPSHOT_ALWAYS:
                if (!catalog.tableExists(tableId)) {
                    createManaged();
                } else {
                    logger.info("Overwrite will create a new snapshot");
                }
                break;
            default:
                throw new IllegalStateException("Unknown Iceberg overwrite behavior: " + connection.params.overwriteBehavior);
        }
    }

    /**
     * True for OVERWRITE when the dataset is partitioned or the behavior is not DROP_AND_RECREATE,
     * matching the cases where prepareTableForWrite may keep the existing table. For example, an
     * unpartitioned dataset with DROP_AND_RECREATE gives false because the table is recreated
     * empty.
     */
    public boolean overwriteUsesNewSnapshot(Output.WriteMode writeMode) {
        return (writeMode == Output.WriteMode.OVERWRITE
                && (dataset.getPartitioningSchema().isPartitioned()
                || connection.params.overwriteBehavior != IcebergConnection.OverwriteBehavior.DROP_AND_RECREATE));

    }

    /**
     * Loads the table, so callers check that it exists first. The schema check decides the result,
     * and for partitioned datasets any failure of the partition mapping check is logged and forces
     * false.
     */
    private Boolean isCompatible() throws IOException, DKUSecurityException {
        Boolean compatible = null;
        IcebergSchemaConverter converter = new IcebergSchemaConverter(connection.isCaseInsensitive());
        Table table = loadTable();
        compatible = converter.isCompatible(dataset.getSchema(), table.schema()).ok;
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        if (scheme != null && scheme.isPartitioned()) {
            PartitionSpec partitionSpec = table.spec();
            try {
                checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);
            } catch (Exception e) {
                logger.info("Partitioning is not correct, regenerating table", e);
                compatible = false;
            }
        }
        return compatible;
    }

    /**
     * Drops the table, then creates a fresh empty one from the dataset schema and partitioning.
     */
    @Override
    public void clearAllData() throws Exception {
        clearAllDataAndStructure();
        createManaged();
    }

    /**
     * Null or empty input is a no-op. On an unpartitioned dataset, any non-empty list clears every
     * file of the table.
     */
    @Override
    public void clearPartitions(List<Partition> partitions) throws DKUSecurityException, IOException, InterruptedException {
        if (partitions == null || partitions.isEmpty()) {
            logger.info("Nothing to clear");
            return;
        }
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        if (scheme != null && scheme.isPartitioned()) {
            deleteFilesFromPartitions(partitions);
        } else {
            deleteFilesFromTable();
        }
    }

    /**
     * A missing table is a no-op. All files of the current scan are added to one DeleteFiles
     * operation, which is committed once with retry, so the table and its schema remain and only a
     * new snapshot without those files is produced.
     */
    private void deleteFilesFromTable() throws DKUSecurityException, IOException, InterruptedException {
        logger.info("Clearing table");
        PrivilegedExceptionAction<Void> action = () -> {
            Table table = loadTableOrNull();
            if (table == null) {
                return null;
            }
            DeleteFiles deletion = table.newDelete();
            try (CloseableIterable<FileScanTask> files = table.newScan().planFiles()) {
                for (FileScanTask file : files) {
                    logger.info("Add file for deletion " + file.file().path());
                    deletion.deleteFile(file.file());
                }
            }
            IcebergUtils.commitWithRetry(deletion);
            return null;
        };
        IcebergUtils.runAsThrowingIOException(getIcebergActionRunner(), action);
    }

    /**
     * Validates the partition mapping, then builds one expression matching any of the given
     * partitions. Every data file the filtered scan returns is deleted whole in a single commit
     * with retry. A missing table is a no-op.
     */
    private void deleteFilesFromPartitions(List<Partition> partitions) throws DKUSecurityException, IOException, InterruptedException {
        logger.info("Clearing partitions " + partitions.stream().map(Partition::id).collect(Collectors.joining(", ")));
        PrivilegedExceptionAction<Void> action = () -> {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            Table table = loadTableOrNull();
            if (table == null) {
                return null;
            }
            PartitionSpec partitionSpec = table.spec();

            checkIcebergPartitioningIsFinerThanDSSPartitioning(partitionSpec, scheme);

            Schema schema = table.schema();
            
            IcebergFilterConverter filterConverter = new IcebergFilterConverter();
            // filter takes a list of partitions (they are implicitly ORs)
            Expression filter = filterConverter.toIcebergFilter(partitions, schema, connection.isCaseInsensitive());

            DeleteFiles deletion = table.newDelete();
            try (CloseableIterable<FileScanTask> files = table.newScan().filter(filter).planFiles()) {
                for (FileScanTask file : files) {
                    logger.info("Add file for deletion " + file.file().path());
                    deletion.deleteFile(file.file());
                }
            }
            IcebergUtils.commitWithRetry(deletion);
            return null;
        };

        IcebergUtils.runAsThrowingIOException(getIcebergActionRunner(), action);
    }

    /**
     * Drops the table, purging data when the connection's purgeOnDrop is set. A missing table is
     * only logged.
     */
    @Override
    public void clearAllDataAndStructure() throws Exception {
        PrivilegedExceptionAction<Void> action = () -> {
            Catalog catalog = getOrCreateIcebergCatalog();
            TableIdentifier tableId = resolveTableIdentifier();
            if (catalog.tableExists(tableId)) {
                catalog.dropTable(tableId, connection.params.purgeOnDrop); // preferred as it deletes data
            } else {
                logger.info("Table doesn't exist");
            }
            return null;
        };
        getIcebergActionRunner().doAs(action);
    }

    /**
     * Guard used by createManaged and buildOutput, because the SNOWFLAKE catalog type is read-only
     * here.
     */
    private void checkIcebergSnowflakeCatalogRO() {
        if (connection.params.icebergCatalogType == IcebergConnection.IcebergCatalogType.SNOWFLAKE) {
            throw ErrorContext.iaef("Dataset %s uses a connection to a Snowflake catalog, which is read only. Use a different Iceberg catalog.", dataset.getName());
        }
    }

    /**
     * Applies the read-only guard before creating an IcebergOutput with this handler, the target
     * partition and the split settings.
     */
    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit,
                              int resplitFactor, WarningsContext warningsContext) throws Exception {
        checkIcebergSnowflakeCatalogRO();
        return new IcebergOutput(this, dataset, targetSplit, resplitFactor, targetPartition, warningsContext);
    }

    /**
     * Builds a partitioning scheme from the existing table's spec: identity becomes an exact-value
     * dimension named after the source column, and year, month, day and hour become time
     * dimensions of that period. Any other transform is rejected. The table must exist and be
     * partitioned. For example, [identity(country), day(ts)] gives country as exact value and ts
     * as DAY.
     */
    public PartitioningScheme getIcebergPartitioning() throws IOException, DKUSecurityException, InterruptedException {

        PrivilegedExceptionAction<PartitioningScheme> action = () -> {
            Catalog catalog = getOrCreateIcebergCatalog();
            TableIdentifier tableId = resolveTableIdentifier();
            Table table = catalog.loadTable(tableId);
            PartitionSpec spec = table.spec();

            if (!spec.isPartitioned()) {
                throw new IllegalArgumentException("Iceberg table is not partitioned");
            }

            PartitioningScheme scheme = new PartitioningScheme();
            Schema partitionSchema = spec.schema();
            for (PartitionField partitionField : spec.fields()) {
                String columnName = partitionSchema.findField(partitionField.sourceId()).name();
                switch (partitionField.transform().toString()) {
                    case "identity":
                        scheme.addDimension(new ExactValueDimension(columnName));
                        break;
                    case "year":
                        scheme.addDimension(new TimeDimension(columnName, TimeDimension.Period.YEAR));
                        break;
                    case "month":
                        scheme.addDimension(new TimeDimension(columnName, TimeDimension.Period.MONTH));
                        break;
                    case "day":
                        scheme.addDimension(new TimeDimension(columnName, TimeDimension.Period.DAY));
                        break;
                    case "hour":
                        scheme.addDimension(new TimeDimension(columnName, TimeDimension.Period.HOUR));
                        break;
                    default:
                        throw new IllegalArgumentException("Iceberg partition transform " + partitionField.transform() + " cannot be used in DSS");
                }

                // Checked after each field is added, so it fails as soon as a second time
                // dimension appears.
                if (scheme.getDimensionNames().stream().filter(n -> scheme.getDimension(n) instanceof TimeDimension).count() > 1) {
                    throw new IllegalArgumentException("DSS cannot handle more than 1 temporal dimension in the Iceberg table.");
                }
            }
            return scheme;
        };

        return IcebergUtils.runAsThrowingIOException(getIcebergActionRunner(), action);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.iceberg");
}
