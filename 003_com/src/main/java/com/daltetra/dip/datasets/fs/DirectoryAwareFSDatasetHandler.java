/*
 * A base handler for datasets kept on a file-system-like provider, either as a directory tree
 * under the provider root or as one file. The constructor keeps the raw params as config and
 * writes variable-expanded values into resolvedConfig, then lets subclasses add more through
 * completeResolvedConfig. Each read and write method branches on isSingleFile: single-file mode
 * works on getSingleFile(), and the other mode works on "/" with recursive enumeration filtered by
 * selection rules. buildOutput, clearAllData, clearPartitions and createManaged check that the
 * connection is writable; createManaged skips this in single-file mode. Every clearing method ends
 * by invalidating the root enumeration cache.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.output.FSProviderOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.SingleFileOutput;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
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
import org.apache.log4j.Logger;

public abstract class DirectoryAwareFSDatasetHandler<Config extends AbstractFSDatasetHandler.AbstractFSConfig> extends AbstractFSDatasetHandler implements FSDatasetBrowseService.BrowsableHandler {

    /**
     * The dataset params cast without a check to Config; they are kept unexpanded and handed to
     * completeResolvedConfig next to the resolved copy.
     */
    private final Config config;
    /**
     * The result of JSON.deepCopy(config); variable expansion is written here rather than into
     * config, so the params object is not changed by it.
     */
    protected final Config resolvedConfig;

    public DirectoryAwareFSDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        this.config = (Config) dataset.getParams();
        this.resolvedConfig = JSON.deepCopy(config);
        // Only path is expanded against the project variables and authCtx; other fields keep their
        // literal values unless completeResolvedConfig changes them.
        this.resolvedConfig.path = VariablesUtils.expand(dataset.getProjectKey(), this.resolvedConfig.path, authCtx);
        // Unlike the path expansion above, this call gets no authCtx and its return value is not
        // used.
        VariablesUtils.expandListAllowUnresolved(dataset.getProjectKey(), resolvedConfig.filesSelectionRules.explicitFiles);
        // Called last, so overrides see the expanded path and file list; since it runs inside this
        // constructor, an override cannot yet rely on fields that its own subclass sets up.
        completeResolvedConfig(config, resolvedConfig);
    }

    /**
     * Override to add stuff to the resolved config
     */
    protected void completeResolvedConfig(Config config, Config resolvedConfig) {

    }

    /**
     * Throws ClassCastException if the provider from getProvider is not an FSLikeFSProvider.
     */
    protected FSLikeFSProvider getTypedProvider() throws IOException, DKUSecurityException, CodedException {
        return (FSLikeFSProvider) getProvider();
    }

    protected abstract DSSConnection getConnection() throws IOException, DKUSecurityException;

    /**
     * Checks the configuration by ensuring the connection of this dataset can be obtained
     */
    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
        // The connection is fetched only so that a failure throws; the value is discarded.
        getConnection();
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        // Configuration and writability are both checked before any formatter or output object is
        // created.
        checkConfiguration();
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);

        // Single-file output gets a ready-made formatter, while the directory output receives the
        // format type and params, partition, split and resplit factor and sets itself up.
        if (isSingleFile()) {
            logger.info("Single-file output");
            OutputFormatter formatter = FormatFactory.buildFormatter(authCtx, dataset.getProjectKey(), dataset.getFormatType(), dataset.getFormatParams());
            formatter.setOutputSchema(dataset.getSchema());
            // A null warnings context is allowed and just leaves the formatter's default in place.
            if (warningsContext != null) {
                formatter.setWarningsContext(warningsContext);
            }
            return new SingleFileOutput(getProvider(), getSingleFile(), formatter);
        } else {
            return new FSProviderOutput(
                    authCtx,
                    dataset.getProjectKey(),
                    getProvider(),
                    "",
                    targetPartition,
                    dataset.getPartitioningSchema(),
                    targetSplit,
                    resplitFactor,
                    dataset.getFormatType(),
                    dataset.getFormatParams(),
                    dataset.getSchema(),
                    warningsContext,
                    dataset.getModel().readWriteOptions);
        }
    }

    @Override
    public void createManaged() throws Exception {
        if (isSingleFile()) {
            // Creating a managed single-file folder means doing nothing
            return;
        }
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        // The danger check comes before makeEmpty("/"), so nothing is deleted if it throws.
        checkClearIsNotDangerous();
        getTypedProvider().makeEmpty("/");
        invalidateRootEnumerationCache();
    }

    @Override
    public void clearAllData() throws Exception {
        logger.info("Clear all data");
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        FSLikeFSProvider provider = getTypedProvider();
        checkClearIsNotDangerous();
        // Managed datasets lose the whole root, removed only if stat shows it exists. Otherwise a
        // single file is emptied, or the root directory is emptied. Managed is tested first, so a
        // managed single-file dataset takes the recursive delete.
        if (isManaged()) {
            if (provider.stat("/") != null) {
                provider.deleteRecursive("/");
            }
        } else if (isSingleFile()) {
            provider.makeEmpty(getSingleFile());
        } else {
            provider.makeEmpty("/");
        }
        invalidateRootEnumerationCache();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Clear partitions");
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        FSLikeFSProvider provider = getTypedProvider();

        PartitioningScheme scheme = dataset.getPartitioningSchema();

        // Optimized clear path: we clear the whole folder of partitions as a whole
        if (scheme != null && (!scheme.isPartitioned() || FilePartitioner.isSchemeRepresentableAsFolder(scheme))) {
            for (Partition p : partitions) {
                logger.info("Clearing partition as a folder : '" + p.id() + "'");
                String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema());
                clearOrEmptyPartitionPath(provider, partitionPath);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        } else {
            for (Partition p : partitions) {
                logger.info("Clearing partition as set of paths : '" + p.id() + "'");

                // Each partition is enumerated with the current selection rules, so only the files
                // those rules select are cleared.
                List<FSPath> paths = enumeratePartition(p, getEnumerationSettings());
                clearOrEmptyPartitionPaths(provider, paths);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        }
        // Runs after either branch, so cached root listings do not show cleared files.
        invalidateRootEnumerationCache();
    }

    @Override
    public FSBrowsePath browse(String prefix) throws IOException, DKUSecurityException, CodedException {
        // In single-file mode the prefix is ignored and the file is browsed with a leading slash.
        if (isSingleFile()) {
            return getProvider().browse("/" + getSingleFile(), FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
        } else {
            return getProvider().browse(prefix, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
        }
    }

    @Override
    public FSEnumerationSettings getEnumerationSettings() {
        // Built fresh on each call, so a caller may change it, as getFirstNonEmptyPath does with
        // firstNonEmpty. Because the rules are a copy of resolvedConfig's, expanding them in place
        // leaves resolvedConfig unchanged. Variables are resolved for the current project and user
        // at call time, not at construction.
        FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
        enumerationSettings.selectionRules = JSON.deepCopy(resolvedConfig.filesSelectionRules);
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProjectAndUser(authCtx, dataset.getProjectKey());
        FilesSelectionRules frs = enumerationSettings.selectionRules;
        FSEnumerationSettings.expandSelectionRulesInPlace(frs, vc);
        if (logger.isTraceEnabled())
            logger.trace("Variable-expanded selection rules: " + JSON.log(frs));

        return enumerationSettings;
    }

    @Override
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings enumerationSettings) throws IOException, DKUSecurityException, CodedException {
        logger.info("Enumerating Filesystem dataset prefix=" + prefix);
        // Prefix and settings are ignored here. A missing file yields null rather than an empty
        // list.
        if (isSingleFile()) {
            FSPathOrDirectory file = getProvider().stat(getSingleFile());
            return file == null ? null : Lists.newArrayList(file);
        } else {
            FSEnumerationResult enumerationResult = getProvider().enumerateRecursive(prefix, enumerationSettings);
            // A failed listing keeps the provider's error as the cause. A missing prefix gets a
            // coded error, and a blank prefix such as "" or " " uses the root-path code instead of
            // the path code.
            if (!enumerationResult.isSuccessful()) {
                throw new DataStoreIOException("Failed to list files", enumerationResult.getError());
            }
            if (!enumerationResult.enumerationPrefixExists()) {
                if (StringUtils.isBlank(prefix)) {
                    throw new DataStoreIOException("Root path of the dataset " + dataset.getName() + " does not exist").withCode(FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST);
                } else {
                    throw new DataStoreIOException("Path does not exist in the dataset " + dataset.getName() + ": '" + prefix + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_PATH_DOES_NOT_EXIST);
                }
            }
            return Lists.newArrayList(enumerationResult.getPaths());
        }
    }

    @Override
    public FSPath getFirstNonEmptyPath() throws Exception {
        logger.info("Finding first non empty path in dataset");
        // Only a file with at least one byte counts; an empty or missing file returns null.
        if (isSingleFile()) {
            FSPathOrDirectory status = getProvider().stat("/" + getSingleFile());
            return status != null && status.getSize() > 0 ? status : null;
        } else {

            // Takes the first item of the variables expansion loop from the raw params, failing
            // with the given message if there is none.
            JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, dataset.getProjectKey(),
                    dataset.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig,
                    "Driving dataset is empty, cannot find file for preview");
            // getEnumerationSettings is called inside this block, so its variable expansion runs
            // with the level from jo in place; the AutoCloseable is closed on every exit,
            // including the returns.
            try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
                FSEnumerationSettings enumerationSettings = getEnumerationSettings();
                enumerationSettings.firstNonEmpty = true;

                FSEnumerationResult enumerationResult = getProvider().enumerateRecursive("/", enumerationSettings);
                // Unlike enumerateFilesystem, failures and a missing root give null instead of an
                // exception.
                if (!enumerationResult.isSuccessful() || !enumerationResult.enumerationPrefixExists()) {
                    return null;
                }

                Iterator<FSPath> paths = enumerationResult.getPaths().iterator();
                return paths.hasNext() ? paths.next() : null;
            }
        }
    }

    @Override
    public EnrichedInputStream getStream(FSPath path, FilePartition partition) throws IOException, DKUSecurityException, CodedException {
        EnrichedInputStream ret;
        // In single-file mode the path argument is ignored and the configured file is always read.
        if (isSingleFile()) {
            ret = getProvider().read(getSingleFile());
        } else {
            ret = getProvider().read(path.path());
        }
        // A null stream from the provider is passed back as is, without a partition.
        if (ret != null) {
            ret.setPartition(partition);
        }
        return ret;

    }

    @Override
    public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
        // The root is joined to the file name with "/" for display only.
        if (isSingleFile()) {
            return getTypedProvider().getRoot() + "/" + getSingleFile();
        } else {
            return getTypedProvider().getRoot();
        }
    }

    @Override
    public boolean executeFastPostCreateOperations() {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    /**
     * One static logger is shared by every instance of this class and its subclasses.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.ftplike");
}
