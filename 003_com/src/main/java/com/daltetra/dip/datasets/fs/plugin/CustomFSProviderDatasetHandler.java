/*
 * Handles filesystem datasets whose storage is a provider supplied by a plugin. On construction it
 * deep-copies the dataset params and expands variables in the path, and every provider access
 * looks up the builder for the descriptor's provider type in CustomFSProviderBuildersRegistry and
 * builds a provider for those resolved params and a path. Single-file datasets read, stat and
 * write one file. Other datasets enumerate recursively, clear partitions either as folders or as
 * enumerated file sets, and write through FSProviderOutput. Operations that change the file tree
 * invalidate the root enumeration cache afterwards.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.DatasetTestHandler;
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
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomFSProviderDatasetHandler<Desc extends CustomFSProviderDesc> extends AbstractFSDatasetHandler implements AutoCloseable {
    private final LoadedFSProvider<Desc> desc;
    private final CustomFSProviderDatasetParams config;
    private final CustomFSProviderDatasetParams resolvedConfig;

    public CustomFSProviderDatasetHandler(AuthCtx authCtx, LoadedFSProvider<Desc> desc, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        this.desc = desc;
        this.config = dataset.getParamsAs(CustomFSProviderDatasetParams.class);
        this.resolvedConfig = (CustomFSProviderDatasetParams) JSON.deepCopy(config);
        this.resolvedConfig.path = VariablesUtils.expand(dataset.getProjectKey(), resolvedConfig.path);
    }

	protected FSProvider getTypedProvider() throws IOException, DKUSecurityException, CodedException {
        return getProvider();
    }

    public Desc getDesc() {
        return desc.desc;
    }

    @Override
    public com.daltetra.dip.datasets.DatasetHandler.DatasetMeta<?,?> getMeta() {
        return new CustomFSProviderDatasetMeta<>(desc);
    }

    @Override
    public FSProviderAndPath getProviderInternal(String rawPath)
            throws IOException {
        // A blank rawPath (null, empty or whitespace) falls back to the variable-expanded
        // configured path.
        String path = StringUtils.isBlank(rawPath) ? resolvedConfig.path : rawPath;
        // The registry throws UnavailableDSSObjectException if no builder is registered for this
        // provider type, and build is called again on each invocation.
        FSProvider provider = CustomFSProviderBuildersRegistry.get(desc.fsProviderType).build(authCtx, dataset.getProjectKey(), resolvedConfig, path);
        return new FSProviderAndPath(provider, path);
    }

    @Override
    public String suggestName() {
        // Uses the descriptor's meta label when meta exists and the label is not blank, otherwise
        // the loaded provider's id.
        if (desc.getDesc().meta != null && StringUtils.isNotBlank(desc.getDesc().meta.label)) {
            return desc.getDesc().meta.label;
        } else {
            return desc.id;
        }
    }

    @Override
    public void checkConfiguration() throws IOException {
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
        // A single-file dataset makes creation fail with IOException; otherwise nothing is created
        // here.
        if(isSingleFile()) {
            throw new IOException("Object already exists !");
        }
    }

    @Override
    public void clearAllData() throws Exception {
        logger.info("Clear all data");

        FSProvider provider = this.getTypedProvider();
        // Managed datasets delete the provider root recursively, but only when stat on "/" finds
        // something, so clearing an absent root does not fail.
        if (isManaged()) {
            if(provider.stat("/") != null) {
                this.getProvider().deleteRecursive("/");
            }
        } else if(isSingleFile()) {
            // An unmanaged single-file dataset keeps its file: it is opened for writing and closed
            // at once, leaving it with no written content instead of deleting it.
            this.getProvider().write(getSingleFile()).close();
        }
        else if (provider.stat("/") != null) {
            this.getProvider().deleteRecursive("/");
        }
        // Runs after every branch so later enumerations do not reuse a listing taken before the
        // deletion.
        invalidateRootEnumerationCache();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Clear partitions");

        // The connection must be writable before any path is deleted.
        ConnectionUtils.checkConnectionWritable(authCtx, resolvedConfig.connection);
        FSProvider provider = getTypedProvider();
        final PartitioningScheme scheme = dataset.getPartitioningSchema();
        // Folder clearing applies when a scheme exists and is either unpartitioned or maps to
        // folders; a null scheme or a non-folder scheme falls to the else branch, which enumerates
        // each partition's files and deletes those paths.
        if (scheme != null && (!scheme.isPartitioned() || FilePartitioner.isSchemeRepresentableAsFolder(scheme))) {
            for (Partition p : partitions) {
                logger.info("Clearing partition as a folder : '" + p.id() + "'");
                String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema());
                clearPartitionPath(provider, partitionPath);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        } else {
            for (Partition p : partitions) {
                logger.info("Clearing partition as set of paths : '" + p.id() + "'");
                List<FSPath> paths = enumeratePartition(p, getEnumerationSettings());
                clearPartitionPaths(provider, paths);
                logger.info("Done clearing partition '" + p.id() + "'");
            }
        }
        invalidateRootEnumerationCache();
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new CustomFSProviderDatasetTestHandler(authCtx, dataset, this);
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        checkConfiguration();

        if (isSingleFile()) {
            logger.info("Single-file output");
            OutputFormatter formatter = FormatFactory.buildFormatter(
                authCtx,
                dataset.getProjectKey(),
                dataset.getFormatType(),
                dataset.getFormatParams()
            );
            formatter.setOutputSchema(dataset.getSchema());
            // A null warnings context leaves the formatter's default untouched.
            if (warningsContext != null) formatter.setWarningsContext(warningsContext);
            return new SingleFileOutput(getProvider(), getSingleFile(), formatter);
        } else {

        // An empty base path writes relative to the provider root, with the partitioning scheme
        // and split values deciding the target files.
        return new FSProviderOutput(authCtx, dataset.getProjectKey(),
                getProvider(),
                "", targetPartition,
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
    public FSEnumerationSettings getEnumerationSettings() {
        FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
        // Deep-copied because expandSelectionRulesInPlace mutates the rules, which would otherwise
        // change resolvedConfig for every later call.
        enumerationSettings.selectionRules = (FilesSelectionRules) JSON.deepCopy(resolvedConfig.filesSelectionRules);

        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProjectAndUser(authCtx, dataset.getProjectKey());
        FSEnumerationSettings.expandSelectionRulesInPlace(enumerationSettings.selectionRules, vc);
        if (logger.isTraceEnabled()) logger.trace("Variable-expanded selection rules: " + JSON.log(enumerationSettings.selectionRules));
        return enumerationSettings;
    }

    @Override
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        logger.info("Enumerating Filesystem dataset prefix=" + prefix);

        // Single-file datasets ignore the prefix: a one-element list when stat finds the file, and
        // null (not an empty list) when it is missing.
        if (isSingleFile()) {
            FSPathOrDirectory file = getProvider().stat(getSingleFile());
            if (file != null) {
                List<FSPath> ret = Lists.newArrayList();
                ret.add(file);
                return ret;
            }  else {
                return null;
            }
        }

        FSEnumerationResult enumerationResult = this.getProvider().enumerateRecursive(prefix, enumerationSettings);

        // A failed enumeration is reported as an IOException. This check comes before
        // the missing-prefix check, so a failure never reports FileNotFoundException.
        if (!enumerationResult.isSuccessful()) {
            throw new IOException("Failed to enumerate path " + prefix, enumerationResult.getError());
        }

        // A successful enumeration whose prefix does not exist reports FileNotFoundException.
        if (!enumerationResult.enumerationPrefixExists()) {
            throw new FileNotFoundException("Nothing at path " + prefix);
        }

        return Lists.newArrayList(enumerationResult.getPaths());
    }

    @Override
    public EnrichedInputStream getStream(FSPath path, FilePartition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        EnrichedInputStream ret;

        // For single-file datasets the given path is ignored and the configured file is read.
        if (isSingleFile()) {
            ret = getProvider().read(getSingleFile());
        } else {
            ret = getProvider().read(path.path());
        }

        // A null stream from the provider is returned as is, without setting a partition.
        if (ret != null)
            ret.setPartition(partition);
        return ret;
    }

    @Override
    public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
        if (desc.desc instanceof CustomPythonFSProviderDesc) {
            // Python providers are not asked for their root
            return null;
        }
        // Reads the "root" key of the provider's access info, yielding null when the map or key is
        // absent; a DKUSecurityException is rethrown wrapped in IOException.
        try {
            Map<String, String> accessInfo = getTypedProvider().getAccessInfo(false);
            return accessInfo != null ? accessInfo.get("root") : null;
        } catch (DKUSecurityException e) {
            throw new IOException("Failed to get root of dataset", e);
        }
    }


    private static Logger logger = Logger.getLogger("dku.datasets.customfsprovider");
}
