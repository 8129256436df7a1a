/*
 * Exposes an Elasticsearch index, or a set of per-partition indices, as a row-oriented dataset
 * that can be read, written, counted and cleared. Config holds the dataset settings after project
 * variables are expanded. The handler builds one ElasticSearchIndex from them on first use in
 * initIndex and caches it in esIndex. Reads go through IndexSplit, whose push streams rows with
 * the query_string filter that getFilterSplits last recorded. Clearing an unmanaged dataset is
 * refused unless an application or connection setting allows it.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ElasticSearchDatasetHandler implements RowOrientedDatasetHandler {

    /**
     * Tells check how partitions are located: with INDEX a partitioned dataset may omit the index
     * but must give partitioningIndexPattern.
     */
    public static enum UnmananagedPartitioningType {
        COLUMN,
        INDEX;
    }
	
    public static enum ReadTemporalMode {
		AS_DATE,
		AS_IS;
	}

    /**
     * Serialized parameters of one dataset. initIndex may rewrite index and type in place after
     * normalizing them.
     */
    public static class Config implements DatasetParams {
        private static final long serialVersionUID = -1;
        public String connection;
        public boolean notReadyIfEmpty;
        public String index, type;
        public String customMapping = null;
        public String rawCopyColumns = null;
        public String customQueryDsl = null;
        public long frameSize = ElasticSearchIndex.DEFAULT_FRAME;
        
        public ReadTemporalMode readTemporalMode = ReadTemporalMode.AS_IS;
        // Partitioned
        public boolean partitioned = false;
        public String partitioningColumn = null;
        public String partitioningIndexPattern = null;

        /**
         * Declared final with COLUMN as its value. check reads it to decide whether a blank index
         * is allowed.
         */
        final UnmananagedPartitioningType unmanagedPartitioningType = UnmananagedPartitioningType.COLUMN;

        @Override
        public String getConnection() {
            return connection;
        }

        @Override
        public boolean isNotReadyIfEmpty() {
            return notReadyIfEmpty;
        }

        /**
         * Expands project variables only in the four listed fields. Fields such as connection are
         * left as written.
         */
        public Config getResolved(String projectKey) {
            return VariablesUtils.expandObjectFields(projectKey, this, new String[]{"index", "type", "customQueryDsl", "partitioningIndexPattern"});
        }

        /**
         * Validates the settings before an index object is built. Example: partitioned=false and a
         * blank index throws "Missing index parameter". A blank type fails only when the
         * connection's dialect uses types.
         */
        public void check(boolean hasType) {
            if (StringUtils.isBlank(index) && (!partitioned || !UnmananagedPartitioningType.INDEX.equals(unmanagedPartitioningType))) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Missing index parameter");
            }
            if (hasType && StringUtils.isBlank(type)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Missing type parameter");
            }
            if (partitioned && UnmananagedPartitioningType.INDEX.equals(unmanagedPartitioningType) && StringUtils.isBlank(partitioningIndexPattern)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Missing partitioning index parameter");
            }

        }
    }

    /**
     * Registers the "ElasticSearch" dataset type as non-filesystem, readable, writable and
     * parallel-writable, and builds handlers from dataset definitions.
     */
    public static class ElasticSearchDatasetMeta extends NonFSMeta<ElasticSearchDatasetHandler, Config> {
        @Override
        public String getType() {
            return "ElasticSearch";
        }

        @Override
        public Class<? extends DatasetParams> paramsClass() {
            return Config.class;
        }

        @Override
        public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
            return new ElasticSearchDatasetHandler(authCtx, dataset);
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
            return true;
        }

        /**
         * Fills settings for a new managed dataset. The index name is the normalized dataset name
         * wrapped with the connection's optional prefix and suffix, e.g. prefix "p_" gives "p_"
         * plus the normalized name. If normalizeName rejects the name with
         * IllegalArgumentException, "data" is used instead. The type is always set equal to the
         * index. targetConnection must be an ElasticSearchConnection, or the cast throws
         * ClassCastException.
         */
        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {
            dataset.setManaged(true);
            dataset.setType(META.getType());
            Config config = new Config();
            config.connection = targetConnection.name;

            try {
                String index = ElasticSearchUtils.normalizeName(dataset.getName(), dataset.isManaged());
                ElasticSearchConnection.ElasticSearchManagedDatasetNamingRule namingRule = ((ElasticSearchConnection) targetConnection).params.namingRule;
                if (StringUtils.isNotBlank(namingRule.indexNameDatasetNamePrefix)) {
                    index = namingRule.indexNameDatasetNamePrefix + index;
                }
                if (StringUtils.isNotBlank(namingRule.indexNameDatasetNameSuffix)) {
                    index = index + namingRule.indexNameDatasetNameSuffix;
                }
                config.index = index;

            } catch (IllegalArgumentException e) {
                config.index = "data";
            }
            config.type = config.index;
            dataset.setParams(config);
        }
    }

    public static final ElasticSearchDatasetMeta META = new ElasticSearchDatasetMeta();

    private final Dataset dataset;
    public final Config config;
    public final AuthCtx authCtx;
    /**
     * Null until initIndex builds it. After that it is reused for the life of the handler and
     * closed by close().
     */
    ElasticSearchIndex esIndex = null;

    /**
     * Written by getFilterSplits and read by IndexSplit.push at push time. A split therefore uses
     * whatever expression the most recent getFilterSplits call left, not the one in force when the
     * split was created.
     */
    String filterQueryStringExpression;

    public ElasticSearchDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        // Variables are expanded once, at construction, so every later use of config sees the
        // resolved values.
        this.config = dataset.<Config>getParamsAs(Config.class).getResolved(dataset.getProjectKey());
    }

    private void initIndex() throws DKUSecurityException, IOException {
        initIndex(true);
    }

    /**
     * Returns early once esIndex exists, so validation and normalization run at most once per
     * handler. If getEsIndexNoCheck builds the index first, later initIndex() calls skip check.
     * Index names are normalized whenever present. Type names are normalized only for managed
     * datasets on dialects that use types.
     */
    private void initIndex(boolean check) {
        if (esIndex != null) {
            return;
        }
        ElasticSearchConnection connection = getConnection();
        if (check) {
            config.check(connection.params.dialect.hasType);
        }
        if (StringUtils.isNotBlank(config.index)) {
            config.index = ElasticSearchUtils.normalizeName(config.index, dataset.isManaged());
        }
        if (connection.params.dialect.hasType && StringUtils.isNotBlank(config.type) && dataset.isManaged()) {
            config.type = ElasticSearchUtils.normalizeName(config.type, dataset.isManaged());
        }
        esIndex = new ElasticSearchIndex(authCtx, connection, config, dataset);
    }

    /**
     * A security failure while looking up the connection is rethrown as an invalid-configuration
     * runtime error, so callers need not declare DKUSecurityException.
     */
    private ElasticSearchConnection getConnection() {
        try {
            return ConnectionsDAO.get().getConnectionNoExceptionAs(authCtx, config.connection, ElasticSearchConnection.class);
        } catch (DKUSecurityException e) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Cannot access the connection", e);
        }
    }

    public ElasticSearchIndex getEsIndexForced() throws DKUSecurityException, IOException {
        if (esIndex == null) {
            initIndex();
        }
        return esIndex;
    }

    /**
     * Replaces a null type with an empty string so the index can be built without validation.
     * suggestName relies on this when the settings are incomplete.
     */
    public ElasticSearchIndex getEsIndexNoCheck() throws DKUSecurityException, IOException {
        if(config.type == null) {
            config.type = "";
        }
        initIndex(false);
        return esIndex;
    }

    @Override
    public void close() throws IOException {
        if (esIndex != null) {
            esIndex.close();
        }
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // A null partition targets the whole dataset. Building the split calls initIndex, so
        // creating a split already validates the configuration.
        return new IndexSplit(null, false);
    }
    
    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // discovery=true makes push read all columns instead of only the schema columns.
        return new IndexSplit(null, true);
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        initIndex();
        return esIndex.listPartitions();
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return new IndexSplit(partition, false);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // Clears any expression left by an earlier call, so a non-query_string filter never reuses
        // an older query string.
        assert (filter != null);
        initIndex();
        FilterResultWithSplits result = new FilterResultWithSplits();
        filterQueryStringExpression = null;
        // Only the ES_QUERY_STRING UI mode is translated to an Elasticsearch query_string, using
        // the connection's dialect. Elasticsearch then applies the whole filter, so rows need no
        // filtering afterwards.
        if (filter.getFilter() != null && filter.getFilter().uiData != null && "ES_QUERY_STRING".equals(filter.getFilter().uiData.mode)) {
            ElasticSearchConnection connection = getConnection();
            filterQueryStringExpression = FilterDescUtils.getElasticSearchQueryString(filter.getFilter(), connection.params.dialect);
            logger.info("Setting ES query_string filter to " + filterQueryStringExpression);
            // We can do the whole filter with query string, no need to filter the result.
            result.setNeedsRefilter(false);
        }

        // An unpartitioned index yields one null-scheme partition and one split over the whole
        // index.
        if (!esIndex.partitioned) {
            return result
                    .withMatchingPartition(new Partition((PartitioningScheme) null))
                    .withSplit(getSingleSplit());
        }
        // Without partition filtering, every partition the index reports gets its own split.
        // Otherwise only the partitions named in the filter clause are used, without checking that
        // they exist.
        if (!filter.hasPartitionsFiltering()) {
            for (Partition partition : listPartitions()) {
                result.withMatchingPartition(partition)
                      .withSplit(getPartitionSplit(partition));
            }
        } else {
            // Use the partitions of the filter clause directly
            for (Partition partition : filter.getPartitionsClause()) {
                result.withMatchingPartition(partition)
                        .withSplit(getPartitionSplit(partition));
            }
        }
        return result;
    }

    @Override
    public void createManaged() throws Exception {
        // Only an unpartitioned dataset gets its root index and mapping created here. For a
        // partitioned one this method creates nothing.
        initIndex();
        if (!esIndex.partitioned) {
            esIndex.createIndex(esIndex.rootIndex, null);
            esIndex.updateMapping(esIndex.rootIndex);
        }
    }

    @Override
    public void clearAllData() throws Exception {
        // Order matters: the connection must be writable and the clear allowed before any data is
        // emptied.
        ConnectionUtils.checkConnectionWritable(authCtx, config.connection);
        initIndex();
        checkClearIsNotDangerous();
        esIndex.empty();
    }

    @Override
    public void clearPartitions(List<Partition> partitionIdentifiers) throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, config.connection);
        initIndex();
        checkClearIsNotDangerous();
        // The listed partitions are removed first and then added back, in that order.
        esIndex.removePartitions(partitionIdentifiers);
        esIndex.addPartitions(partitionIdentifiers);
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
    public DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException {
        // Unlike getConnection, uses the mandatory lookup and lets its exceptions propagate to the
        // caller.
        ElasticSearchConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connection, ElasticSearchConnection.class);
        config.check(connection.params.dialect.hasType);
    }

    @Override
    public String suggestName() {
        // A blank index yields no suggestion without touching the connection. Otherwise the
        // suggestion is the normalized root index name.
        if (StringUtils.isBlank(config.index)) {
            return null;
        }
        try {
            return getEsIndexNoCheck().rootIndex;
        } catch (DKUSecurityException | IOException e) {
            logger.error("Failed to init ES client for checking name", e);
            return null;
        }
    }

    @Override
    public long getRecords() throws Exception {
        initIndex();
        return esIndex.count();
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        initIndex();
        return esIndex.count(p);
    }

    /**
     * Managed partitioned datasets need the partition's index to exist and be aliased to the root
     * index. Managed unpartitioned ones need the root index to exist. Unmanaged ones accept either
     * an index or an alias with the root name. In each case, notReadyIfEmpty additionally reads
     * the partition's split to require rows. Any exception is returned as an error readiness
     * instead of being thrown.
     */
    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        try {
            initIndex();
            if (isManaged()) {
                if (esIndex.partitioned) {
                    String index = esIndex.getPartitionIndex(p);
                    Pair<Boolean, Boolean> indexAndAlias = esIndex.indexExistsWithAlias(index, esIndex.rootIndex);
                    if (indexAndAlias.first && indexAndAlias.second) {
                        if (dataset.getParams().isNotReadyIfEmpty()) {
                            return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
                        }
                        return DatasetReadiness.ready(null);
                    } else {
                        return DatasetReadiness.notReady(new IOException("Index " + index + " does not exist or not aliased to " + esIndex.rootIndex));
                    }
                } else {
                    if (esIndex.indexExistsWithAlias(esIndex.rootIndex, null).first) {
                        if (dataset.getParams().isNotReadyIfEmpty()) {
                            logger.info("Checking whether partition " + p.id() + " is empty");
                            return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
                        } else {
                            return DatasetReadiness.ready(null);
                        }
                    } else {
                        return DatasetReadiness.notReady(new IOException("Index does not exist: " + esIndex.rootIndex));
                    }
                }
            } else {
                if (esIndex.indexOrAliasExist(esIndex.rootIndex)) {
                    if (dataset.getParams().isNotReadyIfEmpty()) {
                        logger.info("Checking whether partition " + p.id() + " is empty");
                        return RowOrientedDatasetHandler.Utils.getReadinessNotEmpty((RowsInputSplit) getPartitionSplit(p));
                    } else {
                        return DatasetReadiness.ready(null);
                    }
                } else {
                    return DatasetReadiness.notReady(new IOException("Index or alias does not exist: " + esIndex.rootIndex));
                }
            }
        } catch(Exception e) {
            return DatasetReadiness.error(e);
        }
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // Java evaluates listPartitions() before its argument, so initIndex has already set
        // esIndex when getCanonicalPartition is called. Comparison uses the canonical form of the
        // partition.
        return listPartitions().contains(esIndex.getCanonicalPartition(p));
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, config.connection);
        initIndex();
        // Managed datasets lose their indices as well as their documents, using the dataset's
        // partitioning to choose between one index or the indices behind the alias. Unmanaged
        // datasets only lose documents, and only if clearing them is allowed.
        if (isManaged()) {
            esIndex.deleteIndexOrIndicesForAlias(esIndex.rootIndex, dataset.getPartitioningSchema().isPartitioned());
        } else {
            checkClearIsNotDangerous();
            esIndex.deleteDocsExternal();
        }
    }

    /**
     * Managed datasets may always be cleared. For unmanaged ones, a per-connection application
     * parameter (default false) is overridden by the connection's own property. If reading those
     * properties fails, the application value stands. Example: application true and connection
     * property false means the clear is refused.
     */
    private void checkClearIsNotDangerous() throws CodedSQLException {
        if (dataset.isManaged()) {
            return;
        }

        ElasticSearchConnection connection = getConnection();
        boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external."+connection.name+".allowClear", false);
        try {
            Params p = ConnectionUtils.getParamsFromProperties(authCtx, connection);
            allowed = p.getBoolParam("dku.connection.externalDatasets.allowClear", allowed);
        } catch (Throwable t) {
            // Ignored, keep the application-level setting
        }
        if (allowed) {
            // The clear is allowed but still logged as a warning, with the dataset, connection and
            // index names.
            logger.warnV("Clearing dataset %s on external ElasticSearch connection %s, index %s",
                    getDataset().getName(), connection.name, esIndex.rootIndex);
        } else {
            throw new CodedSQLException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                    "Clearing external (i.e., non-managed) datasets in connection "+connection.name+" is forbidden. Do you want to use a managed dataset instead?");

        }
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new ElasticSearchDatasetTestHandler(authCtx, this);
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, final WarningsContext warningsContext) throws Exception {
        ConnectionUtils.checkConnectionWritable(authCtx, config.connection);
        // Writes are refused before the index is built if the connection is not writable. Each
        // output targets one partition of the shared esIndex.
        initIndex();
        return new ElasticSearchOutput(esIndex, targetPartition, warningsContext);
    }

    @Override
    public boolean executeFastPostCreateOperations() throws IOException {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
        // Nothing to do before rename
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
    }

    /**
     * Reads one index and shares the handler's esIndex, config and current filter expression.
     * Splits must therefore be used with the handler that created them.
     */
    class IndexSplit extends RowsInputSplit {
        public final String index;
        private final boolean discovery;
        private final Partition partition;

        IndexSplit(@Nullable Partition partition, boolean discovery) throws DKUSecurityException, IOException {
            initIndex();
            this.discovery = discovery;
            // The index name is fixed at construction from the partition, null meaning the root
            // index, and normalized the same way as the dataset's own name.
            this.index = ElasticSearchUtils.normalizeName(esIndex.getPartitionIndex(partition), esIndex.isManaged());
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, com.daltetra.dip.datalayer.ColumnFactory cf, com.daltetra.dip.datalayer.RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            initIndex();
            // Built at push time, so it combines the current query_string filter, if any, with the
            // dataset's custom query DSL.
            ElasticSearchIndex.ESQueryBuilder esQueryBuilder = new ElasticSearchIndex.ESQueryBuilder(filterQueryStringExpression, config.customQueryDsl);
            try {
                ElasticSearchIndex.PushMode pushMode =  (discovery) ? ElasticSearchIndex.PushMode.ALL_COLUMNS : ElasticSearchIndex.PushMode.SCHEMA_COLUMNS;
                return esIndex.executePush(this.index, esIndex.typeUrl, pushMode, partition, out, cf, rf, limit, listener, warningsContext, esQueryBuilder);
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException | PipelineInterruptedException e) {
                // These are not IOExceptions per se
                throw e;
            } catch (Exception e) {
                // Other failures are reported as data store exceptions
                throw new DataStoreIOException("Failed to read from connection '" + esIndex.connection.name + "'", e);
            }
        }

        @Override
        public String getDesc() {
            // Shows the split as "/index/type". The type part may be null or empty for dialects
            // without types.
            return "/" + index + "/" + config.type;
        }

    }

    @Override
    public boolean outputHandlesClear() {
        // True: the output produced by buildOutput is the one responsible for clearing data before
        // a write.
        return true;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.elasticsearch");
}
