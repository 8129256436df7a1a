/*
 * Reads a dataset whose data is a list of HTTP(S) URLs; every write operation throws. getSources
 * is the hub: it resolves the configured URLs for a partition by substituting the partition
 * identifier, or concatenates them across all partitions for ALL. getPartitionSplit and
 * getSingleSplit wrap those URLs in an InputSplit that opens them one after another through the
 * shared HTTPFSProvider. Readiness hashes each URL's size and last-modified time, and record
 * counts stream the data through a counting output. The provider is created in the constructor and
 * released by close.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avro.reflect.Nullable;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPDatasetHandler extends AbstractFSLikeDatasetHandler  {
    
    /**
     * Both are fixed at construction; the provider does every HTTP read, stat and enumeration and
     * is shared by all splits this handler creates.
     */
    private final BuiltinFSDatasets.HTTPDatasetConfig config;
    private final HTTPFSProvider provider;

    // ---------------------------------------------------------------------------------
    // Input Split
    // ---------------------------------------------------------------------------------
    
    public class InputSplit extends StreamsInputSplit implements FSDatasetUtils.PathsBasedSplit {
        /**
         * Splits are inner instances, so they read through the enclosing handler's provider.
         */
        private final List<String> urls;
        private final String desc;
        /**
         * Cursor over urls; reset and nextStream are synchronized so they never see it
         * half-updated.
         */
        private int index = 0;

        /**
         * Empty split: isEmpty is true and nextStream returns null at once.
         */
        public InputSplit() {
            this(new ArrayList<String>(0), "HTTP:empty");
        }

        /**
         * The single URL also serves as the description.
         */
        public InputSplit(String url) {
            this(Collections.singletonList(url), url);
        }

        public InputSplit(List<String> urls, String desc) {
            this.urls = urls;
            this.desc = desc;
        }

        @Override
        public String getDesc() {
            return this.desc;
        }

        @Override
        public synchronized void reset() {
            index = 0;
        }

        @Override
        public synchronized EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException {
            // Returning null signals the end of the split; with two URLs, calls open urls[0], then
            // urls[1], then return null until reset.
            if (urls == null || index == urls.size())
                return null;
            return provider.read(urls.get(index++));
        }

        public boolean isEmpty() {
            return urls == null || urls.isEmpty();
        }

        @Override
        public List<FSPath> getPaths() {
            List<FSPath> paths = new ArrayList<>(urls.size());
            for (String url: urls) {
                paths.add(new FSPath("/" + url));
            }
            return paths;
        }

        @Override
        public EnrichedInputStream getStreamForPath(FSPath p) throws IOException, InterruptedException, DKUSecurityException {
            // Drops the leading "/" to recover the URL.
            return provider.read(p.path().substring(1));
        }
        
    }
    
    // ---------------------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------------------
    
    public HTTPDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        super(authCtx, dataset);
        
        // The assert only runs when assertions are enabled; otherwise a wrong params type fails at
        // the cast below with ClassCastException.
        assert dataset.getParams() instanceof BuiltinFSDatasets.HTTPDatasetConfig;
        config = (BuiltinFSDatasets.HTTPDatasetConfig)dataset.getParams();

        // The global proxy is used only when the dataset asks for it and one is configured;
        // otherwise a fresh ProxySettings is passed.
        boolean useGlobalProxy = config.useGlobalProxy;
        this.provider = new HTTPFSProvider(authCtx,
            null,
            config.consider404AsEmpty,
            config.fallbackHeadToGet,
            config.trustAnySSLCertificate, 
            useGlobalProxy && ApplicationConfigurator.getProxySettings() != null ? ApplicationConfigurator.getProxySettings() : new ProxySettings());
    }
    
    // ---------------------------------------------------------------------------------
    // AbstractDatasetHandler / FSLikeDatasetProvider implementation
    // ---------------------------------------------------------------------------------
    
    @Override
    public InputSplit getSingleSplit() throws CodedException {
        Partition partition;
        // Unpartitioned: null makes getSources take the single NP partition. Partitioned with no
        // listed partitions: the preview partition is read. Otherwise ALL gathers the URLs of
        // every listed partition.
        if (!dataset.getPartitioningSchema().isPartitioned()) {
            partition = null; // implied
        } else if (config.partitions.isEmpty()) {
            partition = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), config.previewPartition);
        } else {
            partition = Partition.newALL(dataset.getPartitioningSchema());
        }
        return getPartitionSplit(partition);
    }
    
    @Override
    public InputSplit getSampleSplit() throws CodedIOException, CodedException {
        // For a partitioned dataset, a null partition here means the preview partition.
        FSPath path = getFirstNonEmptyPath(null);
        if (path == null) {
            // Zero-sized sample
            return new InputSplit();
        } else {
            // Strips the "/" that enumeration paths carry in front of the URL.
            String url = path.path().substring(1);
            return new InputSplit(Collections.singletonList(url), url);
        }
    }

    @Override
    public void close() throws IOException {
        provider.close();
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return BuiltinFSDatasets.HTTP_META;
    }

    @Override
    public void checkConfiguration() throws CodedException {
        // On a partitioned dataset only one randomly sampled partition's resolved URLs are
        // checked, not every partition.
        Partition p = dataset.getPartitioningSchema().isPartitioned() ? Partition.randomSamplePartition(dataset.getPartitioningSchema()) : null;
        List<BuiltinFSDatasets.HTTPSource> sources = getSources(p);
        // No configured sources passes the check.
        if (sources == null)
            return;
        for (BuiltinFSDatasets.HTTPSource source: sources) {
            try {
                URI uri = new URI(source.url);
                // A URL without a scheme has a null scheme, which fails both case-insensitive
                // comparisons and is rejected.
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                    throw new CodedException(FSProviderCodes.ERR_FSPROVIDER_HTTP_INVALID_URI, "HTTP dataset only supports HTTP(S) URLs, got " + source.url);
                }
            } catch (URISyntaxException e) {
                throw new CodedException(FSProviderCodes.ERR_FSPROVIDER_HTTP_INVALID_URI, "Incorrect URL: " + source.url, e);
            }
        }
    }

    @Override
    public String suggestName() {
        try {
            if (config.sources == null || config.sources.isEmpty())
                return null;
            String url = config.sources.get(0).url;
            if (dataset.getPartitioningSchema().isPartitioned()) {
                // Pick an arbitrary partition's URL
                url = FilePartitioner.substitutePartitionIdentifierInPathForSuggestedName(url, dataset.getPartitioningSchema());
            }
            URI uri = new URI(url);
            String candidateName;
            // Example: path "/data/sales.csv.gz" gives last element "sales.csv.gz"; extension "gz"
            // is in the set and is removed, giving "sales.csv", which later becomes "sales_csv";
            // only one extension is stripped. A path that is empty or just "/" gives no usable
            // last element, so the host is used.
            String[] pathElements = StringUtils.defaultIfBlank(uri.getPath(), "").split("/");
            if (pathElements.length > 0 && !pathElements[pathElements.length - 1].isEmpty()) {
                candidateName = pathElements[pathElements.length - 1];
                //  Remove common extensions if possible
                int lastDot = candidateName.lastIndexOf('.');
                // lastDot > 0 keeps a name that starts with a dot, such as ".csv", unchanged.
                if (lastDot > 0) {
                    String extension = candidateName.substring(lastDot + 1);
                    if (Sets.newHashSet("zip", "gz", "gzip", "bz", "bz2", "csv", "txt", "text", "log", "xsl", "xslx").contains(extension)) {
                        candidateName = candidateName.substring(0, candidateName.length() - 1 - extension.length());
                    }
                }
            } else {
                candidateName = uri.getHost();
            }

            return candidateName.replace('.', '_').replace('-', '_');
        } catch (Exception e) {
            logger.info("Could not suggest name", e);
            return null;
        }
    }

    @Override
    public List<Partition> listPartitions() {
        if (dataset.getPartitioningSchema().isPartitioned()) {
            // Blank identifiers are skipped, so the result can be shorter than config.partitions.
            ArrayList<Partition> partitions = new ArrayList<>(config.partitions.size());
            for (String partition: config.partitions) {
                if (StringUtils.isBlank(partition))
                    continue;
                partitions.add(PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition));
            }
            return partitions;
        } else {
            return Collections.singletonList(Partition.newNP());
        }
    }

    @Override
    public long getRecords() throws Exception {
        // Each partition is counted separately, so the total costs a full read of every partition.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            long total = 0;
            for (Partition p: listPartitions()) {
                total += getPartitionRecords(p);
            }
            return total;
        } else {
            return getPartitionRecords(null);
        }
    }
    
    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        if (getSources(p) == null)
            return 0;
        
        CountingProcessorOutput counting = new CountingProcessorOutput();
        // Only a concrete partition id narrows the selection; null, NP and ALL all read the whole
        // dataset. The count comes from pushing every record through CountingProcessorOutput,
        // which means downloading all of the data.
        if (p != null && !p.isNP() && !p.isAll() && !"NP".equals(p.id()) && !"ALL".equals(p.id())) {
            StreamableDatasetSelection selection = 
                    new StreamableDatasetSelection()
                    .withSelectedPartitionIds(Lists.newArrayList(p.id()));
            UniversalSingleThreadPusher.push(authCtx, dataset, selection, counting, 
                                             new StreamColumnFactory(), new StreamRowFactory());
        } else {
            UniversalSingleThreadPusher.push(authCtx, dataset,
                                             counting, 
                                             new StreamColumnFactory(), new StreamRowFactory());
        }
        return counting.getCount();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.ReadinessComputationSession session) {
        try {
            List<BuiltinFSDatasets.HTTPSource> sources = getSources(p);
            if (sources == null) {
                return DatasetReadiness.notReady(new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Sources are empty"));
            }
            
            // sb collects one "url=size@lastModified" line per source, and its MD5 is the
            // readiness hash, so any change in a size or timestamp changes readiness. A 404
            // allowed as empty adds "0@0" and leaves allEmpty unchanged.
            boolean allEmpty = true;
            StringBuilder sb = new StringBuilder();
            for (BuiltinFSDatasets.HTTPSource source: sources) {
                FSPathOrDirectory path = provider.stat(source.url);
                sb.append(source.url).append('=');
                if (path == null) {
                    if (!config.consider404AsEmpty)
                        return DatasetReadiness.notReady(new IOException("Error 404 (Not Found) while fetching " + source.url));
                    sb.append("0@0\n");
                } else {
                    sb.append(path.getSize()).append('@').append(path.getLastModified()).append("\n");
                    // A size of -1 is not zero, so a source of unknown size counts as non-empty.
                    allEmpty = allEmpty && path.getSize() == 0;
                }
            }
            
            // The zero-size check comes first to avoid a download. Sources of non-zero size may
            // still produce no records, so up to 2 records are then actually read to tell the
            // difference.
            if (dataset.getParams().isNotReadyIfEmpty()) {
                // We must also check whether the sources are empty.
                logger.info("Checking whether partition " + p.id() + " is empty");
                if (allEmpty) // all sources have a zero size
                    return DatasetReadiness.notReady(new CodedIOException(DatasetCodes.ERR_DATASET_PARTITION_EMPTY, "Input partition " + p.id() + " of dataset " + dataset.getFullName() + " is empty"));
                CountingProcessorOutput counting = new CountingProcessorOutput();
                StreamableDatasetSelection selection = StreamableDatasetSelection.head100K();
                selection.withSelectedPartitions(Lists.newArrayList(p));
                selection.maxRecords = 2;
                UniversalSingleThreadPusher.push(authCtx, dataset, selection, counting, new StreamColumnFactory(), new StreamRowFactory());
                if (counting.getCount() == 0)
                    return DatasetReadiness.notReady(new CodedIOException(DatasetCodes.ERR_DATASET_PARTITION_EMPTY, "Input partition " + p.id() + " of dataset " + dataset.getFullName() +" is empty"));
            }
            
            return DatasetReadiness.ready(DKUtils.md5Base64(sb.toString()));
        } catch (Exception e) {
            return DatasetReadiness.error(e);
        }
    }
    
    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // True when some source has content of non-zero or unknown size.
        return getFirstNonEmptyPath(p) != null; 
    }
    
    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new HTTPDatasetTestHandler(this, dataset);
    }
    
    @Override
    public InputSplit getPartitionSplit(Partition partition) throws CodedException {
        List<BuiltinFSDatasets.HTTPSource> sources = getSources(partition);
        // No configured sources gives an empty split rather than null.
        if (sources == null) {
            return new InputSplit();
        }
        ArrayList<String> urls = new ArrayList<>(sources.size());
        for (BuiltinFSDatasets.HTTPSource source: sources) {
            urls.add(source.url);
        }
        return new InputSplit(urls,
            partition == null || partition.isNP() ? "HTTP:all" : "HTTP:" + partition.id());
    }
    
    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws  CodedException  {
        FilterResultWithSplits ret = new FilterResultWithSplits();
        // One split per filtered partition. Rows must be filtered again only when a row filter is
        // present and enabled.
        if (filter.hasPartitionsFiltering()) {
            for (Partition p: filter.getPartitionsClause()) {
                ret.withSplit(getPartitionSplit(p));
            }
        } else {
            ret.withSplit(getSingleSplit());
        }
        ret.setNeedsRefilter(filter.getFilter() != null && filter.getFilter().enabled);
        return ret;
    }

    
    /**
     * A null partition means the first entry of listPartitions, which is NP when unpartitioned,
     * and an empty list throws. Returns null only when no sources are configured; the ALL branch
     * returns a list, possibly empty, and never null.
     */
    private @Nullable List<BuiltinFSDatasets.HTTPSource> getSources(@Nullable Partition partition) throws CodedException {
        Partition p;
        if (partition == null) {
            List<Partition> partitions = listPartitions();
            if (partitions.isEmpty()) {
                throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Partition list is empty but dataset is partitioned");
            }
            p = partitions.get(0);
        } else {
            // ALL on a partitioned dataset: gather the sources of every partition
            if (partition.isAll() && dataset.getPartitioningSchema().isPartitioned()) {
                List<Partition> partitions = listPartitions();
                // Capacity is sources times partitions, one resolved URL each.
                List<BuiltinFSDatasets.HTTPSource> sources = new ArrayList<>(config.sources == null ? 0 : config.sources.size() * partitions.size());
                for (Partition p2 : partitions) {
                    List<BuiltinFSDatasets.HTTPSource> pSources = getSources(p2);
                    if (pSources != null) {
                        sources.addAll(pSources);
                    }
                }
                return sources;
            }
            
            p = partition;
        }
        
        List<BuiltinFSDatasets.HTTPSource> sources = config.sources;
        if (sources == null || sources.isEmpty()) {
            return null;
        } else if (!dataset.getPartitioningSchema().isPartitioned()) {
            return sources;
        } else {
            List<BuiltinFSDatasets.HTTPSource> resolvedSources = new ArrayList<>(sources.size());
            for (BuiltinFSDatasets.HTTPSource source: sources) {
                BuiltinFSDatasets.HTTPSource resolved = new BuiltinFSDatasets.HTTPSource();
                // A fresh HTTPSource holding only the resolved URL, so config.sources is never
                // modified.
                resolved.url = FilePartitioner.resolvePartitionIdentifierInURL(p, dataset.getPartitioningSchema(), source.url);
                resolvedSources.add(resolved);
            }
            return resolvedSources;
        }
    }
    
    /**
     * Return the first non-empty file (or if there are no files, any empty entry)
     */
    private @Nullable FSPath getFirstNonEmptyPath(Partition partition) throws CodedIOException, CodedException {
        Partition p;
        // With no partition given, a partitioned dataset needs previewPartition to know which URLs
        // to probe.
        if (partition == null && dataset.getPartitioningSchema().isPartitioned()) {
            if (StringUtils.isBlank(config.previewPartition)) {
                throw new CodedIOException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Preview partition is required");
            } else {
                p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), config.previewPartition);
            }
        } else {
            p = partition;
        }
        List<BuiltinFSDatasets.HTTPSource> sources = getSources(p);
        if (sources == null)
            return null;

        for (BuiltinFSDatasets.HTTPSource source: sources) {
            logger.debug("Enumerating HTTP source: " + source.url);
            HTTPFSProvider.HTTPFSEnumerationResult result = provider.enumerateRecursive(source.url, new FSEnumerationSettings());
            // A failed request throws. A missing resource throws unless consider404AsEmpty is set,
            // in which case the next source is tried.
            if (!result.isSuccessful()) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_HTTP_REQUEST_FAILED, 
                    "Error while fetching " + source.url, result.getError());
            } else if (result.enumerationPrefixExists()) {
                logger.debug("Prefix exists");

                // Only the first enumerated path of each source is examined; a size of -1
                // (unknown) is treated as non-empty.
                FSPath path = result.getPaths().iterator().next();
                logger.info("Path size: " + path.getSize());
                if  (path.getSize() == -1 || path.getSize() > 0) {
                    return path;
                }
                // else this is empty and we continue
            } else if (!config.consider404AsEmpty) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_HTTP_REQUEST_FAILED_STATUS,
                    "Error 404 (Not Found) while fetching " + source.url);
            } else {
                logger.info("Prefix does not exist (404?)");
            }
        }

        // We didn't find any non-empty file.
        return null;
    }
    
    @Override
    public boolean isManaged() {
        return false;
    }
    
    @Override
    public void createManaged() throws Exception {
        throw cantWrite();
    }

    @Override
    public void executePreRenameOperations() { }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        if (dataset.getPartitioningSchema().isPartitioned()) {
            // When no partitions are listed, the preview partition is added as the single default.
            // The method returns true only when config was modified this way.
            if (config.partitions.isEmpty() && StringUtils.isNotEmpty(config.previewPartition)) {
                // Use the preview partition as a default partition
                config.partitions.add(config.previewPartition);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() {
        return false;
    }
    
    @Override
    public void clearAllData() throws Exception {
        throw cantWrite();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        throw cantWrite();
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        throw cantWrite();
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor,
                              WarningsContext warningsContext) throws Exception {
        throw cantWrite();
    }

    @Override
    public boolean outputHandlesClear() {
        return false;
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }
    
    /**
     * Shared by every write operation, so all of them fail with the same not-supported code.
     */
    private static CodedException cantWrite() {
        return new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, 
                    "Cannot perform write operation on HTTP dataset");
    }
    
    private static Logger logger = Logger.getLogger("dku.input.http");
}
