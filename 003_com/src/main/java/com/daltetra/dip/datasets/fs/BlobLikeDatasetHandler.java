/*
 * Reads, writes, clears, lists and browses dataset files on a blob-like filesystem provider,
 * leaving the connection and extra Hadoop properties to subclasses. The constructor keeps the raw
 * params and a deep copy whose path has variables expanded; connection checks and file selection
 * rules are taken from that resolved copy. Most operations branch on isSingleFile(): a single-file
 * dataset stats, reads, truncates or browses its one path, while other datasets work recursively
 * from the root "/". Parquet, SequenceFile, RCFile and ORC data is not read or written through the
 * blob provider but through an HDFS provider built over the fully qualified root with the
 * subclass's extra properties. Both clearing methods invalidate the root enumeration cache once
 * they have deleted data, so later listings see the change.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileOutput;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatConfig;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileOutput;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatConfig;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileOutput;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetOutput;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * Config is the subclass's params type; the constructor casts the dataset params to it without a
 * check.
 */
public abstract class BlobLikeDatasetHandler<Config extends AbstractFSDatasetHandler.AbstractFSConfig> extends AbstractHDFSableDatasetHandler implements FSDatasetBrowseService.BrowsableHandler{
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.bloblike");

    /**
     * Raw params as stored on the dataset; the path may still contain variable references.
     */
    protected final Config config;
    /**
     * Copy of config with its path variable-expanded; used wherever the effective connection or
     * selection rules are needed.
     */
    protected final Config resolvedConfig;

    public BlobLikeDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        // Because of erasure, at runtime this cast only checks against AbstractFSConfig, so a
        // wrong subclass type fails later, where a Config-specific member is used.
        this.config = (Config) dataset.getParams();
        // The copy is deep so that expanding the path below leaves the dataset's own params,
        // marked @Unmodified, untouched.
        this.resolvedConfig = JSON.deepCopy(config);
        resolvedConfig.path = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.path, authCtx);
    }

    /**
     * Throws ClassCastException if the subclass's provider does not implement BlobLikeFSProvider.
     */
    public BlobLikeFSProvider getTypedProvider() throws IOException, DKUSecurityException, CodedException {
        return (BlobLikeFSProvider)getProvider();
    }

    @Override
    public String getFullyQualifiedPartitionPath(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException  {
        // Plain string concatenation of the fully qualified root and the partition's relative
        // path; no separator is inserted between them.
        return getFullyQualifiedRootPath() + getPartitionRelPath(partition);
    }

    @Override
    public String getEffectiveDatasetRootWithinAuthority() throws IOException, DKUSecurityException, CodedException {
        return getTypedProvider().getRootWithinBucket();
    }

    /**
     * The parameter named config hides the field of the same name, so inside this method config is
     * the Hadoop Configuration being filled.
     */
    @Override
    public void addExtraConf(Configuration config, boolean keepDefaultFS) throws IOException, DKUSecurityException {
        for (AbstractSQLConnection.CustomDatabaseProperty kv: getHDFSExtraConf()) {
            config.set(kv.name, kv.value);
        }
    }

    /**
     * Single source of extra Hadoop properties, shared by addExtraConf, getFSExtraConf and
     * getAsHDFSProvider so all three see the same set.
     */
    protected abstract List<AbstractSQLConnection.CustomDatabaseProperty> getHDFSExtraConf() throws IOException, DKUSecurityException;

    @Override
    public List<SimpleKeyValue> getFSExtraConf() throws IOException, DKUSecurityException {
        List<SimpleKeyValue> ret = Lists.newArrayList();
        for(AbstractSQLConnection.CustomDatabaseProperty cdp : getHDFSExtraConf()) {
            ret.add(new SimpleKeyValue(cdp.name, cdp.value));
        }
        return ret;
    }

    /**
     * Builds a new HDFS connection per call, rooted at the dataset's fully qualified root, with
     * ACL synchronization off and the DSS_USER clear mode. The provider's own root is "/" relative
     * to that connection root, so paths given to it are dataset-relative, just as with the blob
     * provider.
     */
    protected HDFSProvider getAsHDFSProvider() throws IOException, DKUSecurityException, CodedException, InterruptedException {
        HDFSConnection connection = new HDFSConnection();
        connection.params.aclSynchronizationMode = HDFSConnection.ACLSynchronizationMode.NONE;
        connection.params.clearMode = HDFSConnection.ClearMode.DSS_USER;
        connection.params.setRoot(getFullyQualifiedRootPath());
        connection.params.setExtraConf(getHDFSExtraConf());
        return new HDFSProvider(authCtx, connection, "/", dataset.getProjectKey());
    }

    public abstract DSSConnection getConnection();

    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
        // The result is discarded; building the provider is the check, and its exceptions
        // propagate to the caller.
        getProvider();
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public void createManaged() throws Exception {
        // In single-file mode managed creation is refused outright, without checking whether the
        // blob exists; otherwise nothing is created up front.
        if (isSingleFile()) {
            throw new IOException(" Blob already exists !");
        }
    }

    @Override
    public void clearAllData() throws Exception {
        logger.info("Clear all data");
        // Writability is checked before anything is deleted, so a read-only connection fails with
        // nothing removed.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);

        checkClearIsNotDangerous();

        BlobLikeFSProvider provider = getTypedProvider();

        if (isManaged()) {
            // The root is stat'ed first so that clearing a dataset whose root does not exist yet
            // is a no-op, not an error.
            if (provider.stat("/") != null) {
                getProvider().deleteRecursive("/");
            }
        } else if (isSingleFile()) {
            // A single file is truncated rather than deleted: opening it for writing and closing
            // right away leaves an empty file at the same path.
            getProvider().write(getSingleFile()).close();
        } else {
            if (provider.stat("/") != null) {
                getProvider().deleteRecursive("/");
            }
        }
        invalidateRootEnumerationCache();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Clear partitions");
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);

        BlobLikeFSProvider provider = getTypedProvider();
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        // Since && binds tighter than ||, paths are deleted one by one when the scheme is null, or
        // when it is partitioned but cannot be mapped to folders; an unpartitioned, non-null
        // scheme takes the folder branch.
        if (scheme == null || scheme.isPartitioned() && !FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
            // partitioning scheme of the dataset is not file fs representable
            // we cannot erase partition as folders..
            for (Partition p : partitions) {
                logger.info("Clearing partition as set of paths : '" + p.id() + "'");
                // Lists the partition's files with the variable-expanded selection rules, then
                // deletes exactly those paths instead of a folder.
                List<FSPath> paths = enumeratePartition(p, getEnumerationSettings());
                clearPartitionPaths(provider, paths);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        } else {
            for (Partition p : partitions) {
                logger.info("Clearing partition as a folder : '" + p.id() + "'");
                String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema());

                // These checks sit inside the loop, so they run again before each partition's
                // deletion.
                checkClearIsNotDangerous();
                throwNotSupportedIfRepeating();
                FSProvider.DeleteRecursiveSettings drs = new FSProvider.DeleteRecursiveSettings();
                drs.cannotBeASingleFile = true;
                provider.deleteRecursiveWithSettings(partitionPath, drs);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        }
        invalidateRootEnumerationCache();
    }

    @Override
    public Output buildOutput(Partition targetPartition, final int targetSplit, final int resplitFactor, final WarningsContext warningsContext) throws Exception {
        // Writability is checked before the format is even looked at, so Delta on a read-only
        // connection reports the connection error first.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        if(dataset.getFormatType().equals(DeltaFormat.META.getType())) {
            throw new UnsupportedOperationException("Delta format can only be written with the Spark engine");
        }
        // Hadoop-based formats are written through an HDFS provider over the same root, not
        // through the blob provider.
        if (dataset.getFormatType().equals(ParquetFormatMeta.META.getType())) {
            return new ParquetOutput(getAsHDFSProvider(), getDataset(), targetPartition, targetSplit, warningsContext, dataset.getFormatParamsAs(ParquetFormatConfig.class));
        }
        if (dataset.getFormatType().equals(SequenceFileFormatMeta.META.getType())) {
            return new SequenceFileOutput(getAsHDFSProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(SequenceFileFormatConfig.class), warningsContext);
        }
        if (dataset.getFormatType().equals(RCFileFormatMeta.META.getType())) {
            return new RCFileOutput(getAsHDFSProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(RCFileFormatConfig.class), warningsContext);
        }
        if (dataset.getFormatType().equals(ORCFileFormatMeta.META.getType())) {
            return new ORCFileOutput(getAsHDFSProvider(), getDataset(), targetPartition, targetSplit, dataset.getFormatParamsAs(ORCFileFormatConfig.class), warningsContext);
        }

        // don't check sub class deeper than compressible
        String compress = dataset.getFormatParams() instanceof CompressibleFormatParams
                ? ((CompressibleFormatParams)dataset.getFormatParams()).compress : "";

        // In single-file mode the writer is built lazily, once per getWriter call, and always
        // targets the configured file with the requested write mode.
        if (isSingleFile()) {
            final String path = getSingleFile();
            return new Output() {
                @Override
                public OutputWriter getWriter(WriteMode mode) throws IOException, CodedException, DKUSecurityException {
                    return new BlobLikeSingleFileOutputWriter(authCtx, dataset.getProjectKey(), getTypedProvider(), path,
                            dataset.getFormatType(), dataset.getFormatParams(), dataset.getSchema(), warningsContext, mode,
                            compress
                            );
                }
            };
        }

        // An unpartitioned write (null partition) goes under the dataset root "/"; otherwise it
        // goes under the partition's folder path.
        String prefix = targetPartition == null ? "/" : FilePartitioner.computePartitionRelPathAsFolder(targetPartition, dataset.getPartitioningSchema());
        // compress is "" when the format params are not compressible.
        return new BlobLikeResplitOutput(authCtx, dataset.getProjectKey(), getTypedProvider(), prefix, targetSplit, resplitFactor,
                dataset.getFormatType(), dataset.getFormatParams(), dataset.getSchema(), warningsContext,
                compress, dataset.getModel().readWriteOptions);
    }

    @Override
    public FSEnumerationSettings getEnumerationSettings() {
        FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();

        // The rules are deep-copied because they are then expanded in place; expanding
        // resolvedConfig's rules directly would keep the first expansion for every later call.
        enumerationSettings.selectionRules = JSON.deepCopy(resolvedConfig.filesSelectionRules);
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        // Variables are resolved for this project and user each time the method runs, so a fresh
        // settings object reflects current variable values.
        VariablesContext vc = vs.getForProjectAndUser(authCtx, dataset.getProjectKey());
        FSEnumerationSettings.expandSelectionRulesInPlace(enumerationSettings.selectionRules, vc);
        logger.trace(()-> "Variable-expanded selection rules: " + JSON.log(enumerationSettings.selectionRules));

        return enumerationSettings;
    }

    @Override
    public FSPath getFirstNonEmptyPath() throws Exception {
        logger.info("Finding first non empty path in dataset");
        if (isSingleFile()) {
            // A single file counts only if it exists and has a size above zero; a missing or empty
            // file gives null.
            FSPathOrDirectory status = getProvider().stat("/" + getSingleFile());
            return status != null && status.getSize() > 0 ? status : null;
        } else {
            // Takes only the first iteration of the variables-expansion loop, failing with the
            // given message if the driving dataset has no rows.
            JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, dataset.getProjectKey(),
                    dataset.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig, "Driving dataset is empty, cannot find file for preview");
            // try-with-resources removes the pushed variables level on every exit path, including
            // the early returns and any exception.
            try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
                FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                    // Asks the provider to stop once it finds a non-empty file rather than list
                    // the whole tree.
                    enumerationSettings.firstNonEmpty = true;
                    FSEnumerationResult enumerationResult = getProvider().enumerateRecursive("/", enumerationSettings);
                    // An enumeration that failed or a missing root gives null here, not an error,
                    // unlike in enumerateFilesystem.
                    if(!enumerationResult.isSuccessful() || !enumerationResult.enumerationPrefixExists()) {
                    return null;
                }
                Iterator<FSPath> paths = enumerationResult.getPaths().iterator();
                return paths.hasNext() ? paths.next() : null;
            }
        }
    }

    @Override
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        logger.info("Enumerating blob-like dataset " + dataset.getFullName() + " prefix=" + prefix);
        logger.trace(() -> "Enumeration settings=" + JSON.log(enumerationSettings));

        if(isSingleFile()) {
            // A missing single file gives null instead of an exception.
            FSPathOrDirectory file = getProvider().stat(getSingleFile());
            return file == null ? null : Lists.newArrayList(file);
        } else {
            FSEnumerationResult enumerationResult = getProvider().enumerateRecursive(prefix, enumerationSettings);
            if(!enumerationResult.isSuccessful()) {
                // Unlike getFirstNonEmptyPath, a failed listing throws, keeping the provider's
                // error as the cause.
                throw new DataStoreIOException("Failed to list files", enumerationResult.getError());
            }
            if(!enumerationResult.enumerationPrefixExists()) {
                // A blank prefix, such as "" or "   ", means the dataset root itself is missing
                // and gets the root-specific error code; any other prefix gets the generic
                // path-missing code.
                if (StringUtils.isBlank(prefix)) {
                    throw new DataStoreIOException("Root path of the dataset does not exist").withCode(FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST);
                } else {
                    throw new DataStoreIOException("Path does not exist in the dataset: '" + prefix + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_PATH_DOES_NOT_EXIST);
                }
            }
            return Lists.newArrayList(enumerationResult.getPaths());
        }
    }

    @Override
    public EnrichedInputStream getStream(FSPath path, FilePartition partition) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        EnrichedInputStream ret = null;
        // A null format type becomes "", so the equality checks below cannot throw.
        String formatType = StringUtils.defaultIfBlank(dataset.getFormatType(), "");
        if (formatType.equals(ParquetFormatMeta.META.getType()) ||
                formatType.equals(SequenceFileFormatMeta.META.getType()) ||
                formatType.equals(RCFileFormatMeta.META.getType()) ||
                formatType.equals(ORCFileFormatMeta.META.getType())) {
            /* Hadoop-based formats are read through an HDFS provider */
            if (isSingleFile()) {
                // In single-file mode the path argument is ignored and the configured file is
                // read.
                ret = getAsHDFSProvider().read(getSingleFile());
            } else {
                ret = getAsHDFSProvider().read(path.path());
            }
        } else {
            if (isSingleFile()) {
                ret = getProvider().read(getSingleFile());
            } else {
                ret = getProvider().read(path.path());
            }
        }
        // The stream is tagged with the partition it came from when one was opened; null passes
        // through unchanged.
        if (ret != null) {
            ret.setPartition(partition);
        }
        return ret;
    }

    @Override
    public FSBrowsePath browse(String prefix) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (isSingleFile()) {
            // In single-file mode the given prefix is ignored and the configured file is browsed
            // instead.
            return getProvider().browse("/" + getSingleFile(), FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
        } else {
            return getProvider().browse(prefix, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
        }
    }
}
