/*
 * Base handler for datasets stored as files behind an FSProvider. The provider is built lazily and
 * cached. While it is built, the dataset root is stat-ed: if the root is a file, the provider is
 * reopened on the file's parent folder and the file name is remembered. Enumerated files are
 * mapped to partitions through FilePartitioner and wrapped in input splits (per path, bucket,
 * partition list, or whole dataset), each of which opens streams through the subclass's getStream.
 * Readiness is a hash of enumerated paths, sizes and modification times, and clear operations are
 * gated by configuration flags. Datasets with a variables expansion loop ("repeating") enumerate
 * once per loop item in a few methods; most other methods reject them via
 * throwNotSupportedIfRepeating.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.JobRunCodes;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/** Base handler for all filesystem-based datasets */
public abstract class AbstractFSDatasetHandler extends AbstractFSLikeDatasetHandler {

    /**
     * The provider is not built here; it is created on the first call to getProvider or to a
     * method that goes through it.
     */
    public AbstractFSDatasetHandler(AuthCtx ctx, @Unmodified Dataset ds) {
        super(ctx, ds);
    }

    /**
     * Parameters shared by file-based datasets: connection name, dataset path, file selection
     * rules and loop settings, plus the readiness and preview settings read later by getReadiness
     * and getSampleSplit.
     */
    public static class AbstractFSConfig implements DatasetHandler.DatasetParams {
        private static final long serialVersionUID = -1L;
        
        public String connection;
        public String path;
        public FilesSelectionRules filesSelectionRules = new FilesSelectionRules();
        public VariablesExpansionLoopConfig variablesExpansionLoopConfig = new VariablesExpansionLoopConfig();
        
        /**
         * Read through isNotReadyIfEmpty by getReadiness, which then runs the costly isEmpty
         * check; it is only consulted when markerFile is blank.
         */
        public boolean notReadyIfEmpty;
        /**
         * When non-blank, getReadiness ignores the partition and hashes only what enumeration
         * finds at this path.
         */
        public String markerFile;
        
        /**
         * Path used by getSampleSplit for previews; it must pass filesSelectionRules, otherwise an
         * IllegalArgumentException is thrown.
         */
        public String previewFile;
        
        public String sheetName;
        
        @Override public String getConnection() { return connection; } 
        @Override public boolean isNotReadyIfEmpty() { return notReadyIfEmpty; }

        /**
         * Only path is expanded here, and expandAllowUnresolved is used so that unresolved
         * variables do not make expansion fail; other fields keep their raw values.
         */
        public void expandVariables(VariablesContext vc) {
            path = vc.expandAllowUnresolved(path);
        }
    }

    /**
     * Adds metastore database and table names, which go through the same variable expansion as the
     * dataset path.
     */
    public static class AbstractMetastoreAwareFSConfig extends AbstractFSConfig {
        private static final long serialVersionUID = -1L;
        
        public boolean metastoreSynchronizationEnabled = true;
        public String metastoreDatabaseName;
        public String metastoreTableName;
        
        @Override
        public void expandVariables(VariablesContext vc) {
            // The parent call is needed so that path is still expanded along with the metastore
            // names.
            super.expandVariables(vc);
            metastoreDatabaseName = vc.expandAllowUnresolved(metastoreDatabaseName);
            metastoreTableName = vc.expandAllowUnresolved(metastoreTableName);
        }
    }
    
    /**
     * Despite its name this holds the single file's name relative to the provider root, or null
     * when the dataset is a folder; it is set together with provider in getProvider.
     */
    private String isSingleFile;
    /**
     * Built lazily by getProvider and set back to null by closeProvider, so the next getProvider
     * rebuilds it.
     */
    private FSProvider provider;

    /**
     * Pair returned by provider builders. From getProviderInternal, path is the dataset's path;
     * from buildOneProvider, path is the single file's name, or null for a folder dataset.
     */
    public static class FSProviderAndPath {
        public final FSProvider provider;
        public final String path;
        public FSProviderAndPath(FSProvider provider, String path) {
            this.path = path;
            this.provider = provider;
        }
    }
    
    /**
     * The first call builds both the provider and the single-file name in one step; later calls
     * return the cached provider until closeProvider clears it.
     */
    public FSProvider getProvider() throws IOException, CodedException, DKUSecurityException {
        if (provider == null) {
            FSProviderAndPath built = buildOneProvider();
            provider = built.provider;
            isSingleFile = built.path;
        }
        return provider;
    }
    
    /**
     * Builds a provider on the dataset root (null argument), then decides whether the root is a
     * single file. If it is, the root provider is closed and a new one is built on the parent
     * folder, so that the file can be addressed by its name alone. The returned path is the file
     * name or null.
     */
    public FSProviderAndPath buildOneProvider() throws IOException, CodedException, DKUSecurityException {
        logger.debug("Building FS provider for dataset handler: " + getDataset().getFullName());
        FSProviderAndPath providerAndPath = getProviderInternal(null);
        logger.debug("FS Provider built");
        
        FSProvider created = providerAndPath.provider;
        // Managed datasets skip the single-file stat and are treated as folders unless the
        // dku.datasets.managed.forceSingleFileCheck parameter is true; the unchanged root provider
        // is returned.
        if (dataset.isManaged() && !DKUApp.getParams().getBoolParam("dku.datasets.managed.forceSingleFileCheck", false)) { return new FSProviderAndPath(created, null); }

        String foundSingleFile = null;
        FSPathOrDirectory rootStatus;
        // A failed stat closes the freshly built provider before rethrowing, so it is not left
        // open; a close failure is only logged so the original exception is the one rethrown.
        try {
            logger.debug("Checking single-file status: stating root");
            // stat the root to find out whether the dataset is a single file
            rootStatus = created.stat("");
        } catch (Exception e) {
            logger.warn("Failed to check dataset root", e);
            try { created.close(); } catch (Exception e2) {
                logger.warn("Failed to close fs-provider for testing single-file-ness", e2);
            }
            throw e;
        }
        
        // TODO: should ignore files matching selection rules
        if (rootStatus == null || rootStatus.isDirectory) {
            // not a single-file
        } else {
            // Reached only when stat found something that is not a directory; a null stat, meaning
            // nothing at the root, is treated like a folder. splitBasename's second part is the
            // file name that is kept, and its first part is the parent path used to reopen.
            Pair<String, String> pathAndFileName = PathUtils.splitBasename(providerAndPath.path);
            foundSingleFile = pathAndFileName.second;
            
            logger.debug("Found single file, reopening");
            // Here a close failure is fatal and becomes an IOException, unlike the warning-only
            // close in the stat error path.
            try { created.close(); } catch (Exception e) {
                throw new IOException("Failed to close fs-provider for testing single-file-ness", e);
            }
            
            // reopen a provider rooted at the folder containing the single file
            created = getProviderInternal(pathAndFileName.first).provider;

            logger.debug("Single-file provider reopened");
        }
        
        // For the folder case this returns the original provider with a null name, which makes
        // isSingleFile false.
        return new FSProviderAndPath(created, foundSingleFile);
    }
    /**
     * The finally block clears the field even if close throws, so a broken provider is never
     * reused. The single-file name is left as is until the next build overwrites it.
     */
    public void closeProvider() throws IOException  {
        if (provider != null) {
            try {
                provider.close();
            } finally{
                provider = null;
            }
        }
    }
    /**
     * Closing the handler only releases the cached provider; the root enumeration cache is kept.
     */
    @Override
    public void close() throws IOException {
        closeProvider();
    }
    
    /**
     * Subclasses build a provider for the dataset. buildOneProvider passes null for the dataset
     * root, or the parent path of a detected single file.
     */
    public abstract FSProviderAndPath getProviderInternal(@Nullable String targetPartitionRelPath) throws IOException, CodedException, DKUSecurityException;

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    /**
     * The name comes from the last segment of the configured path: "/" gives "root", and a null or
     * empty path gives null. The assert is active only with assertions enabled; otherwise a wrong
     * params type fails at the cast.
     */
    @Override
    public String suggestName() throws CodedException, DKUSecurityException {
        assert dataset.getParams() instanceof AbstractFSConfig;
        AbstractFSConfig params = (AbstractFSConfig) dataset.getParams();
        String path = params.path;
        if (path != null && path.length() != 0) {
            if ("/".equals(path)) {
                return "root";
            }
            // String.split drops trailing empty strings, so "/a/b/" yields ["", "a", "b"] and the
            // last element is "b", not an empty string.
            return DatasetHandlerFactory.nameFromFileName(DKUtils.lastElement(path.split("/")));
        }
        return null;
    }

    /**
     * A FilePartition already carries its files and is wrapped directly. Any other partition is
     * resolved by enumerating with a filter that selects it, and every matching file partition
     * ends up in one PathsSplit.
     */
    @Override
    public InputSplit getPartitionSplit(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        if (partition instanceof FilePartition) {
            List<FilePartition> partitions = Lists.newArrayList((FilePartition)partition);
            return getSplitForPartitions(partitions);            
        } else {
            InputFilter filter = new InputFilter().withSelectedPartition(partition);
            FilePartitioner.ResolvedFilesFilterResult res = getRequiredFiles(filter);
            return getSplitForPartitions(res.matchingFilePartitions);
        }
    }

    /**
     * Unpartitioned datasets accept every path. Otherwise the path must map to exactly one
     * partition of the schema. Any exception from the partitioner makes the check pass instead of
     * fail.
     */
    public boolean matchesPartitioningScheme(String path) throws IOException {
        if (!dataset.getPartitioningSchema().isPartitioned()) {
            return true;
        }
        FSPath pathObj = new FSPath(path);
        try {
            FilePartitioner fp = new FilePartitioner(dataset.getPartitioningSchema());
            return fp.getPartitionsFromFiles(Lists.newArrayList(pathObj)).size() == 1;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Repeating datasets get no partition pushdown: one global split covering every loop iteration
     * is returned, and the caller is told to refilter rows.
     */
    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {

        if (dataset.getParamsAs(AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled()) {
            // no filter pushdown support for repeating datasets
            FilterResultWithSplits ret = new FilterResultWithSplits();
            ret.setNeedsRefilter(true);
            ret.withSplit(getGlobalSplit());
            return ret;
        }
        
        // For other datasets, each matching partition becomes its own split and is recorded as a
        // matching partition.
        FilePartitioner.ResolvedFilesFilterResult filtered = getRequiredFiles(filter);
        FilterResultWithSplits ret = new FilterResultWithSplits();
        for (Partition p : filtered.matchingFilePartitions) {
            // Each partition here is a FilePartition, so getPartitionSplit wraps it directly
            // without enumerating again.
            ret.withSplit(getPartitionSplit(p)).withMatchingPartition(p);
        }
        // Only partitions are selected by enumeration: a row filter is applied on the rows read.
        ret.setNeedsRefilter(filter.getFilter() != null && filter.getFilter().enabled);
        return ret;
    }
    
    /**
     * Uses the cached root enumeration, so repeated calls on a non-repeating dataset do not list
     * the filesystem again.
     */
    @Override
    public List<Partition> listPartitions() throws Exception {
            List<FSPath> paths = enumerateFilesystem();
            FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
            return new ArrayList<>(partitioner.getPartitionsFromFiles(paths));
    }
    
    /**
     * Compares partition ids against the full partition list; with the root cache this costs one
     * enumeration per handler, then a linear scan.
     */
    @Override
    public boolean partitionExists(Partition p) throws Exception {
        List<Partition> partitions = listPartitions();
        for (Partition _p : partitions) {
            if (_p.id().equals(p.id())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * When the partitioner can derive path prefixes from the filter, only those prefixes are
     * listed; a null prefix list means the whole dataset is enumerated through the root cache. The
     * files found are then mapped to partitions and filtered again.
     */
    public FilePartitioner.ResolvedFilesFilterResult getRequiredFiles(InputFilter filter) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        
        List<FSPath> paths;
        FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
        List<String> prefixes = partitioner.getPrefixesForFilter(filter);
        
        if (prefixes != null) {
            paths = Lists.newArrayList();

            for (String prefix : prefixes) {
                try {
                    // Prefix enumerations use fresh settings and are not cached, unlike the root
                    // enumeration.
                    paths.addAll(enumerateFilesystem(prefix, getEnumerationSettings()));
                } catch (DataStoreIOException e) {
                    // A missing prefix is tolerated only when the schema is partitioned and
                    // considerMissingRequestedPartitionsAsEmpty is set; otherwise the error
                    // propagates. The provider can report this either as a coded
                    // DataStoreIOException or as FileNotFoundException, and both are handled the
                    // same way.
                    if (FSProviderCodes.ERR_FSPROVIDER_PATH_DOES_NOT_EXIST.equals(e.getCode()) && dataset.getPartitioningSchema().isPartitioned() && dataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                        logger.warn("Considering missing partition from prefix:" + prefix + "as empty");
                    } else {
                        throw e;
                    }
                } catch (FileNotFoundException e) {
                    if (dataset.getPartitioningSchema().isPartitioned() && dataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                        logger.warn("Considering missing partition from prefix:" + prefix + "as empty");
                    } else {
                        throw e;
                    }
                }
            }
        } else {
            logger.info("Enumerate FS");
            // This is the root enumeration, cached across calls for non-repeating datasets; for
            // managed datasets it also sets cannotBeASingleFile.
            paths  = enumerateFilesystem();
            logger.info("Enumerate done");
        } 
        // Prefixes only narrow what gets listed; filterPartitionList still applies the filter to
        // the partitions derived from the files.
        List<FilePartition> partitions = partitioner.getPartitionsFromFiles(paths);
        FilePartitioner.ResolvedFilesFilterResult filtered = partitioner.filterPartitionList(partitions, filter);
        
        return filtered;
    }
    
    /**
     * When the scheme maps partitions to folders, only that folder is listed and a null result
     * becomes an empty list, which gives a result with no partitions. Only matchingFilePartitions
     * is filled in that branch. Other schemes fall back to the filter-based overload.
     */
    public FilePartitioner.ResolvedFilesFilterResult getRequiredFiles(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();

        if (FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema())) {
            List<FSPath> paths = enumeratePartition(partition, getEnumerationSettings());
            if (paths == null) {
                paths = Lists.newArrayList();
            }
            FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
            FilePartitioner.ResolvedFilesFilterResult result = new FilePartitioner.ResolvedFilesFilterResult();
            result.matchingFilePartitions = partitioner.getPartitionsFromFiles(paths);
            return result;
        } else {
            InputFilter filter = new InputFilter();
            filter.setPartitionsClause(Lists.newArrayList(partition));
            return getRequiredFiles(filter);
        }
    }
    
    /**
     * The returned split streams the bucket's files in list order, each opened with the given
     * partition.
     */
    public StreamsInputSplit getSplitForBucket(FilePartition fp, FileBucket bucket) throws IOException {
        return new BucketSplit(fp, bucket);
    }
    /**
     * Cursor-based split over one bucket. curIdx advances on each nextStream and reset rewinds it,
     * so the same split can be read again.
     */
    class BucketSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        FileBucket bucket;
        FilePartition partition;
        public BucketSplit(FilePartition partition, FileBucket fb) {
            this.bucket = fb;
            this.partition = partition;
        }
        int curIdx = 0;
        @Override
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // Returning null signals the end of the split; MultiGlobalSplit relies on this to move
            // to its next subsplit.
            if (curIdx >= bucket.paths.size()) {
                return null;
            } else {
                return getStream(this.bucket.paths.get(curIdx++), this.partition);
            }
        }
        @Override
        public String getDesc() {
            return "bucket-" + bucket.toString();
        }
        @Override
        public void reset() {
            curIdx = 0;
        }
        @Override
        public List<FSPath> getPaths() {
            return bucket.paths;
        }
        
        /**
         * Does not check that the path belongs to the bucket; the stream is always opened with
         * this split's partition.
         */
        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // will always find the partition
            return getStream(p, partition);
        }
    }
    /**
     * Wraps one file; the partition may be null, as it is for sample splits.
     */
    public StreamsInputSplit getSplitForFile(FilePartition fp, FSPath p) throws IOException {
        return new PathSplit(fp, p);
    }
    /**
     * Single-file split: the called flag makes nextStream return the file once and then null,
     * until reset clears the flag.
     */
    class PathSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        FSPath p;
        FilePartition partition;
        boolean called;
        public PathSplit(FilePartition partition, FSPath fp) {
            this.partition = partition;
            this.p = fp;
        }
        @Override
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            if (this.called) {
                return null;
            } else {
                this.called = true;
                return getStream(this.p, this.partition);
            }
        }
        @Override
        public String getDesc() {
            return "file-" + p.path();
        }
        @Override
        public void reset() {
            this.called = false;
        }
        @Override
        public List<FSPath> getPaths() {
            // A new one-element list is built on each call.
            return Lists.newArrayList(p);
        }
        
        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // will always find the partition
            return getStream(p, partition);
        }
    }
    /**
     * getSingleSplit returns either a GlobalSplit or a MultiGlobalSplit, and both extend
     * StreamsInputSplit, so the cast holds for the splits built here.
     */
    public StreamsInputSplit getGlobalSplit() throws Exception {
        return (StreamsInputSplit)getSingleSplit();
    }
    /**
     * Split over the whole dataset. The enumeration runs in the constructor, so when
     * getSingleSplit builds it under a pushed loop level, the paths reflect that iteration's
     * variables. Streams are opened with no partition.
     */
    class GlobalSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        public GlobalSplit() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            paths = enumerateFilesystem();
        }
        /**
         * Field initializers run before the constructor body, so this empty list is created and
         * then replaced by the enumeration result.
         */
        List<FSPath> paths = new ArrayList<>();
        int curIdx = 0;
        @Override
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            if (this.curIdx >= this.paths.size()) {
                return null;
            } else {
                // The partition is null for global reads, so getStream gets no partition context
                // for these files.
                return getStream(this.paths.get(curIdx++), null);
            }
        }
        @Override
        public String getDesc() {
            return AbstractFSDatasetHandler.this.toString();
        }
        @Override
        public void reset() {
            this.curIdx = 0;
        }
        @Override
        public List<FSPath> getPaths() {
            return this.paths;
        }
        
        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            return getStream(p, null);
        }
    }
    /**
     * Concatenates subsplits, one per loop iteration, into a single stream sequence; reset rewinds
     * every subsplit and the cursor.
     */
    class MultiGlobalSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        public MultiGlobalSplit(List<? extends StreamsInputSplit> subsplits) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            this.subsplits = subsplits;
        }
        private List<? extends StreamsInputSplit> subsplits;

        int curSplit = 0;
        @Override
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // Empty subsplits are skipped. For example, with subsplits holding 0 and 2 files, the
            // first call gets null from split 0, moves to split 1 and returns its first file. Once
            // all are drained, null is returned.
            while (curSplit < subsplits.size()) {
                EnrichedInputStream nextFromCurrentSplit = subsplits.get(curSplit).nextStream();
                if (nextFromCurrentSplit != null) {
                    return nextFromCurrentSplit;
                }
                assert curSplit < subsplits.size();
                curSplit++;
            }
            return null;
        }
        @Override
        public String getDesc() {
            return AbstractFSDatasetHandler.this.toString();
        }
        @Override
        public void reset() {
            for (StreamsInputSplit subsplit : subsplits) {
                subsplit.reset();
            }
            
            this.curSplit = 0;
        }
        @Override
        public List<FSPath> getPaths() {
            List<FSPath> ret = new ArrayList<>();
            for (StreamsInputSplit subsplit : subsplits) {
                // Each subsplit is cast to PathsBasedSplit; the GlobalSplit instances built in
                // getSingleSplit satisfy this.
                List<FSPath> thisSplitPaths = ((FSDatasetUtils.PathsBasedSplit)subsplit).getPaths();
                ret.addAll(thisSplitPaths);
            }
            return ret;
        }
        
        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            // note that if two different path compile to the same name in two different variable loop iterations, 
            // this getStreamForPath will work for only one of them
            return getStream(p, null);
        }
        
    }
    /**
     * All files of all given partitions are placed in one PathsSplit, in partition order and then
     * path order, each remembering its own partition.
     */
    public StreamsInputSplit getSplitForPartitions(List<FilePartition> fps) throws IOException {
        throwNotSupportedIfRepeating();
        PathsSplit split = new PathsSplit();
        for (FilePartition fp : fps) {
            split.addPaths(fp);
        }
        return split;
    }
    
    /**
     * Same as getSplitForPartitions for one partition.
     */
    public StreamsInputSplit getSplitForPartition(FilePartition fps) throws IOException {
        throwNotSupportedIfRepeating();
        PathsSplit split = new PathsSplit();
        split.addPaths(fps);
        return split;
    }

    /**
     * Keeps paths and partitions as parallel lists: index i of partitions is the partition that
     * owns path i. nextStream and getPartitionIfAny depend on this alignment.
     */
    class PathsSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        private final List<FSPath> paths = new ArrayList<>();
        private final List<FilePartition> partitions = new ArrayList<>();
        public PathsSplit() throws IOException {}
        void addPaths(FilePartition p) {
            List<FSPath> list = p.getAllPaths();
            paths.addAll(list);
            // One partition entry is added per path to keep the lists aligned; a partition with 3
            // paths adds 3 copies of itself.
            for (int i=0; i<list.size(); i++) {
                partitions.add(p);
            }
        }
        private int curIdx = 0;
        @Override
        public EnrichedInputStream nextStream()  throws IOException, InterruptedException, DKUSecurityException, CodedException  {
            if (curIdx >= paths.size()) {
                return null;
            } else {
                int idx = curIdx++;
                return getStream(paths.get(idx), partitions.get(idx));
            }
        }
        @Override
        public String getDesc() {
            // The description joins each FSPath's string form with commas, so it grows with the
            // number of files.
            return Joiner.on(',').join(paths);
        }
        @Override
        public void reset() {
            curIdx = 0;
        }
        @Override
        public List<FSPath> getPaths() {
            return paths;
        }
        
        /**
         * Linear search by path string that returns the partition of the first match, or null when
         * the path is not in this split; getStream then gets no partition.
         */
        private FilePartition getPartitionIfAny(FSPath fs) {
            for (int i = 0; i < paths.size(); ++i) {
                if (paths.get(i).path().equals(fs.path())) {
                    return partitions.get(i);
                }
            }
            return null;
        }

        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
            FilePartition fp = getPartitionIfAny(p);
            return getStream(p, fp);
        }
    }

    /**
     * Lists the dataset root and caches the result. Repeating datasets drop the cache on each
     * call, because the pushed loop level changes what the root resolves to. Managed datasets tell
     * the provider the root cannot be a single file.
     */
    public List<FSPath> enumerateFilesystem() throws IOException, InterruptedException, DKUSecurityException, CodedException {
        
        if ( dataset.getParamsAs(AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled()) {
            invalidateRootEnumerationCache();
        }
        
        if (rootEnumerationCache == null) {
            FSEnumerationSettings enumerationSettings = getEnumerationSettings();
            if (dataset.isManaged()) {
                logger.info("enumerateFilesystem: telling fs provider that we're not a single file");
                enumerationSettings.cannotBeASingleFile = true;
            }
            rootEnumerationCache = enumerateFilesystem("", enumerationSettings);
        }
        return rootEnumerationCache;
    }
    /**
     * Null means not yet computed. The cached list itself is returned to callers, so
     * GlobalSplit.getPaths and listPartitions share the same instance.
     */
    List<FSPath> rootEnumerationCache = null;
    protected void invalidateRootEnumerationCache() {
        rootEnumerationCache = null;
    }
    
    /**
     * Picks one file for a preview: the first non-empty file, unless a previewFile is configured
     * and the dataset is a folder. Returns null when no usable file is found.
     */
    @Override
    public InputSplit getSampleSplit() throws Exception {
        AbstractFSConfig params = (AbstractFSConfig) dataset.getParams();
        // The selection-rules check below drops the first character of this normalized path before
        // matching it.
        final String previewPath = PathUtils.slashes(params.previewFile, true, false, true, null);
        FSPath path; 
        // Single-file datasets ignore previewFile; a blank previewFile also falls back to the
        // first non-empty file.
        if ( isSingleFile() || StringUtils.isBlank(previewPath) ) {
            path = getFirstNonEmptyPath();
        } else {
            throwNotSupportedIfRepeating();
            
            if (!params.filesSelectionRules.includes(previewPath.substring(1))) {
                throw new IllegalArgumentException("Preview file path " + previewPath + " is excluded by file selection rules");
            }
            try {
                // The preview path may be a folder. When several files come back, the first with a
                // positive size is taken, or null if all are empty; a warning is logged in both
                // cases.
                List<FSPath> fsPaths = enumerateFilesystem(previewPath, getEnumerationSettings());
                if (fsPaths.isEmpty()) {
                    logger.info("Preview file " + previewPath + " not found");
                    path = null;
                } else if (fsPaths.size() != 1) {
                    path = null;
                    for (FSPath fsPath: fsPaths) {
                        if (fsPath.getSize() > 0L) {
                            path = fsPath;
                            break;
                        }
                    }
                    String wmsg = "Several files found under preview file path " + previewPath;
                    if (path == null) wmsg += ", all of them empty";
                    logger.warn(wmsg);
                } else {
                    // A single match is used even when it is empty; the empty case is only logged.
                    path = fsPaths.get(0);
                    if (path.getSize() == 0L) {
                        logger.info("Preview file " + previewPath + " found but empty");
                    }
                }
            } catch (FileNotFoundException e404) {
                // A missing preview path gives no sample split rather than an error.
                logger.info("Preview file " + previewPath + " not found");
                path = null;
            }
        }
        // Null means there is no sample split.
        if (path == null) return null;
        // Sample splits carry no partition.
        return new PathSplit(null, path);
    }
    
    /**
     * For repeating datasets, each loop item is pushed as a dynamic level while its GlobalSplit
     * enumerates, then popped in finally, so the next iteration does not see it. The per-iteration
     * splits are chained in a MultiGlobalSplit.
     */
    @Override
    public InputSplit getSingleSplit() throws Exception {
        AbstractFSConfig ac = dataset.getParamsAs(AbstractFSConfig.class);
        if (ac.variablesExpansionLoopConfig.isEnabled()) {
            List<GlobalSplit> loopIterations = new ArrayList<>();
            for (JsonObject jo: new VariablesExpansionLoopItemsIterable(authCtx, dataset.getProjectKey(), ac.variablesExpansionLoopConfig)) {
                try {
                    DynamicLevelsStack.pushLevel(jo);
                    loopIterations.add(new GlobalSplit());
                } finally {
                    DynamicLevelsStack.popLevel();
                }
            }
            return new MultiGlobalSplit(loopIterations);
        }
        return new GlobalSplit();
    }


    /**
     * Enumeration of a partition of a dataset          
     * */
    public @Nullable List<FSPath> enumeratePartition(Partition p, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // Folder-representable schemes list only the partition's folder; other schemes list from
        // the root and select the partition's files afterwards.
        String prefix = "";
        if (dataset.getPartitioningSchema()!= null && FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema())) {
            prefix = FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema());
        } 
        logger.info("enumeratePartition p=" + (p == null ? "ALL" : p.id()) + " prefix=" + prefix);
        // For managed datasets listing from the root, this flag is set on the caller's settings
        // object, which the caller may reuse.
        if (dataset.isManaged() && StringUtils.isBlank(prefix)) {
            logger.info(" telling fs provider that we're not a single file");
            enumerationSettings.cannotBeASingleFile = true;
        }
        List<FSPath> paths = enumerateFilesystem(prefix, enumerationSettings);
        // Under a folder prefix every listed file belongs to the partition. Otherwise all files
        // are mapped to partitions, and the bucket paths of candidates whose id equals p's id are
        // collected.
        if (paths != null && !paths.isEmpty()) {
            List<FSPath> partitionPaths = new ArrayList<>();
            if (dataset.getPartitioningSchema()!= null && FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema())) {        
                partitionPaths.addAll(paths);
            } else {
                FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
                List<FilePartition> partitions = partitioner.getPartitionsFromFiles(paths);
                for (FilePartition candidate : partitions) {
                    if (candidate.id().equals(p.id())) {
                        for (FileBucket fb : candidate.buckets) {
                            partitionPaths.addAll(fb.paths);
                        }
                    }
                }
            }
            return partitionPaths;
        } else {
            // An empty or null listing gives an empty list when missing partitions count as empty,
            // and null otherwise; callers such as getRequiredFiles and getReadiness handle the
            // null.
            if (dataset.getPartitioningSchema().isPartitioned() && dataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                logger.warn("Considering missing partition " + p + " as empty");
                return new ArrayList<>();
            } else {
                logger.warn("Enumeration of partition " + p + " did not return anything");
                return null;
            }
        }
    }

    
    /**
     * Clears data and structure
     */
    @Override
    public void clearAllDataAndStructure() throws Exception {
        // Clearing data also removes the structure, because for these datasets the files are both.
        clearAllData(); // for FS datasets, clear data = structure
    }
    
    /**
     * Computes number of records, by running the whole pipeline
     * */
    @Override
    public long getRecords() throws Exception {
        // Counts records by pushing the entire dataset through the reading pipeline into a
        // counting output, so the cost grows with the data size.
        CountingProcessorOutput counting = new CountingProcessorOutput();
        UniversalSingleThreadPusher.push(authCtx, dataset, counting, new StreamColumnFactory(), new StreamRowFactory());
        return counting.getCount();
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // Same full read as getRecords, restricted to one partition through the selection.
        CountingProcessorOutput counting = new CountingProcessorOutput();
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        selection.withSelectedPartitions(Lists.newArrayList(p));
        UniversalSingleThreadPusher.push(authCtx, dataset, selection, counting, new StreamColumnFactory(), new StreamRowFactory());
        return counting.getCount();
    }

    /**
     * Three strategies: emptiness check and partition hash when there is no marker file, a union
     * of partition paths across loop items for repeating datasets, or a hash of the marker file's
     * listing. Any exception becomes an error readiness instead of being thrown.
     */
    @Override
    public DatasetReadiness getReadiness(Partition partition, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        String markerFile = dataset.getParams() instanceof AbstractFSConfig ? ((AbstractFSConfig) dataset.getParams()).markerFile : null;
        try {
            if ( StringUtils.isBlank(markerFile) ) {
                // Short-circuit evaluation means isEmpty, which reads records, runs only when
                // notReadyIfEmpty is set.
                if ( dataset.getParams().isNotReadyIfEmpty() && isEmpty(partition)){
                    logger.info("Checking whether partition "+partition.id()+" is empty");
                    return DatasetReadiness.notReady(new CodedIOException(DatasetCodes.ERR_DATASET_PARTITION_EMPTY, "Input partition "+partition.id()+" of dataset "+dataset.getFullName()+" is empty"));
                }
                
                AbstractFSConfig afc = dataset.getParamsAs(AbstractFSConfig.class);
                if (!afc.variablesExpansionLoopConfig.isEnabled()) {
                    FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                    // The flag is set on a fresh settings object so that readiness listing can be
                    // distinguished by the provider.
                    enumerationSettings.forReadinessComputation = true;
                    logger.debug("getReadiness: will enumerate partition "+partition);
                    List<FSPath> partitionPaths = enumeratePartition(partition, enumerationSettings);
                    logger.debugV("getReadiness: enumerated partition, found %d paths, computing hash", partitionPaths == null ? 0 : partitionPaths.size());
                    return getReadinessForPaths(partitionPaths);
                } else {
                    // Paths from all loop iterations are concatenated in iteration order;
                    // iterations returning null are skipped. If the union is empty the dataset is
                    // reported not ready.
                    List<FSPath> partitionPaths = new ArrayList<>();
                    for (JsonObject jo: new VariablesExpansionLoopItemsIterable(authCtx, dataset.getProjectKey(), afc.variablesExpansionLoopConfig)) {
                        try {
                            DynamicLevelsStack.pushLevel(jo);
                            FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                            enumerationSettings.forReadinessComputation = true;
                            logger.debug("getReadiness: will enumerate partition "+partition+" for loop iteration");
                            List<FSPath> iterationPaths = enumeratePartition(partition, enumerationSettings);
                            logger.debugV("getReadiness: enumerated partition, found %d paths", iterationPaths == null ? 0 : iterationPaths.size());
                            if (iterationPaths != null) {
                                partitionPaths.addAll(iterationPaths);
                            }
                        } finally {
                            DynamicLevelsStack.popLevel();
                        }
                    }
                    logger.debugV("getReadiness: enumerated partition for loop, found %d paths, computing hash", partitionPaths == null ? 0 : partitionPaths.size());
                    return getReadinessForPaths(partitionPaths);
                }
                
            } else {
                // With a marker file the partition argument is not used: readiness depends only on
                // what is listed at the marker path.
                FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                enumerationSettings.forReadinessComputation = true;
                return getReadinessForPaths(enumerateFilesystem(markerFile, enumerationSettings));
            }
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        }
    }
    
    /**
     * Builds one string of "path=size@lastModified" per file, with no separator between entries,
     * and hashes it with MD5 in Base64. Files a (10 bytes, mtime 1000) and b (5, 2000) give
     * "a=10@1000b=5@2000". Any change to names, sizes, times or list order changes the hash. A
     * null or empty list gives not-ready.
     */
    private DatasetReadiness getReadinessForPaths(@Nullable List<FSPath> paths) {
        if (paths != null && !paths.isEmpty()) {
            StringBuilder identifier = new StringBuilder();
            for (FSPath p : paths) {
                identifier.append(p.path()).append('=').append(p.getSize()).append('@').append(p.getLastModified());
            }
            return DatasetReadiness.ready(DKUtils.md5Base64(identifier.toString()));
        } else {
            logger.warn("No paths returned for dataset "+this.getDataset().getFullName());
            return DatasetReadiness.notReady(new CodedIOException(JobRunCodes.ERR_JOB_INPUT_DATASET_NOT_READY_NO_FILES, "No files found in dataset"));
        }
    }

    /**
     * Fast check whether a partition is empty, reads at most a couple of records
     * */
    protected boolean isEmpty(Partition partition) throws Exception {
        // Reads through a selection capped at 2 records, so the check stops early; a count of 0
        // means empty.
        CountingProcessorOutput counting = new CountingProcessorOutput();
        StreamableDatasetSelection selection = StreamableDatasetSelection.head100K();
        selection.withSelectedPartitions(Lists.newArrayList(partition));
        selection.maxRecords = 2;
        UniversalSingleThreadPusher.push(authCtx, dataset, selection, counting, new StreamColumnFactory(), new StreamRowFactory());
        return counting.getCount() == 0;
    }

    /**
     * Callers set fields such as forReadinessComputation, firstNonEmpty, totalSizeLimit or
     * cannotBeASingleFile on the returned object before using it.
     */
    public abstract FSEnumerationSettings getEnumerationSettings(); 
    
    /**
     * For a single file, returns its stat when its size is positive, else null. For folders, it
     * enumerates under the first loop item only, failing when the driving dataset yields none, and
     * asks the provider for the first non-empty file.
     */
    public FSPath getFirstNonEmptyPath() throws Exception {
        logger.info("Finding first non empty path in dataset");
        if (this.isSingleFile()) {
            FSPathOrDirectory status = getProvider().stat("/"+getSingleFile());
            return (status != null && status.getSize() > 0L) ? status : null;
        } else {
            JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, dataset.getProjectKey(), dataset.getParamsAs(AbstractFSConfig.class).variablesExpansionLoopConfig, "Driving dataset is empty, cannot find file for preview");
            // try-with-resources pops the dynamic level on every exit, including the early returns
            // below.
            try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
                
                FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                enumerationSettings.firstNonEmpty = true;
                // Goes straight to the provider, bypassing the subclass enumerateFilesystem and
                // the root cache.
                FSEnumerationResult enumerationResult = getProvider().enumerateRecursive("/", enumerationSettings);
                // A failed enumeration or a missing root both give null, which callers treat as
                // "no preview file".
                if (!enumerationResult.isSuccessful() || !enumerationResult.enumerationPrefixExists()) {
                    return null;
                }
                ArrayList<FSPath> paths = Lists.newArrayList(enumerationResult.getPaths());
                if (!paths.isEmpty()) {
                    return paths.get(0);
                }
                // otherwise, falls through. Calling code should handle that.
                return null;
            }
        }
    }

    
    /**
     * returns a list of paths (relative to connection basedir) for the paths under the prefix.
     **/
    protected abstract List<FSPath> enumerateFilesystem(String path, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException;
    
    /**
     * returns a stream for a path relative to connection basedir
     **/
    public abstract EnrichedInputStream getStream(
            FSPath path, 
            @Nullable FilePartition partitionIfAny) throws IOException, InterruptedException, DKUSecurityException, CodedException;
    
    /**
     * returns the root path of the dataset, for information purposes
     **/
    public abstract String getInformationalRootPath()  throws IOException, DKUSecurityException, CodedException ;
    
    
    
    /**
     * Whether the dataset represents a single file
     **/
    public boolean isSingleFile() throws IOException, DKUSecurityException, CodedException {
        // Building the provider is a side effect of this call, since the single-file check happens
        // during that build.
        return getSingleFile() != null;
    }

    /**
     * Path of the single file represented by the dataset (relative to dataset root)
     */
    public String getSingleFile() throws IOException, DKUSecurityException, CodedException {
        // Only the build sets isSingleFile, so it must run before the field is read.
        getProvider(); // build the provider, that builds the 'isSingleFile' result
        return isSingleFile;
    }
    
    
    /**
     * Dataset-relative path prefix for a partition
     * **/
    public String getPartitionRelPath(Partition targetPartition) throws IOException {
        // Relative to the dataset root, as computed by the partitioning schema.
        return FilePartitioner.getRelPath(targetPartition, dataset.getPartitioningSchema());
    }

    /**
     * Relative path of one numbered output file of a partition, with the given extension.
     */
    public String getPartitionSplitFilePath(Partition targetPartition, int splitId, String ext) throws IOException {
        return FilePartitioner.getSplitFileRelPath(targetPartition, dataset.getPartitioningSchema(), splitId, ext);
    }
    
    /** Full informational path for a partition **/
    public String getPartitionPath(Partition targetPartition) throws IOException, DKUSecurityException, CodedException {
        // Plain string concatenation of the root and the relative path; no separator is inserted
        // here.
        throwNotSupportedIfRepeating();
        
        return getInformationalRootPath() + FilePartitioner.getRelPath( targetPartition, dataset.getPartitioningSchema());
    }

    /**
     * True if the dataset supports global sharded writing, ie write different parts of the dataset without synchronizing
     */
    @Override
    public boolean isParallelWritable() throws Exception {
        // Parquet format is checked first and always reports not parallel-writable; the null check
        // keeps datasets without a format type from failing here.
        if (dataset.getFormatType() != null
                && dataset.getFormatType().equals(ParquetFormatMeta.META.getType())) {
            logger.info("Parquet -> Not parallel-writable");
            return false;
        }
        
        // Otherwise the handler metadata decides from the dataset's read/write options.
        final boolean parallelWritable = getMeta().isParallelWritable(dataset.getModel().readWriteOptions);
        return parallelWritable;
    }

    /**
     * Always false: these handlers never report that the output clears itself.
     */
    @Override
    public boolean outputHandlesClear() {
        return false;
    }

    /**
     * Copies from the single-file name, which is null for folder datasets, into the zip entry
     * named by the given file.
     */
    public long transferToZip(ZipWriteFS zipWriteFS, RelFile to) throws IOException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        
        return new FsProviderToReadWriteFSTransferer(getProvider(), zipWriteFS).transfer(getSingleFile(), to.toString());
    }

    /**
     * The temporary local provider on the source path is closed by the try block. The cached
     * destination provider is left open, which the warning suppression covers.
     */
    @SuppressWarnings("resource")
    public long transferFrom(File from) throws IOException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        
        try (LocalFSProvider fromProvider = LocalFSProvider.makeFSProviderOnRoot(from.getAbsolutePath())) {
            return new FsToFsProviderTransferer(fromProvider, getProvider()).transfer("", "");        
        }
    }

    /**
     * Refuses risky clears by throwing CodedIOException. External datasets need allowClear: the
     * global per-connection flag (default false), overridden by the connection's own property when
     * the connection can be loaded. A clear at the connection root, meaning a blank path or "/",
     * also needs the general flag (default true) and the per-connection flag (default false).
     */
    protected void checkClearIsNotDangerous() throws IOException {
        AbstractFSConfig params = dataset.getParamsAs(AbstractFSConfig.class);
        String datasetPath = params.path;
        // A blank connection name becomes "no_connection" and is used as such in the parameter
        // keys.
        String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");
        boolean allowed;
        
        if (!dataset.isManaged()) {
            allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external."+connectionName+".allowClear", false);
            // Any failure while loading the connection or its properties is swallowed, leaving the
            // global per-connection value in place.
            try {
                DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, connectionName);
                if (conn != null && conn instanceof FSProviderizableConnection) {
                    Params p = ConnectionUtils.getParamsFromProperties(authCtx, (FSProviderizableConnection) conn);
                    allowed = p.getBoolParam("dku.connection.externalDatasets.allowClear", allowed);
                }
            } catch (Throwable t) {
                // ignore
            }
            if (!allowed) {
                throw new CodedIOException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Clearing external (i.e., non-managed) datasets in connection "+connectionName+" is forbidden. Do you want to use a managed dataset instead?");
            }
            logger.warnV("Clearing dataset %s on external FS connection %s, dataset connection path %s", getDataset().getName(), connectionName, params.path);
        }

        // With neither root flag configured, the result is true AND false, so a root clear throws
        // by default; it passes only when the per-connection allowClearRoot is set to true and the
        // general one is not set to false.
        if (StringUtils.isBlank(datasetPath) || "/".equals(datasetPath)) {
            if (dataset.isManaged()) {
                allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed.allowClearRoot", true);
                allowed &= ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed."+connectionName+".allowClearRoot",false);
                if (!allowed) {
                    throw new CodedIOException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Placing a managed dataset at the root of a connection is not permitted");
                }
                logger.warnV("Clearing dataset %s on external FS connection %s root path!", getDataset().getName(), connectionName);
            } else {
                allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external.allowClearRoot", true);
                allowed &= ApplicationConfigurator.getParams().getBoolParam("dku.datasets.external."+connectionName+".allowClearRoot",false);
                
                if (!allowed) {
                    throw new CodedIOException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Clearing external dataset at root of connection "+connectionName+" is forbidden");
                }
                logger.warnV("Clearing dataset %s on managed FS connection %s root path!", getDataset().getName(), connectionName);
            }
        }
    }
    
    /**
     * Runs the clear checks first. Blob-like providers are deleted recursively without a stat,
     * while other providers are stat-ed and only deleted when something exists at the path.
     */
    protected void clearPartitionPath(FSProvider provider, String partitionPath) throws IOException, CodedException, DKUSecurityException {
        checkClearIsNotDangerous();
        throwNotSupportedIfRepeating();
        
        if (provider instanceof BlobLikeFSProvider) {
            // blob stores do not differentiate files from folders,
            // so we just delete the folder recursively
            provider.deleteRecursive(partitionPath);
        } else {
            // other filesystems: only delete recursively if something exists at that path
            if (provider.stat(partitionPath) != null) {
                provider.deleteRecursive(partitionPath);
            }
        }
    }

    /**
     * A null list does nothing. Managed datasets and unmanaged folder datasets delete each path
     * recursively. Unmanaged single-file datasets instead open a write stream on each path and
     * close it at once, going through the cached provider rather than the one passed in.
     */
    protected void clearPartitionPaths(FSProvider provider, List<FSPath> paths) throws IOException, DKUSecurityException, CodedException {
        checkClearIsNotDangerous();
        throwNotSupportedIfRepeating();
        
        if (paths != null) {
            if(isManaged()) {
                for (FSPath path : paths) {
                    provider.deleteRecursive(path.path());
                }
            } else if (isSingleFile()) {
                for (FSPath path : paths) {
                    getProvider().write(path.path()).close();
                }
            } else {
                for (FSPath path : paths) {
                    provider.deleteRecursive(path.path());
                }
            }
        }
    }

    /**
     * Managed datasets: deletes what is at the path. Unmanaged datasets: empties the path.
     */
    protected void clearOrEmptyPartitionPath(FSLikeFSProvider provider, String partitionPath) throws IOException, CodedException, DKUSecurityException {
        // The danger and repeating checks run before anything is deleted or emptied.
        checkClearIsNotDangerous();
        throwNotSupportedIfRepeating();
        
        // For managed datasets, the stat avoids deleting a path where nothing exists.
        if (isManaged()) {
            // recursive-delete, if anything exists there
            if (provider.stat(partitionPath) != null) {
                provider.deleteRecursive(partitionPath);
            }
        } else {
            // For unmanaged datasets, makeEmpty is called on the path instead of deleting it.
            provider.makeEmpty(partitionPath);
        }
    }

    /**
     * Deletes the given paths recursively
     */
    protected void clearOrEmptyPartitionPaths(FSLikeFSProvider provider, List<FSPath> paths) throws IOException, CodedException, DKUSecurityException {
        // Both branches delete every path recursively; a null or empty list does nothing.
        checkClearIsNotDangerous();
        throwNotSupportedIfRepeating();
        
        if (paths != null) {
            if (isManaged()) {
                for (FSPath path : paths) {
                    provider.deleteRecursive(path.path());
                }
            } else {
                if (!paths.isEmpty()) {
                    for (FSPath path : paths) {
                        provider.deleteRecursive(path.path());
                    }
                }
            }
        }
    }

    /**
     * Always false: there are no slow post-create operations here.
     */
    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    /**
     * Empty hook called at the start of getLengthIfSmallerThan; it is protected so subclasses can
     * override it.
     */
    protected void printLocationInfo() {
    }

    /**
     * A single file returns its stat size, or 0 when the stat is null, without using sizeLimit.
     * Folders are listed recursively, narrowed to the partition folder when one applies, with
     * sizeLimit passed as totalSizeLimit, and the listed sizes are summed.
     */
    public long getLengthIfSmallerThan(final Partition partition, final long sizeLimit) throws  IOException, InterruptedException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        
        printLocationInfo();
        logger.info("Estimating size of partition in dataset =" + (partition == null ? "ALL" : partition.id()));
        if (isSingleFile()) {
            FSPathOrDirectory file = getProvider().stat(getSingleFile());
            return (file != null ? file.getSize() : 0L);
        } else {
            String prefix = "";
            
            // restrict to the partition folder, unless all partitions are requested
            if (partition != null 
                    && !"ALL".equals(partition.id())
                    && dataset.getPartitioningSchema()!= null 
                    && FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema())) {
                prefix = getPartitionRelPath(partition);
            }
            
            FSEnumerationSettings enumerationSettings = getEnumerationSettings();
            enumerationSettings.totalSizeLimit = sizeLimit;
            
            FSEnumerationResult enumerationResult = getProvider().enumerateRecursive(prefix, enumerationSettings);
            // An unsuccessful enumeration reports 0, while a missing prefix throws
            // FileNotFoundException; the two cases are distinguished in this order.
            if (!enumerationResult.isSuccessful()) {
                return 0;
            }
            if (!enumerationResult.enumerationPrefixExists()) {
                throw new FileNotFoundException("Nothing at path " + prefix);
            }
            long totalSize = 0L;
            for (FSPath path : enumerationResult.getPaths()) {
                totalSize += path.getSize();
            }
            return totalSize;
        }

    }

    /**
     * Unchecked guard used by every operation that cannot handle loop-expanded datasets; it reads
     * the current params on each call.
     */
    protected void throwNotSupportedIfRepeating() {
        if (dataset.getParamsAs(AbstractFSConfig.class).variablesExpansionLoopConfig.isEnabled()) {
            throw new IllegalArgumentException("This capability is not supported on repeating datasets");
        }
    }
    /**
     * One static logger is shared by every FS dataset handler.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.fsbased");
}
