/*
 * Carries out the provider work behind the browse endpoints: browsing a path, listing files with
 * selection-rule counts, expanding selection rules and testing a connection. The config-based
 * operations resolve a DSSConnection through FSProviderConnectionFactory and open a provider or
 * test provider from FSProviderFactory in try-with-resources, so it is closed when the call ends.
 * The dataset-based browse goes through the dataset's own handler instead. Paths are expanded with
 * project and user variables plus request context variables. Selection rules are expanded in place
 * while the first item of the variables expansion loop is pushed as a dynamic variables level.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.datasets.fs.FSTestProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSPathWithSelected;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FSDatasetBrowseService {
    @Autowired private VariablesService variablesService;

    /**
     * Implemented by dataset handlers that can browse natively; the dataset-based browse rejects
     * any handler that does not implement it.
     */
    public interface BrowsableHandler {
        FSBrowsePath browse(String path) throws IOException, InterruptedException, DKUSecurityException, CodedException;
    }

    /** Browses a path of an FS-like dataset through its handler; directories come first, then files by name. */
    public FSBrowsePath browse(AuthCtx authCtx, Dataset dataset, String path) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (!DatasetHandlerFactory.getMeta(dataset).isFS()) {
            throw new DSSInternalErrorException("Dataset is not fs-like: " + dataset.getName() + " (" + dataset.getType() + ")");
        }

        // Only a zero-length path maps to the root here. A non-empty path is expanded with the
        // dataset project's variables only, without user or context variables.
        if (path.length() == 0) {
            path = "/";
        } else {
            path = VariablesUtils.expand(dataset.getProjectKey(), path);
        }

        FSBrowsePath ret;
        // The handler is closed when browsing ends, even on error; the returned tree is sorted
        // after it has been closed.
        try (AbstractFSDatasetHandler handler = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            if (!(handler instanceof BrowsableHandler)) {
                throw new DSSInternalErrorException("Dataset doesn't provide native browse");
            }
            ret = ((BrowsableHandler)handler).browse(path);
        }
        logger.info("Browse done, have " + ret.children.size() + " items");
        // Directories come before files, and names inside each group compare case-insensitively;
        // e.g. b.csv, Data/, a.txt, archive/ sort as archive/, Data/, a.txt, b.csv.
        Collections.sort(ret.children, new Comparator<FSBrowsePath>() {

            @Override
            public int compare(FSBrowsePath o1, FSBrowsePath o2) {
                if (o1.directory && !o2.directory) {
                    return -1;
                } else if (o2.directory && !o1.directory) {
                    return 1;
                } else {
                    return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                }
            }
        });
        return ret;
    }

    /**
     * Totals count every enumerated path and selected counts only those the rules include; sizes
     * are sums of getSize. With selectedOnly every returned path is selected, so totals equal the
     * selected counts.
     */
    public static class FSListFilesResult {
        public int totalFiles;
        public int selectedFiles;
        public long totalSize;
        public long selectedSize;
        public List<FSPathWithSelected> paths = new ArrayList<>();
    }

    /**
     * With selectedOnly, the provider filters during enumeration and only matching files are
     * returned. Otherwise every file under the root is returned, and the rules are evaluated here
     * to set each selected flag.
     */
    public FSListFilesResult listFiles(AuthCtx authCtx, String type, AbstractFSDatasetHandler.AbstractFSConfig config,
            String projectKey, Map<String, String> contextVars, FilesSelectionRules rules,
            VariablesExpansionLoopConfig veLoopConfig, boolean selectedOnly) throws Exception {

        FSListFilesResult ret = new FSListFilesResult();

        // we expand other variables - paths if any - in the listed location
        if (StringUtils.isNotBlank(config.path)) {
            VariablesContext variablesContext = variablesService.getForProjectAndUserLogin(projectKey, authCtx);
            for (Map.Entry<String, String> e : contextVars.entrySet()) {
                variablesContext.add(e.getKey(), e.getValue());
            }
            config.path = variablesContext.expand(config.path);
        }

        FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();
        DSSConnection connection = connectionFactory.getConnectionForProvider(type, authCtx, config, "provider of type " + type);
        String providerRoot = config.path;
        logger.info("Use providerRoot '" + config.path + "'");

        // Rules are expanded before the provider opens, so provider-side filtering and the local
        // rules.includes checks both see expanded patterns. An empty driving dataset aborts with a
        // message ending in "cannot list files".
        expandSelectionRulesInPlaceInternal(authCtx, projectKey, rules, veLoopConfig, "cannot list files");
        try (FSProvider provider = FSProviderFactory.getProvider(type, authCtx, projectKey, config, providerRoot, connection);) {
            FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
            if(selectedOnly) {
                enumerationSettings.selectionRules = rules;
            }

            FSEnumerationResult enumerationResult = null;
            try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.fsproviders.listFiles." + provider.getClass().getSimpleName() + ".enumerate")) {
                    // stat on the empty relative path inspects the provider root itself. A null
                    // status, or a directory, goes to recursive enumeration.
                    FSPathOrDirectory rootStatus = provider.stat("");
                    if (rootStatus != null && !rootStatus.isDirectory) {
                        // the provider root is a single file, not a directory:
                        // list this file alone
                        enumerationResult = new FSEnumerationResult() {
                            @Override public boolean isSuccessful() { return true; }
                            @Override public Iterable<FSPath> getPaths() {
                                String fileName = "/" + PathUtils.splitBasename(providerRoot).second;
                                if (selectedOnly) {
                                    // The provider does not filter this file, so the selection rules are applied here.
                                    String pathToEvaluate = PathUtils.slashes(fileName, false, false, true, null);
                                    // A path that slashes normalises to null counts as not
                                    // selected, the same as in the loop below.
                                    if (pathToEvaluate == null || !rules.includes(pathToEvaluate)) {
                                        return new ArrayList<FSPath>();
                                    }
                                }
                                return Lists.newArrayList(new FSPath(fileName, rootStatus.getSize(), rootStatus.getLastModified()));
                            }
                            @Override public Throwable getError() { return null; }
                            @Override public boolean enumerationPrefixExists() { return true; }
                        };
                    } else {
                        enumerationResult = provider.enumerateRecursive("", enumerationSettings);
                    }
            }

            // An unsuccessful enumeration becomes an IOException with the provider's error as its
            // cause, and no partial result is returned.
            if (!enumerationResult.isSuccessful()) {
                throw new IOException("Listing files failed", enumerationResult.getError());
            }

            // Build result from enumerationResult
            try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.fsproviders.listFiles." + provider.getClass().getSimpleName() + ".filter")) {
                // When selectedOnly is false and the enumeration prefix does not exist, no path is
                // added and every count stays zero.
                if(selectedOnly) {
                    // The enumeration already applied the selection rules, so don't check them again.
                    for(FSPath path: enumerationResult.getPaths()) {
                        FSPathWithSelected pw = new FSPathWithSelected(path.path(), path.getSize(), path.getLastModified(), true);
                        ret.totalFiles++;
                        ret.selectedFiles++;
                        ret.totalSize += pw.getSize();
                        ret.selectedSize += pw.getSize();
                        ret.paths.add(pw);
                    }
                }
                else if(enumerationResult.enumerationPrefixExists()) {
                    // Evaluate the selection rules on each path
                    for(FSPath path: enumerationResult.getPaths()) {
                        // Rules are matched on the slashes-normalised form, while the result keeps
                        // the provider's path. Example: files of sizes 10, 20 and 30 where only
                        // the second matches give totalFiles 3, selectedFiles 1, totalSize 60 and
                        // selectedSize 20.
                        String pathToEvaluate = PathUtils.slashes(path.path(), false, false, true, null);
                        FSPathWithSelected pw = new FSPathWithSelected(path.path(), path.getSize(), path.getLastModified(),
                            pathToEvaluate != null && rules.includes(pathToEvaluate));
                        ret.totalFiles++;
                        if (pw.selected) ret.selectedFiles++;
                        ret.totalSize += pw.getSize();
                        if (pw.selected) ret.selectedSize += pw.getSize();
                        ret.paths.add(pw);
                    }
                }
            }
        }

        // Sorted by path in case-sensitive String order, with null or blank paths treated as empty
        // so they come first; e.g. "/B.csv" precedes "/a.csv".
        Collections.sort(ret.paths, new Comparator<FSPathWithSelected>() {
            @Override
            public int compare(FSPathWithSelected a, FSPathWithSelected b) {
                return StringUtils.defaultIfBlank(a.path(), "").compareTo(StringUtils.defaultIfBlank(b.path(), ""));
            }
         });
        return ret;
    }

    /**
     * Expands the config's own selection rules with its own loop config; the caller reads
     * config.filesSelectionRules afterwards.
     */
    public void expandSelectionRulesInPlace(AuthCtx authCtx, AbstractFSDatasetHandler.AbstractFSConfig config, String projectKey) throws Exception {
        expandSelectionRulesInPlaceInternal(authCtx, projectKey, config.filesSelectionRules, config.variablesExpansionLoopConfig,
            "cannot expand file selection rules");
    }

    /**
     * Takes the first item of the driving dataset described by veLoopConfig, failing with the
     * given message when there is none. The item is pushed as a dynamic variables level that lasts
     * only until the try block closes, even on failure.
     */
    private void expandSelectionRulesInPlaceInternal(AuthCtx authCtx, String projectKey, FilesSelectionRules rules, VariablesExpansionLoopConfig veLoopConfig, String errorMessage) throws Exception {
        JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(authCtx, projectKey,
            veLoopConfig, String.format("Driving dataset is empty, %s", errorMessage));
        try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
            // Variables are fetched inside the try, so they are read while the loop item's level
            // is pushed.
            VariablesContext variablesContext = variablesService.getForProjectAndUser(authCtx, projectKey);
            FSEnumerationSettings.expandSelectionRulesInPlace(rules, variablesContext);
            if (logger.isTraceEnabled()) {
                logger.trace("Variable-expanded selection rules: " + JSON.log(rules));
            }
        }
    }

    /**
     * Browses rawPath on the provider described by type and config. Unlike listFiles, config.path
     * is not used as the provider root.
     */
    public FSBrowsePath browse(AuthCtx authCtx, String type, AbstractFSDatasetHandler.AbstractFSConfig config,
            String rawPath, String projectKey, Map<String, String> contextVars, FSProvider.FSBrowseStrategy strategy)
            throws IOException, InterruptedException, DKUSecurityException, CodedException {

        // A blank path browses the root "/"; any other path is expanded with the project and user
        // variables plus the request context entries.
        String path = rawPath;
        if (StringUtils.isBlank(path)) {
            path = "/";
        } else {
            // we expand variable paths
            VariablesContext variablesContext = variablesService.getForProjectAndUserLogin(projectKey, authCtx);
            for (Map.Entry<String, String> e : contextVars.entrySet()) {
                variablesContext.add(e.getKey(), e.getValue());
            }
            path = variablesContext.expand(path);
        }

        logger.info("Browse path prepared : " + path);
        FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();
        DSSConnection connection = connectionFactory.getConnectionForProvider(type, authCtx, config, "provider of type " + type);
        // An absolute path gets root "/" and a relative one an empty root; e.g. "/data/in" uses
        // "/" and "data/in" uses "".
        String providerRoot = (path.startsWith("/")) ? "/" : "";
        logger.info("Use providerRoot '" + providerRoot + "'");

        FSBrowsePath ret;
        try (FSProvider provider = FSProviderFactory.getProvider(type, authCtx, projectKey, config, providerRoot, connection);) {
            // The strategy chosen by the controller is passed through unchanged; the provider is
            // closed once browse returns.
            ret = provider.browse(path, strategy);
        }

        logger.info("Browse done, have " + ret.children.size() + " items");
        // Same ordering as the dataset-based browse: directories first, then case-insensitive
        // names.
        Collections.sort(ret.children, new Comparator<FSBrowsePath>() {
            @Override
            public int compare(FSBrowsePath o1, FSBrowsePath o2) {
                if (o1.directory && !o2.directory) {
                    return -1;
                } else if (o2.directory && !o1.directory) {
                    return 1;
                } else {
                    return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                }
            }
         });
        return ret;
    }

    /**
     * Returns the test provider's result map, with listBuckets passed through to it unchanged.
     */
    public Map<String, String> testConnection(AuthCtx authCtx, String type, AbstractFSDatasetHandler.AbstractFSConfig config, boolean listBuckets) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // A blank connection is rejected before any connection lookup or provider creation.
        if(StringUtils.isBlank(config.connection)) {
            // A connection is required to test
            throw new IllegalArgumentException("No connection set");
        }

        FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();
        DSSConnection connection = connectionFactory.getConnectionForProvider(type, authCtx, config, "provider of type " + type);
        // The test provider is closed after test returns or throws.
        try (FSTestProvider testProvider = FSProviderFactory.getTestProvider(authCtx, type, config, connection);) {
            return testProvider.test(listBuckets);
        }
    }

    /**
     * Logger shared by all operations of this service.
     */
    private static Logger logger = Logger.getLogger("dku.fs.browse");
}
