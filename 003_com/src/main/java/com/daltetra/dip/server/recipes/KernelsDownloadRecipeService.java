/*
 * Syncs files from one or more download sources into a managed folder: HTTP, HTTPS and FTP URLs,
 * or paths on connection-backed FS providers. copyFromSourcesToFolder lists the target and probes
 * whether it can set modification times; if it cannot, it reloads the times saved by a previous
 * run. For each variables-expansion loop item and each source, it builds a provider
 * (getFSProviderForSource), enumerates it (enumerateSource) and maps each entry to a target path.
 * A CopyAction then copies new or changed entries, or only records them when simulating. A shared
 * SourceCopyContext carries the target listing and the copied list; afterwards extra files may be
 * deleted and times are persisted.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRule;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.fs.Globbing;
import com.daltetra.dip.input.remote.RemoteFileUtils;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.recipes.download.DownloadRecipeParams;
import com.daltetra.dip.recipes.download.DownloadRecipeSource;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KernelsDownloadRecipeService {

    /**
     * Name of an empty probe file that is written, given a modification time and then deleted. A
     * leftover copy from an interrupted run is skipped when the target is listed.
     */
    private final String lastModifiedProbingPath = ".dku_download_test_set_modification_time";
    /**
     * On all FS providers where we can't rely on writable modification times, we store info about the syncd files here
     */
    private final String lastModifiedStore = ".dku_download_modification_times";

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private VariablesService variablesService;

    /**
     * Strategy chosen once per source: sourcePath is what is read from the source provider,
     * sourcePathForCopy is the prefix-relative name recorded in the copied list, and targetPath is
     * where the bytes go in the folder.
     */
    private interface CopyAction {
        void copyPathFromSourceToFolder(FSProvider sourceProvider, FSPath path, String sourcePath, String sourcePathForCopy,
                                        String targetPath) throws Exception;
    }

    /**
     * Source provider bundled with the path to enumerate. identifyingPath names the output file
     * when that path is itself a single file. canGlob is false for URL sources and true for
     * connection-backed ones. Closing this closes the provider.
     */
    public static class AutoCloseableFSProviderAndPath implements AutoCloseable {
        public final FSProvider provider;
        public final String path;
        public final String identifyingPath;
        public final boolean canGlob;

        public AutoCloseableFSProviderAndPath(FSProvider provider, String path, String identifyingPath, boolean canGlob) {
            this.path = path;
            this.provider = provider;
            this.identifyingPath = identifyingPath;
            this.canGlob = canGlob;
        }

        @Override
        public void close() throws Exception {
            provider.close();
        }
    }

    /**
     * Expands the source path in two passes, project/user variables first and flow variables
     * second, so a flow variable can still fill what the first pass left unresolved. The config
     * object returned by getParams is updated in place.
     */
    private AbstractFSDatasetHandler.AbstractFSConfig getResolvedParams(String projectKey, AuthCtx authCtx, DownloadRecipeSource sourceDef, Map<String, String> flowVariables) throws IOException, DKUSecurityException {
        AbstractFSDatasetHandler.AbstractFSConfig sourceDefParams = sourceDef.getParams(authCtx, connectionsDAO);

        if (sourceDefParams.path != null) {
            logger.info("Substitute variables in path " + sourceDefParams.path);

            VariablesContext vc = variablesService.getForProjectAndUser(authCtx, projectKey);

            // Don't throw exception on undefined variables (for instance when using $ for absolute paths)
            sourceDefParams.path = vc.expandAllowUnresolved(sourceDefParams.path);

            // Finally expand flow variables
            sourceDefParams.path = FlowVariables.substitute(flowVariables, sourceDefParams.path);
        }
        return sourceDefParams;
    }

    /**
     * Validation runs on the raw JSON params before any expansion, so a source with no "path" key
     * is rejected even if variables would have supplied one. The result belongs to the caller, who
     * must close it.
     */
    public AutoCloseableFSProviderAndPath getFSProviderForSource(String projectKey, AuthCtx authCtx, DownloadRecipeSource sourceDef, Map<String, String> flowVariables) throws IOException, DKUSecurityException, CodedException, URISyntaxException {
        if (StringUtils.isBlank(sourceDef.providerType)) {
            throw new IllegalArgumentException("No provider type defined for source");
        }
        if (sourceDef.params == null) {
            throw new IllegalArgumentException("No parameters defined for the source");
        }
        if (sourceDef.params.get("path") == null || sourceDef.params.get("path").isJsonNull()) {
            throw new IllegalArgumentException("No path defined for the source");
        }

        AbstractFSDatasetHandler.AbstractFSConfig sourceDefParams = getResolvedParams(projectKey, authCtx, sourceDef, flowVariables);

        if (sourceDefParams instanceof DownloadRecipeSource.URLConfig) {
            logger.info("Check URL source");
            String url = sourceDefParams.path;
            if (StringUtils.isBlank(url)) {
                throw new IllegalArgumentException("No url defined");
            }

            if (url.toLowerCase().startsWith("ftp://")) {
                // The FTP file path is split so that the parent directory becomes the provider's
                // configured path and the basename becomes the path to enumerate.
                FTPConnection ftpConnection = RemoteFileUtils.ParseFtpConnection(url, sourceDef.useGlobalProxy);
                Pair<String, String> pathAndFile = PathUtils.splitBasename(ftpConnection.params.file);
                BuiltinFSDatasets.FTPDatasetConfig config = new BuiltinFSDatasets.FTPDatasetConfig();
                config.connection = ftpConnection.name;
                config.path = pathAndFile.first;

                FSProvider fsProvider = FSProviderFactory.getProvider("FTP", authCtx, projectKey, config, config.path, ftpConnection);
                // canGlob is false, so '*' or '?' in an FTP file name is enumerated literally
                // rather than as a pattern.
                return new AutoCloseableFSProviderAndPath(fsProvider, pathAndFile.second, pathAndFile.second, false);
            } else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                // A malformed URL makes the URI constructor throw URISyntaxException to the
                // caller.
                URI uri = new URI(url);
                Pair<String, String> splitUrl = splitHttpUrl(uri);
                String urlStart = splitUrl.first;
                String urlEnd = splitUrl.second;

                DownloadRecipeSource.URLConfig urlConfig = (DownloadRecipeSource.URLConfig)sourceDefParams;
                // The HTTP provider is rooted at the URL up to the last path element; urlEnd,
                // including the query and fragment, is enumerated under it.
                FSProvider fsProvider = FSProviderFactory.getProvider("HTTP", authCtx, projectKey, urlConfig, urlStart, null);
                // Picks the file name used when the URL resolves to a single file. Path "/a/b.csv"
                // splits to ["", "a", "b.csv"], giving "b.csv". Path "/" splits to an empty array,
                // so the host name is used instead.
                String[] pathElements = StringUtils.defaultIfBlank(uri.getPath(), "").split("/");
                String candidateName = pathElements.length > 0 ? pathElements[pathElements.length - 1] : uri.getHost();

                return new AutoCloseableFSProviderAndPath(fsProvider, urlEnd, "/" + candidateName, false);
            } else {
                throw new CodedException(FSProviderCodes.ERR_FSPROVIDER_HTTP_INVALID_URI, "Only http://, https:// and ftp:// URLs are supported");
            }

        } else {
            // Any other provider type resolves its connection from the params; the provider root
            // is "" and the resolved path is enumerated with globbing allowed.
            logger.info("Check source backed by connection");
            FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();
            DSSConnection connection = connectionFactory.getConnectionForProvider(sourceDef.providerType, authCtx, sourceDefParams, "provider of type " + sourceDef.providerType);
            FSProvider fsProvider = FSProviderFactory.getProvider(sourceDef.providerType, authCtx, projectKey, sourceDefParams, "", connection);

            return new AutoCloseableFSProviderAndPath(fsProvider, sourceDefParams.path, sourceDefParams.path, true);
        }
    }

    /**
     * Splits the URL into the part before the last path element, and the rest:
     * last path element, trailing slash, query and fragment.
     */
    @VisibleForTesting
    static Pair<String, String> splitHttpUrl(URI uri) throws URISyntaxException {
        String path = StringUtils.defaultIfBlank(uri.getRawPath(), "");
        // A path of exactly "/" does not count as a trailing slash, so the root URL gets no "/" in
        // the end part.
        boolean needSlash = path.endsWith("/") && path.length() > 1;

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        int lastSlashIndex = path.lastIndexOf('/');
        String startPath = lastSlashIndex < 0 ? path : path.substring(0, lastSlashIndex);
        String endPath = lastSlashIndex < 0 ? "" : path.substring(lastSlashIndex);
        // Rebuilding the start part from the raw authority keeps any user info and port. Passing
        // it through the URI constructor validates the result.
        URI startPart = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + startPath);

        StringBuilder endPart = new StringBuilder();
        endPart.append(endPath);
        if (needSlash) {
            endPart.append("/");
        }
        if (uri.getRawQuery() != null) {
            endPart.append("?");
            endPart.append(uri.getRawQuery());
        }
        // The fragment is appended in its decoded form via getFragment, while the path and query
        // stay raw.
        if (uri.getFragment() != null) {
            endPart.append("#");
            endPart.append(uri.getFragment());
        }

        return new Pair<>(startPart.toString(), endPart.toString());
    }

    /**
     * prefix is the leading-slash, no-trailing-slash path enumeration started from, and it is
     * stripped from each result path. identifyingPrefix names the file when stripping leaves
     * nothing.
     */
    public static class FSEnumerationResultAndPrefix {
        public final FSEnumerationResult enumerationResult;
        public final String prefix;
        public final String identifyingPrefix;

        public FSEnumerationResultAndPrefix(FSEnumerationResult enumerationResult, String prefix, String identifyingPrefix) {
            this.enumerationResult = enumerationResult;
            this.prefix = prefix;
            this.identifyingPrefix = identifyingPrefix;
        }
    }

    /**
     * Enumerates recursively from the path or, when globbing applies, from the part before the
     * glob. A single include rule filters the results.
     */
    public FSEnumerationResultAndPrefix enumerateSource(FSProvider provider, String path, String identifyingPath, boolean canGlob) throws IOException, CodedException, DKUSecurityException {

        FSEnumerationSettings enumerationSettings = new FSEnumerationSettings();
        String prefix;
        String identifyingPrefix;

        // Globbing is only honoured for connection-backed sources; URL paths are always enumerated
        // literally.
        if (canGlob && Globbing.hasGlobbing(path)) {
            Pair<String, String> split = PathUtils.splitGlobbing(path);
            enumerationSettings.selectionRules.mode = FilesSelectionRules.Mode.RULES_INCLUDED_ONLY;
            FilesSelectionRule rule = new FilesSelectionRule();
            rule.expr = path.startsWith("/") ? path.substring(1) : path;
            rule.matchingMode = FilesSelectionRule.MatchingMode.FULL_PATH;
            rule.mode = FilesSelectionRule.Mode.GLOB;
            enumerationSettings.selectionRules.includeRules.add(rule);

            // The glob is used only in the selection rule, enumeration starts from the part before it
            logger.info("Enumerate '" + identifyingPath + "' : '" + path + "' from '" + split.first + "'");
            prefix = split.first;
            // In the glob case the identifying prefix is the non-glob part, so identifyingPath is
            // only used for logging.
            identifyingPrefix = split.first;
        } else {
            logger.info("Enumerate '" + identifyingPath + "' : '" + path + "'");
            prefix = path;
            identifyingPrefix = identifyingPath;
        }

        // Make the paths (strictly) leading / not trailing /
        String prefixLNT = PathUtils.makeLeadingNoTrailing(prefix);
        String identifyingPrefixLNT = PathUtils.makeLeadingNoTrailing(identifyingPrefix);

        // When the prefix names a single file, stripping the prefix from its path later leaves an
        // empty relative path, which computeSourcePathForCopy replaces with the identifying
        // basename.
        FSEnumerationResult enumerationResult = provider.enumerateRecursive(prefixLNT, enumerationSettings);

        return new FSEnumerationResultAndPrefix(enumerationResult, prefixLNT, identifyingPrefixLNT);
    }

    /**
     * One instance is shared by every loop item, source and copy action in a run. currentPaths
     * maps each target path to its entry, with restored times where available, and copied is the
     * same list that copyFromSourcesToFolder returns.
     */
    private static class SourceCopyContext {
        String projectKey;
        AuthCtx authCtx;
        Map<String, FSPath> currentPaths;
        boolean copyEvenUpToDateFiles;
        List<FSPath> copied;
        String partitionPrefix;

        SourceCopyContext(String projectKey, AuthCtx authCtx, Map<String, FSPath> currentPaths, DownloadRecipeParams recipeParams, String partitionPrefix, List<FSPath> copied) {
            this.projectKey = projectKey;
            this.authCtx = authCtx;
            this.currentPaths = currentPaths;
            this.partitionPrefix = partitionPrefix;
            this.copied = copied;

            copyEvenUpToDateFiles = recipeParams.copyEvenUpToDateFiles;
        }
    }

    /**
     * Returns entries named by their source-relative paths for every file copied, or that would be
     * copied when simulate is true. The handler is closed once all sources and cleanup are done.
     */
    public List<FSPath> copyFromSourcesToFolder(ManagedFolder managedFolder, String partitionPrefix,
                    String contextProjectKey, AuthCtx authCtx, DownloadRecipeParams recipeParams, boolean simulate, Map<String, String> flowVariables) throws Exception {
        List<FSPath> copied = Lists.newArrayList();
        try (ManagedFolderHandler handler = (ManagedFolderHandler)managedFolder.buildHandler(authCtx)) {
            FSProvider targetProvider = handler.getProvider();

            // The target is listed once, before any copy, so files written during this run are not
            // in currentPaths.
            final FSEnumerationResult current = targetProvider.enumerateRecursive(partitionPrefix, new FSEnumerationSettings());
            // A failure with an error, or a failure where the prefix exists, aborts the run. A
            // missing prefix is treated as an empty target and created only for DirectoryAware
            // providers and only outside simulation.
            if (!current.isSuccessful()) {
                if (current.getError() != null) {
                    throw new Exception("Cannot list current state of target folder", current.getError());
                } else if (current.enumerationPrefixExists()) {
                    throw new Exception("Cannot list current state of target folder (no error)");
                } else {
                    /* Paths target doesn't exist yet */
                    logger.info("Target partition path doesn't exist yet : " + partitionPrefix);
                    if (!simulate && (targetProvider instanceof DirectoryAware)) {
                        logger.info("Creating partition path");
                        ((DirectoryAware)targetProvider).ensureDirectory(partitionPrefix);
                    }
                }
            }

            logger.info("Probe ability to set modificationtime on output");
            boolean targetCanSetLastModified = true;
            // The probe writes and deletes the file even in simulate mode.
            // UnsupportedOperationException and any other failure both disable time-based
            // comparison.
            long probingTime = System.currentTimeMillis();
            try {
                try(OutputStream os = targetProvider.write(lastModifiedProbingPath)) {
                    // Only create an empty file
                }
                targetProvider.setLastModified(lastModifiedProbingPath, probingTime);
            } catch (UnsupportedOperationException e) {
                logger.info("Target FsProvider doesn't support setting the modification time, ignoring it for comparison purposes");
                targetCanSetLastModified = false;
            } catch (Exception e) {
                logger.info("Target FsProvider doesn't seem to support setting the modification time, ignoring it for comparison purposes", e);
                targetCanSetLastModified = false;
            } finally {
                // Deletion runs in finally so the probe file is removed even when setting its time
                // failed; a cleanup failure is only logged.
                try {
                    targetProvider.deleteRecursive(lastModifiedProbingPath);
                } catch (Exception e) {
                    logger.warn("Failed to cleanup probing path for testing ability to set last modified", e);
                }
            }

            Map<String, FSPath> currentPaths = Maps.newHashMap();
            if (current.getPaths() != null) {
                for (FSPath path : current.getPaths()) {
                    // Enumerated paths carry a leading slash, hence the "/" prepended before
                    // comparing.
                    if (("/" + lastModifiedProbingPath).equals(path.path())) {
                        // A leftover probing file is not part of the folder contents
                        logger.warn("File for probing ability to set modification time survived a previous execution");
                    } else {
                        currentPaths.put(path.path(), path);
                    }
                }
            }


            // Without settable times, time comparison is enabled only once the stored times have
            // been read and merged below.
            boolean checkLastModified = targetCanSetLastModified;
            if (!targetCanSetLastModified) {
                logger.info("Read back modification times if previously stored by download recipe run");
                // A null stat means no previous run stored times, so comparison falls back to size
                // only.
                if (targetProvider.stat(lastModifiedStore) != null) {
                    try {
                        EnrichedInputStream eis = targetProvider.read(lastModifiedStore);
                        Map<String, FSPath> previousRun = Maps.newHashMap();
                        try(InputStream is = eis.rawStream()) {
                            List<FSPath> previousRunPaths = JSON.parse(is, new TypeToken<List<FSPath>>(){});
                            for (FSPath path : previousRunPaths) {
                                previousRun.put(path.path(), path);
                            }
                        }

                        logger.info("Putting back the real modification times");
                        // A stored time replaces the listed one only if the size still matches.
                        // For example, a file stored as 100 bytes at time T and now 100 bytes gets
                        // T; if it is now 120 bytes, it keeps the provider's own time.
                        for (Map.Entry<String, FSPath> path : currentPaths.entrySet()) {
                            if (previousRun.containsKey(path.getKey())) {
                                FSPath previousPath = previousRun.get(path.getKey());
                                if (previousPath.getSize() != path.getValue().getSize()) {
                                    logger.info("Path '" + path.getKey() + "' has different size from last recipe execution, not reusing modification time");
                                } else {
                                    // Replacing the value of an existing key does not add or
                                    // remove entries in the map being iterated.
                                    currentPaths.put(path.getKey(), new FSPath(path.getKey(), path.getValue().getSize(), previousPath.getLastModified()));
                                }
                            }
                        }
                        // Reached only after the whole store has parsed, so a corrupt store leaves
                        // checkLastModified false instead of comparing against partial data.
                        checkLastModified = true;
                    } catch (Exception e) {
                        logger.warn("Failed to read modification times from previous run", e);
                    }
                } else {
                    logger.info("Modification times store doesn't exist (yet)");
                }
            }

            SourceCopyContext copyContext = new SourceCopyContext(contextProjectKey, authCtx, currentPaths, recipeParams, partitionPrefix, copied);

            Set<FSPath> downloaded = Sets.newHashSet();
            // Each loop item is pushed as a dynamic level for the duration of the sources loop. It
            // is popped in finally, so a failing source does not leave it on the stack.
            for (JsonObject jo : new VariablesExpansionLoopItemsIterable(authCtx, contextProjectKey, recipeParams.variablesExpansionLoopConfig)) {
                try {
                    logger.info("Loop on " + JSON.log(jo));

                    DynamicLevelsStack.pushLevel(jo);

                    for (int i = 0; i < recipeParams.sources.size(); i++) {
                        DownloadRecipeSource source = recipeParams.sources.get(i);

                        // With several sources the target basename gets a 1-based prefix. With
                        // three sources, index 0 gives "1_" and index 2 gives "3_"; a single
                        // source gets none.
                        String filePrefix = recipeParams.sources.size() > 1 ? Integer.toString(i + 1) + "_" : "";
                        CopyAction copyAction = getCopyAction(targetProvider, targetCanSetLastModified, copyContext, simulate);

                        // downloaded collects target paths with source sizes and times for every
                        // enumerated entry, copied or not, across all loop items.
                        downloaded.addAll(copyFromSourceToFolder(targetProvider, checkLastModified, source, filePrefix, copyContext, copyAction, flowVariables));
                    }
                } finally {
                    DynamicLevelsStack.popLevel();
                }
            }

            // Cleanup is skipped when simulating, so nothing is deleted and the time store is left
            // untouched.
            if (!simulate) { // Cleanup
                Map<String, FSPath> synced = Maps.newHashMap();
                for (FSPath path : downloaded) {
                    synced.put(path.path(), path);
                }

                // Without deletion, existing files not downloaded this run are kept in synced, so
                // the saved store still describes them.
                if (recipeParams.deleteExtraFiles) {
                    deleteExtraFiles(targetProvider, currentPaths, downloaded);
                } else {
                    // We didn't delete the files or folders, we consider the download has synced all files
                    for (Map.Entry<String, FSPath> path : currentPaths.entrySet()) {
                        if (!synced.containsKey(path.getKey())) {
                            synced.put(path.getKey(), path.getValue());
                        }
                    }
                }

                // The stored times are the source times from this run, so the next run compares
                // source times against source times even though the target's own times differ.
                if (!targetCanSetLastModified) {
                    logger.info("Write out modification times");
                    try(OutputStream os = targetProvider.write(lastModifiedStore)) {
                        IOUtils.write(JSON.pretty(Lists.newArrayList(synced.values())), os);
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Deletes every current path not downloaded. It then deletes folders that received no download
     * and whose files were all deleted. Example: current {/a/x, /a/y, /b/z} with only /a/x
     * downloaded deletes /a/y and /b/z, then folder /b, but keeps /a.
     */
    private void deleteExtraFiles(FSProvider targetProvider, Map<String, FSPath> currentPaths, Set<FSPath> downloaded) throws IOException, CodedException, DKUSecurityException {

        // Besides deleting the extra files, folders left with no file are deleted too:
        //  -  1) Putting every downloaded path in a structure by containing folder
        //  -  2) Putting every existing path in a similar structure
        //  -  3) When deleting the existing files not downloaded, we maintain a similar structure of deleted files
        //  -  4) Delete the folders with no file downloaded whose existing files were all deleted


        // Id the folders or sub folders containing existing files
        Map<String, Set<String>> previousByFolderPaths = Maps.newHashMap();
        // Id the folders or sub folders containing deleted files
        Map<String, Set<String>> deletedByFolderPaths = Maps.newHashMap();
        // Id the folders or sub folders containing downloaded files
        Map<String, Set<String>> downloadedByFolderPaths = Maps.newHashMap();
        // Lookup by target path, so a current file is kept only when some source mapped to exactly
        // the same path.
        Map<String, FSPath> downloadedByPath = Maps.newHashMap();

        for (FSPath path : downloaded) {
            downloadedByPath.put(path.path(), path);
            // Splitting "/a/x" on "/+" yields a leading empty chunk, which putPathInFolders skips.
            String[] chunks = path.path().split("/+");
            putPathInFolders(downloadedByFolderPaths, path.path(), chunks);
        }

        for (String path : currentPaths.keySet()) {
            String[] chunks = path.split("/+");
            putPathInFolders(previousByFolderPaths, path, chunks);
            if (!downloadedByPath.containsKey(path)) {
                // Files are deleted while the folder maps are still being built; the folder
                // decisions below only read those maps.
                targetProvider.deleteRecursive(path);
                putPathInFolders(deletedByFolderPaths, path, chunks);
            }
        }

        List<String> foldersToDelete = Lists.newArrayList();
        // Find subfolders with no downloaded file
        for (Map.Entry<String, Set<String>> previous : previousByFolderPaths.entrySet()) {
            String subPath = previous.getKey();
            if (!downloadedByFolderPaths.containsKey(subPath)) {
                logger.info("Check path with no file downloaded : " + subPath);
                // The deleted set for a folder is a subset of its previous set, so equal sizes
                // mean every existing file under it was deleted.
                if (deletedByFolderPaths.containsKey(subPath) && deletedByFolderPaths.get(subPath).size() == previous.getValue().size()) {
                    // All files in the subpath are now deleted, we can delete the folder
                    foldersToDelete.add(subPath);
                }
            }
        }

        // Sort to eliminate longer strings that may have been previously deleted
        Collections.sort(foldersToDelete);

        // foldersToDelete is sorted, so "/b" comes before "/b/c". The "/" suffix in the check
        // keeps "/bc" from counting as inside "/b".
        Set<String> foldersDeleted = Sets.newHashSet();
        for (String folder : foldersToDelete) {
            boolean alreadyDeleted = false;
            for (String folderDeleted : foldersDeleted) {
                if (folder.startsWith(folderDeleted + "/")) {
                    alreadyDeleted = true;
                }
            }
            if (!alreadyDeleted) {
                logger.info("Delete folder at path : " + folder);
                targetProvider.deleteRecursive(folder);
                foldersDeleted.add(folder);
            }
        }
    }

    /**
     * Adds path to the set of every ancestor folder, skipping empty chunks and the last chunk (the
     * file itself). "/a/b/f.txt" registers under "/a" and "/a/b", while a top-level "/f" registers
     * nowhere. Fills whichever map is passed in.
     */
    private static void putPathInFolders(Map<String, Set<String>> deletedByFolderPaths, String path, String[] chunks) {
        StringBuilder subPath = new StringBuilder();
        for (int i = 0; i < chunks.length - 1; i++) {
            if (chunks[i].length() == 0) {
                continue;
            }
            subPath.append("/");
            subPath.append(chunks[i]);
            String subPathStr = subPath.toString();
            if (!deletedByFolderPaths.containsKey(subPathStr)) {
                deletedByFolderPaths.put(subPathStr, new HashSet<>());
            }
            deletedByFolderPaths.get(subPathStr).add(path);
        }
    }

    /**
     * Returns the target entries this source maps to. The source provider is closed when the
     * method returns or throws.
     */
    private Set<FSPath> copyFromSourceToFolder(FSProvider targetProvider, boolean checkLastModified, DownloadRecipeSource source, String filePrefix, SourceCopyContext copyContext, CopyAction copyAction, Map<String, String> flowVariables) throws Exception {
        Set<FSPath> downloaded = Sets.newHashSet();
        logger.info("Handle source on " + source.providerType);

        try(AutoCloseableFSProviderAndPath sourceProviderAndPath = getFSProviderForSource(copyContext.projectKey, copyContext.authCtx, source, flowVariables)) {
            FSProvider sourceProvider = sourceProviderAndPath.provider;

            FSEnumerationResultAndPrefix enumerationResultAndPrefix = enumerateSource(sourceProvider, sourceProviderAndPath.path, sourceProviderAndPath.identifyingPath, sourceProviderAndPath.canGlob);
            FSEnumerationResult enumerationResult = enumerationResultAndPrefix.enumerationResult;

            if (enumerationResult.isSuccessful() && enumerationResult.getPaths() != null) {
                for (FSPath path : enumerationResult.getPaths()) {
                    String sourcePath = path.path();
                    String cleanPrefix = PathUtils.makeLeadingNoTrailing(enumerationResultAndPrefix.prefix); // prefix is already leading not trailing
                    // Stripping the prefix: with prefix "/" nothing is removed; with "/data",
                    // "/data/sub/f.csv" becomes "/sub/f.csv".
                    int cleanPrefixLength = "/".equals(cleanPrefix) ? 0 : cleanPrefix.length();
                    String sourcePathWithoutPrefix = sourcePath.substring(cleanPrefixLength);

                    // When the prefix is the file itself, it is named after the identifying prefix
                    String sourcePathForCopy = computeSourcePathForCopy(sourcePathWithoutPrefix, enumerationResultAndPrefix.identifyingPrefix);

                    String targetPath = computeTargetPath(filePrefix, copyContext, sourcePathForCopy, enumerationResultAndPrefix.identifyingPrefix);
                    // Recorded before the up-to-date check, so unchanged files still count as
                    // downloaded and survive deleteExtraFiles.
                    downloaded.add(new FSPath(targetPath, path.getSize(), path.getLastModified()));

                    // Now copy
                    boolean changed = false;
                    // A file is changed if its size differs, or if time comparison is on, the
                    // source time is known (>0) and it is at least 2000 ms newer. With a target
                    // time of 10000, source 11999 is unchanged and 12000 is changed.
                    boolean exists = copyContext.currentPaths.containsKey(targetPath);
                    if (exists) {
                        FSPath currentPath = copyContext.currentPaths.get(targetPath);
                        changed = currentPath.getSize() != path.getSize();
                        if (checkLastModified && path.getLastModified() > 0) {
                            changed |= path.getLastModified() >= (currentPath.getLastModified() + 2000); // 2 seconds tolerance
                        }
                    }

                    logger.info("Handle '" + sourcePath + "' ('" + sourcePathWithoutPrefix + "' -> '" + sourcePathForCopy + "'): exists=" + exists + " changed=" + changed + " identifying=" + enumerationResultAndPrefix.identifyingPrefix);

                    // New, changed, or forced by copyEvenUpToDateFiles; anything else is left as
                    // is but still counts as downloaded.
                    if (!exists || changed || copyContext.copyEvenUpToDateFiles) {
                        copyAction.copyPathFromSourceToFolder(sourceProvider, path, sourcePath, sourcePathForCopy, targetPath);
                    }
                }

            } else if (!enumerationResult.isSuccessful()) {
                // Enumeration failures mirror the target check: an error or an existing prefix
                // aborts the run, while a missing prefix only logs that there is nothing to
                // download.
                if (enumerationResult.getError() != null) {
                    throw new Exception("Failed to enumerate source " + JSON.prettyLog(source), enumerationResult.getError());
                } else if (enumerationResult.enumerationPrefixExists()) {
                    throw new Exception("Could not enumerate source " + JSON.prettyLog(source));
                } else {
                    logger.warn("Nothing to download for source " + JSON.prettyLog(source));
                }
            } else {
                // Successful enumeration with a null path list is only logged.
                logger.warn("Nothing found in source " + JSON.prettyLog(source));
            }
        }
        return downloaded;
    }

    /**
     * An empty relative path means the prefix was the file itself, so it is named "/" plus the
     * basename of the identifying prefix. For a URL source this is the candidate name from
     * getFSProviderForSource, not the raw URL end.
     */
    private String computeSourcePathForCopy(String sourcePathWithoutPrefix, String identifyingPrefix) {
        String sourcePathForCopy;
        if (StringUtils.isBlank(sourcePathWithoutPrefix)) {
            sourcePathForCopy = "/" + PathUtils.splitBasename(identifyingPrefix).second;
        } else {
            sourcePathForCopy = sourcePathWithoutPrefix;
        }
        return sourcePathForCopy;
    }

    /* Build path where the file will be copied in the target : depending on partitionPrefix, file prefix (1_, 2_, ...) and source path */
    private String computeTargetPath(String filePrefix, SourceCopyContext copyContext, String sourcePathForCopy, String identifyingPrefix) {
        // An empty or "/" relative path falls back to the identifying prefix itself.
        if (sourcePathForCopy.length() == 0 || "/".equals(sourcePathForCopy)) {
            sourcePathForCopy = identifyingPrefix;
        }

        String targetPath;
        // The partition prefix is prepended only when it is neither blank nor "/".
        if (StringUtils.isNotBlank(copyContext.partitionPrefix) && !"/".equals(copyContext.partitionPrefix)) {
            targetPath = PathUtils.concatLNT(copyContext.partitionPrefix, sourcePathForCopy);
        } else {
            targetPath = sourcePathForCopy;
        }

        // The file prefix goes on the basename, not the whole path: "/part/sub/f.csv" with "2_"
        // becomes "/part/sub/2_f.csv".
        if (StringUtils.isNotBlank(filePrefix)) {
            Pair<String, String> fileAndParent = PathUtils.splitBasename(targetPath);
            targetPath = fileAndParent.first + "/" + filePrefix + fileAndParent.second;
        }

        targetPath = PathUtils.slashes(targetPath, null, null, true, targetPath);

        return targetPath;
    }

    /**
     * A fresh action per source; simulation only records, the real action writes to the target.
     */
    private CopyAction getCopyAction(final FSProvider targetProvider, boolean targetCanSetLastModified, final SourceCopyContext copyContext, boolean simulate) {
        if (simulate) {
            return new TestCopyAction(copyContext);
        } else {
            return new RealCopyAction(targetProvider, copyContext, targetCanSetLastModified);
        }
    }

    /**
     * Used when simulating: records what would be copied without reading the source or writing the
     * target.
     */
    private static class TestCopyAction implements CopyAction {
        private final SourceCopyContext copyContext;

        TestCopyAction(SourceCopyContext copyContext) {
            this.copyContext = copyContext;
        }

        @Override
        public void copyPathFromSourceToFolder(FSProvider sourceProvider, FSPath path, String sourcePath, String sourcePathForCopy, String targetPath) throws IOException, InterruptedException, DKUSecurityException {
            logger.info("Need to copy " + sourcePath + " to " + targetPath);
            copyContext.copied.add(new FSPath(sourcePathForCopy, path.getSize(), path.getLastModified()));
        }
    }

    /**
     * Streams each file from the source to the target and, when possible, carries over the source
     * modification time.
     */
    private static class RealCopyAction implements CopyAction {
        private final FSProvider targetProvider;
        private final SourceCopyContext copyContext;
        private final boolean targetCanSetLastModified;

        RealCopyAction(FSProvider targetProvider, SourceCopyContext copyContext, boolean targetCanSetLastModified) {
            this.targetProvider = targetProvider;
            this.copyContext = copyContext;
            this.targetCanSetLastModified = targetCanSetLastModified;
        }

        @Override
        public void copyPathFromSourceToFolder(FSProvider sourceProvider, FSPath path, String sourcePath, String sourcePathForCopy, String targetPath) throws Exception {
            logger.info("Copy " + sourcePath + " to " + targetPath);
            // Recorded before the copy, so a file whose copy throws is already in the copied list.
            copyContext.copied.add(new FSPath(sourcePathForCopy, path.getSize(), path.getLastModified()));

            // Both streams are closed by try-with-resources before the modification time is set.
            try(InputStream is = sourceProvider.read(sourcePath).rawStream(); OutputStream os = targetProvider.write(targetPath)) {
                IOUtils.copy(is, os);
            }

            if (targetCanSetLastModified && path.getLastModified() > 0) {
                // Some providers return a value of 0 to say they don't have the last modified time
                targetProvider.setLastModified(targetPath, path.getLastModified());
            }
        }
    }

    /**
     * Static so that the static nested copy actions can log.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.download.service");
}
