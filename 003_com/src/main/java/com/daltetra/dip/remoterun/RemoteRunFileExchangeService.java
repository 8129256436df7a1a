/*
 * Serves and accepts files for remote executions described by an Execution: it resolves a
 * requested file kind and path to a location on disk, checks that the location lies under a root
 * allowed for that kind, then streams it out or writes into it. Reads go through
 * resolveDownloadFile and getFile (or the ML, knowledge-bank, HF and model-cache resolvers), then
 * the private downloadFile, which sends a single file raw or a directory as a tar stream,
 * optionally gzipped. Writes go through getFileToWrite or getMLFile, copy the upload, can extract
 * it as a tar.gz, and then notify the execution's upload listener. getStaticFilter picks the
 * filename filter shared by listing, archiving and extraction.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.hf.ModelCacheDataProvider;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.remoterun.RemoteRunsRegistry.Execution;
import com.daltetra.dip.remoterun.RemoteRunsRegistry.ExecutionType;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.TarArchiveUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.TrueFileFilter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class RemoteRunFileExchangeService {
    /**
     * Used only by getFile for the PLUGIN kind, to find the folder of the requested plugin.
     */
    @Autowired
    IPluginsRegistryService pluginsRegistry;

    /**
     * Each kind names one family of roots a remote process may reach and fixes what it may do
     * there. Every constant is readable; only CONTEXT_DIR, EXECUTION_DIR, FILTERED_PATHS and
     * ML_FILES are writable; only PROJECT_LIB is read as a bundle.
     */
    public enum FileKind {
        DSS_LIB(true, false, false), /* readonly */
        PROJECT_LIB(true, false, true), /* readonly */
        INSTANCE_LIB(true, false, false), /* readonly */
        PLUGIN(true, false, false), /* readonly */
        CONTEXT_DIR(true, true, false), /* read-write */
        EXECUTION_DIR(true, true, false), /* read-write */
        FILTERED_PATHS(true, true, false), /* read-write */
        ML_FILES(true, true, false),
        LOCAL_HF_FILE(true, false, false),
        MODEL_CACHE(true, false, false), // readonly
        CODE_ENV_RESOURCE(true, false, false), // readonly
        KB_FILES(true, false, false); // readonly

        /**
         * Checked by resolveDownloadFile before any path is resolved; a false value makes every
         * download and listing of that kind fail with a SecurityException.
         */
        private final boolean readable;
        /**
         * Checked only by getFileToWrite. The ML delete and upload paths do not read this flag;
         * they rely on getMLFile requiring ML_FILES instead.
         */
        private final boolean writable;
        /**
         * When true, the served file is a temporary bundle built for this request, and
         * downloadFile deletes it once the response has been handled.
         */
        private final boolean readAsBundle;

        FileKind(boolean readable, boolean writable, boolean readAsBundle) {
            this.readable = readable;
            this.writable = writable;
            this.readAsBundle = readAsBundle;
        }
    };

    /**
     * Execution types refused any write, whatever the file kind. Every write and delete entry
     * point checks this list, after it has resolved and validated the path.
     */
    private final List<ExecutionType> executionTypesWithoutWriteAccess = Collections.singletonList(ExecutionType.SIMPLE_PYTHON);

    /**
     * Public entry for the generic kinds: it resolves and validates the target first, so a bad
     * kind or path throws before anything is written to the response.
     */
    public void downloadFile(Execution execution, FileKind fileKind, @Nullable String path, @Nullable String pluginId, @Nullable String codeEnvName, boolean compress, HttpServletResponse resp) throws Exception {
        logger.trace("Download file execution=" + execution + " fK= " + fileKind + " path=" + path);
        final File file = resolveDownloadFile(execution, fileKind, path, pluginId, codeEnvName);

        downloadFile(execution, fileKind, file, compress, resp);
    }

    // Do the job of "resolve" in a way that's common to listFiles and downloadFile
    private File resolveDownloadFile(Execution execution, FileKind fileKind, @Nullable String path, @Nullable String pluginId, @Nullable String codeEnvName) throws Exception {

        // Applies to every kind, including FILTERED_PATHS and MODEL_CACHE, which skip getFile.
        if (!fileKind.readable) {
            throw new SecurityException("Cannot read files of kind " + fileKind);
        }

        File file;
        // FILTERED_PATHS and MODEL_CACHE take their path as a full location checked against
        // allow-lists. Every other kind resolves a root directory and then a path relative to it.
        if (fileKind == FileKind.FILTERED_PATHS) {
            file = getFilteredFile(path, execution.executionPath, execution.readablePaths);
        } else if (fileKind == FileKind.MODEL_CACHE) {
            file = getModelCacheFile(path);
        } else {
            // getFile throws if the kind is not supported for this execution type, or if the root
            // does not exist as a file or directory.
            File relFile = getFile(execution, fileKind, pluginId, codeEnvName);
            file = relFile.getAbsoluteFile();
            // A null or empty path returns the root itself. A CODE_ENV_RESOURCE root is then
            // returned as well, because the empty-path check below is reached only for a non-empty
            // path.
            if (!StringUtils.isEmpty(path)) {
                // The normalized path is resolved under the root with getWithinFollowLink, so the
                // check that it stays inside the root is done there, with links followed.
                path = PathUtils.slashes(path, false, false, true, "");
                if(!path.isEmpty()) {
                    file = DKUFileUtils.getWithinFollowLink(file, path);
                } else if (fileKind ==  FileKind.CODE_ENV_RESOURCE){
                    throw new IllegalArgumentException("Path cannot be empty when fetching a code environment resource");
                }
            }
        }
        return file;
    }

    /**
     * Result of listDirectoryFiles. directoryPrefix is the listed directory relative to the base
     * folder, and each entry of relativePaths is a regular file path relative to that directory,
     * joined with '/'.
     */
    public static class DirectoryFileManifest {
        public String directoryPrefix;
        public List<String> relativePaths = new ArrayList<>();
    }

    /**
     * For listing all files contained in a directory
     * @param execution the remote run on which the operation applies
     * @param fileKind file kind
     * @param path directory for which files are to be collected
     * @param pluginId optional plugin ID (used if fileKind == PLUGIN)
     * @param codeEnvName optional code environment name (used if fileKind == CODE_ENV_RESOURCE)
     * @return the manifest of files collected
     */
    public DirectoryFileManifest listDirectoryFiles(Execution execution, FileKind fileKind, @Nullable String path, @Nullable String pluginId, @Nullable String codeEnvName) throws Exception {
        // Uses the same resolution and allow-list checks as downloads, so a listing can reach
        // exactly what a download could.
        File directory = resolveDownloadFile(execution, fileKind, path, pluginId, codeEnvName);
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("Cannot list files of non-directory: " + directory);
        }

        DirectoryFileManifest manifest = new DirectoryFileManifest();
        // Path.relativize gives the prefix. For example, with base /data/dss and directory
        // /data/dss/lib/python, the prefix is "lib/python"; a directory outside the base gives a
        // prefix starting with "..".
        Path dkuBaseDirPath = DKUApp.getBaseFolderF().toPath();
        manifest.directoryPrefix = dkuBaseDirPath.relativize(directory.toPath()).toString();

        // The read filter is used, so listing and downloading a directory skip the same entries
        // (such as .log files for the types in executionWithLogsToFilter).
        FilenameFilter filter = getStaticFilter(execution, fileKind, true);
        // A null prefix makes the collected paths start directly with child names, with no leading
        // slash.
        collectFilesForManifest(directory, filter, null /* starting recursion */, manifest.relativePaths);

        logger.info("Collected " + manifest.relativePaths.size() + " files for directory " + path);
        return manifest;
    }

    /**
     * Returns true only when the URI, taken relative to the base folder, lands inside
     * HF_MODEL_CACHE_ROOT_DIR. A blank URI is logged and refused rather than thrown.
     */
    public boolean canAccessModelCacheStaticFile(@Nullable String originalUri) throws IOException {
        if (StringUtils.isBlank(originalUri)) {
            logger.error("Can't access model cache static files without path");
            return false;
        }

        // A leading slash in the URI does not make it absolute here, because File(parent, child)
        // always joins it under the base folder: "/model_cache/hf/x" becomes
        // <base>/model_cache/hf/x.
        File requestPath = new File(DKUApp.getBaseFolderF(), originalUri);
        return DKUFileUtils.isWithin(HF_MODEL_CACHE_ROOT_DIR, requestPath);
    }

    /**
     * Execution types whose CONTEXT_DIR and EXECUTION_DIR contents are read with .log files
     * hidden. getStaticFilter applies this only on reads, never when extracting uploads.
     */
    private List<ExecutionType> executionWithLogsToFilter =
            Arrays.asList(
                    ExecutionType.DOCTOR_PYTHON,
                    ExecutionType.RECIPE_PREDICTION_SCORE_PYTHON,
                    ExecutionType.RECIPE_PREDICTION_SCORE_MULTI_TARGET,
                    ExecutionType.RECIPE_PREDICTION_SCORE_KERAS,
                    ExecutionType.RECIPE_PREDICTION_SCORE_MLFLOW,
                    ExecutionType.RECIPE_PREDICTION_SCORE_TIMESERIES,
                    ExecutionType.RECIPE_PREDICTION_SCORE_CAUSAL,
                    ExecutionType.RECIPE_PREDICTION_EVAL_PYTHON,
                    ExecutionType.RECIPE_PREDICTION_EVAL_MULTI_TARGET,
                    ExecutionType.RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON,
                    ExecutionType.RECIPE_LLM_EVALUATION_PYTHON,
                    ExecutionType.RECIPE_AGENT_EVALUATION_PYTHON,
                    ExecutionType.RECIPE_PREDICTION_EVAL_KERAS,
                    ExecutionType.RECIPE_PREDICTION_EVAL_MLFLOW,
                    ExecutionType.RECIPE_PREDICTION_EVAL_TIMESERIES,
                    ExecutionType.RECIPE_PREDICTION_EVAL_CAUSAL,
                    ExecutionType.RECIPE_CLUSTERING_SCORE_PYTHON,
                    ExecutionType.RECIPE_PREDICTION_SCORE_DEEPHUB);

    /**
     * The path is taken as given (absolute, or relative to the JVM working directory), not
     * relative to any execution root. It is accepted only if the model cache provider places it
     * inside the cache with links followed.
     */
    private File getModelCacheFile(String path) throws IOException  {
        if (path == null) {
            throw new IllegalArgumentException("Cannot read model cache file without a path");
        }

        File file = new File(path);
        if (!ModelCacheDataProvider.isWithinModelCacheFollowLinks(file)) {
            throw new IllegalArgumentException(
                "Path '" + path + "' is not in the model cache path");

        }

        return file;
    }

    /**
     * The ML file must lie inside the data folder of the given ML task location; the check follows
     * links, so a link pointing outside the folder is refused.
     */
    public void downloadMLFile(Execution execution, FileKind fileKind, String path, MLTaskLoc taskLoc, HttpServletResponse resp) throws IOException {
        if (fileKind != FileKind.ML_FILES) {
            throw new IllegalArgumentException("Can only download ML files with type ML_FILES");
        }

        if (path == null) {
            throw new IllegalArgumentException("Cannot read a ML file without a path");
        }
        File file = new File(path);
        // The kind and the path are validated before anything is logged or sent.
        if(!DKUFileUtils.isWithinFollowLinks(taskLoc.getDataFolder(), file)) {
            throw new IllegalArgumentException(
                    "Path '" + path + "' is not in the model available paths: " + taskLoc.getDataFolder());
        }
        logger.info("Download ML file, taskLoc=" + taskLoc+ ", path=" + path);

        downloadFile(execution, fileKind, file, false, resp);
    }

    /**
     * Same pattern as downloadMLFile, but the allowed root is the data folder of the knowledge
     * bank identified by the location's project key and id.
     */
    public void downloadKBFile(Execution execution, FileKind fileKind, String path, AnyLoc taskLoc, HttpServletResponse resp) throws IOException {
        if (fileKind != FileKind.KB_FILES) {
            throw new IllegalArgumentException("Can only download knowledge bank files with type KB_FILES");
        }

        if (path == null) {
            throw new IllegalArgumentException("Cannot read a knowledge bank without a path");
        }
        File file = new File(path);
        // The root comes from the location, not from the execution, so any file under that
        // knowledge bank folder is reachable with this kind.
        File baseKbFolder = RetrievableKnowledgeUtils.getDataFolder(taskLoc.getProjectKey(), taskLoc.getId());
        if(!DKUFileUtils.isWithinFollowLinks(baseKbFolder, file)) {
            throw new IllegalArgumentException(
                    "Path '" + path + "' is not in the model available paths: " + baseKbFolder);
        }
        logger.info("Download knowledge bank, loc=" + taskLoc + ", path=" + path);

        downloadFile(execution, fileKind, file, false, resp);
    }


    /**
     * Saved-model variant: the path must lie under the saved model's base folder, which getMLFile
     * checks.
     */
    public void downloadMLFile(Execution execution, FileKind fileKind, String path, String savedModelProjectKey, String savedModelId, HttpServletResponse resp) throws IOException {
        File file = getMLFile(fileKind, path, savedModelProjectKey, savedModelId);
        logger.info("Download ML file, savedModel=" + savedModelId
                + ", path=" + path);

        downloadFile(execution, fileKind, file, false, resp);
    }

    /**
     * Shared by download, delete and upload of saved-model ML files. It returns the absolute or
     * relative path as given, once it is confirmed to be inside the saved model's base folder
     * (links followed), and it requires kind ML_FILES.
     */
    private static File getMLFile(FileKind fileKind, String path, String savedModelProjectKey, String savedModelId) throws IOException {
        if (fileKind != FileKind.ML_FILES) {
            throw new IllegalArgumentException("Can only access ML files with type ML_FILES");
        }

        if (path == null) {
            throw new IllegalArgumentException("Cannot access a ML file without a path");
        }
        File file = new File(path);

        // This folder is the whole allowed area, so any file of that saved model can be read,
        // replaced or deleted through this method's callers.
        File baseSMPath = MLPaths.savedModelBaseFolder(savedModelProjectKey, savedModelId);
        if(!DKUFileUtils.isWithinFollowLinks(baseSMPath, file)) {
            throw new IllegalArgumentException(
                    "Path '" + path + "' is not in the model available paths: " + baseSMPath);

        }
        return file;
    }

    /**
     * Like the saved-model ML download, but with kind LOCAL_HF_FILE. Directory downloads are
     * therefore filtered with FILTER_OUTPUT_FOLDER.
     */
    public void downloadHFFile(Execution execution, FileKind fileKind, String path, String savedModelProjectKey, String savedModelId, HttpServletResponse resp) throws IOException {
        File file = getHFFile(fileKind, path, savedModelProjectKey, savedModelId);
        logger.info("Download HF file, savedModel=" + savedModelId
                + ", path=" + path);

        downloadFile(execution, fileKind, file, false, resp);
    }

    /**
     * Same checks as getMLFile under the same saved-model base folder; only the required kind and
     * the messages differ.
     */
    private static File getHFFile(FileKind fileKind, String path, String savedModelProjectKey, String savedModelId) throws IOException {
        if (fileKind != FileKind.LOCAL_HF_FILE) {
            throw new IllegalArgumentException("Can only access HF files with type LOCAL_HF_FILE");
        }

        if (path == null) {
            throw new IllegalArgumentException("Cannot access a HF file without a path");
        }
        File file = new File(path);

        // The HF and ML resolvers share this root, so the kind only changes the filter applied
        // later, not the reachable files.
        File baseSMPath = MLPaths.savedModelBaseFolder(savedModelProjectKey, savedModelId);
        if(!DKUFileUtils.isWithinFollowLinks(baseSMPath, file)) {
            throw new IllegalArgumentException(
                    "Path '" + path + "' is not in the HF model available paths: " + baseSMPath);

        }
        return file;
    }

    /**
     * Writes the response for an already validated file: a regular file is sent raw, a directory
     * is sent as a tar (gzipped when compress is true), and anything else gets a 404.
     */
    private void downloadFile(Execution execution, FileKind fileKind, File file, boolean compress, HttpServletResponse resp)
            throws IOException {
        logger.trace("Serving " + file.getAbsolutePath());
        // isFile follows links, so a link to a regular file is served as that file; inside
        // directories, links are skipped by addNoSymlinkDirectoryToTar.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                resp.setStatus(200);
                resp.setContentType("application/octet-stream");
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                // Content-Length is known only for single files. Directory archives are streamed
                // without it.
                resp.setHeader("Content-Length", "" + file.length());
                IOUtils.copy(in, resp.getOutputStream());
            } catch (IOException e) {
                logger.error("Failed to send file", e);
            }
        } else if (file.isDirectory()) {
            // With compression, the tar stream is wrapped in gzip and the filename gets a ".tgz"
            // suffix. Without it, the raw tar keeps the bare directory name.
            if (compress) {
                // Closing the gzip stream at the end of the try writes the gzip trailer onto the
                // response stream.
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(resp.getOutputStream())) {
                    FilenameFilter filter = getStaticFilter(execution, fileKind, true);
                    resp.setStatus(200);
                    resp.setContentType("application/gzip");
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + ".tgz\"");
                    archiveDirectoryToOutputStream(file, filter, gzipOutputStream);
                } catch (IOException e) {
                    logger.error("Failed to send files", e);
                }
            } else {
                try {
                    FilenameFilter filter = getStaticFilter(execution, fileKind, true);
                    resp.setStatus(200);
                    resp.setContentType("application/x-tar");
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                    // The tar stream closes the servlet output stream it wraps when it is closed,
                    // so nothing can be written to this response after the archive.
                    archiveDirectoryToOutputStream(file, filter, resp.getOutputStream());
                } catch (IOException e) {
                    logger.error("Failed to send files", e);
                }
            }
        } else {
            // Reached when the resolved path exists neither as a file nor as a directory, for
            // example a missing path under a valid root.
            resp.sendError(404, "File Not Found: " + fileKind + ": " + file.getAbsolutePath());
        }
        // Runs after every branch, including the 404 and the logged-failure cases, so a prepared
        // PROJECT_LIB bundle is removed whether or not it was sent.
        if(fileKind.readAsBundle) {
            DKUFileUtils.forceDelete(file);
        }
    }

    /**
     * The archive holds the contents of the directory, not the directory itself. For a file a/b.py
     * under the archived directory, the entries are "a" then "a/b.py". Closing the tar stream
     * finishes the archive and closes outputStream.
     */
    public static void archiveDirectoryToOutputStream(File directoryToArchive, FilenameFilter filter, OutputStream outputStream) throws IOException {
        try (TarArchiveOutputStream tos = new TarArchiveOutputStream(outputStream)) {
            // POSIX long-name mode writes PAX headers for paths longer than the 100 characters the
            // classic tar header holds, so deep paths are kept instead of rejected.
            tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tos.setAddPaxHeadersForNonAsciiNames(true);
            // BIGNUMBER_POSIX lets an entry exceed the 8 GiB size limit of the classic octal size
            // field, which large model files can do.
            tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // This check runs after the tar stream is open. A failure here closes that stream, and
            // with it the target output stream.
            if(!DKUFileUtils.isFileOrDirectory(directoryToArchive)) {
                throw new IllegalArgumentException("Cannot download: " + directoryToArchive + ", not supported");
            }
            addNoSymlinkDirectoryToTar(tos, directoryToArchive, filter, null);
            tos.flush();
        }
    }

    /**
     * Recursively adds each child that passes the filter, with prefix as its path inside the tar
     * (null at the top level). Children are examined without following links.
     */
    private static void addNoSymlinkDirectoryToTar(TarArchiveOutputStream tos, File directory, FilenameFilter filter,
            String prefix) throws IOException {
        assert directory.isDirectory();
        assert directory.canRead();

        // The filter is applied at every level and to directories too. A rejected directory is
        // skipped together with its whole subtree.
        for(File file : directory.listFiles(filter)) {
            // Tar paths always use '/', whatever the platform separator. For example, prefix "a"
            // and child "b.py" give "a/b.py".
            final String pathInTar = (prefix == null ? "" : prefix + '/') + file.getName();
            // Null attributes (for example, an entry removed or unreadable after listing) make the
            // entry be dropped silently.
            final BasicFileAttributes basicFileAttributes =  DKUFileUtils.getAttributesNoFollowLinksOrNull(file);
            if(basicFileAttributes != null) {
                // A symbolic link is neither a regular file nor a directory when links are not
                // followed, so links are never archived or traversed.
                if (basicFileAttributes.isRegularFile()) {
                    tos.putArchiveEntry(new TarArchiveEntry(file, pathInTar));
                    try (FileInputStream in = new FileInputStream(file)) {
                        IOUtils.copy(in, tos);
                    }
                    tos.closeArchiveEntry();
                } else if (basicFileAttributes.isDirectory()) {
                    tos.putArchiveEntry(new TarArchiveEntry(file, pathInTar));
                    tos.closeArchiveEntry();
                    addNoSymlinkDirectoryToTar(tos, file, filter, pathInTar);
                } else {
                    logger.warn("TAR compression: skipping non-file non-directory " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Collects all leaf files in a given directory
     * @param directory the directory to collect files from
     * @param filter files to be skIpped
     * @param prefix prefix that will be used as intermediary directories in the returned paths
     * @param files the list to collect into
     */
    private static void collectFilesForManifest(File directory, FilenameFilter filter, @Nullable String prefix, List<String> files) {
        assert directory.isDirectory();

        // Unlike the tar walker, a null listing (I/O error or permission denied) is tolerated and
        // treated as an empty directory.
        File[] listedFiles = directory.listFiles(filter);
        if (listedFiles == null) return;  // read error
        for (File file : listedFiles) {
            final BasicFileAttributes basicFileAttributes = DKUFileUtils.getAttributesNoFollowLinksOrNull(file);
            if (basicFileAttributes != null) {
                // The path is built the same way as tar entry names, so manifest paths match the
                // paths inside a download archive of the same directory.
                final String relativePath = (prefix == null ? "" : prefix + '/') + file.getName();

                // Only regular files are listed; directories contribute their files but no entry
                // of their own, so an empty directory leaves no trace in the manifest.
                if (basicFileAttributes.isRegularFile()) {
                    files.add(relativePath);
                } else if (basicFileAttributes.isDirectory()) {
                    collectFilesForManifest(file, filter, relativePath, files);
                } else {
                    logger.info("Skipping non-file, non-directory " + file.getAbsolutePath() + " for collecting files manifest");
                }
            }
        }
    }

    
    /**
     * Builds the project library bundle in a temporary folder keyed by the execution id.
     * downloadFile deletes it after serving, because PROJECT_LIB has readAsBundle set.
     */
    private File getPreparedProjectLibsBundleForJob(Execution execution) throws IOException {
        File tmpDir = FlowJobUtils.getTmpFolder("project-libs-remoterun", execution.id);
        ProjectLibsBundler.prepareProjectLibsBundleForJob(execution.projectKey, tmpDir);
        return tmpDir;
    }

    /**
     * Non-job variant: the bundle is prepared with the execution's auth context, so it can fail
     * with DKUSecurityException.
     */
    private File getPreparedProjectLibsBundleForNonJob(Execution execution) throws IOException, DKUSecurityException {
        File tmpDir = FlowJobUtils.getTmpFolder("project-libs-remoterun", execution.id);
        ProjectLibsBundler.prepareProjectLibsBundleForNonJob(execution.projectKey, execution.authCtx, tmpDir);
        return tmpDir;
    }

    /**
     * Resolves a path against the run directory (or takes it as absolute when it starts with "/")
     * and accepts it if it is inside or equal to an existing allowed path, or else inside the
     * existing run directory, following links.
     */
    private File getFilteredFile(String path, String executionPath, Set<String> filteredPaths) throws IOException {
        logger.debug("File for yarn-cluster path=" + path + " runDir=" + executionPath + " filteredPaths= " + JSON.log(filteredPaths));
        File runDir = new File(executionPath);
        // For example, with executionPath /runs/42, "out/a.csv" becomes /runs/42/out/a.csv, while
        // "/shared/x" is used as is and must match an allowed path.
        File file = path.startsWith("/") ? new File(path) : new File(runDir, path);
        for (String readable : filteredPaths) {
            File readableFile = new File(readable);
            // Allowed paths that do not currently exist are ignored, so a missing entry in the set
            // can never grant access.
            if(DKUFileUtils.isFileOrDirectory(readableFile)){
                if (DKUFileUtils.isWithinOrSameFollowLinks(readableFile, file)) {
                    return file;
                }
            }
        }

        // The run directory is always allowed as a fallback, even when the allowed set is empty.
        if (DKUFileUtils.isFileOrDirectory(runDir) && DKUFileUtils.isWithinOrSameFollowLinks(runDir, file)) {
            return file;
        }

        throw new IllegalArgumentException(
                "Path '" + path + "' is not in any readable location : " + JSON.log(filteredPaths));
    }

    /**
     * Resolves a write target in a fixed order: the kind must be writable, the execution type must
     * not be in executionTypesWithoutWriteAccess, and the path must resolve inside the kind's
     * root.
     */
    private File getFileToWrite(Execution execution, FileKind fileKind, String path)
            throws IOException, DKUSecurityException {
        if (!fileKind.writable) {
            throw new SecurityException("Cannot write files of kind " + fileKind);
        }

        if(executionTypesWithoutWriteAccess.contains(execution.type)){
            throw new SecurityException("Cannot write files with execution type: " + execution.type.toString());
        }

        File file;
        // FILTERED_PATHS uses the execution's writable set here, not the readable set used for
        // downloads.
        if (fileKind == FileKind.FILTERED_PATHS) {
            file = getFilteredFile(path, execution.executionPath, execution.writablePaths);
        } else {
            // No plugin or code env name is passed. PLUGIN and CODE_ENV_RESOURCE are not writable
            // anyway, so the rejection happens earlier.
            file = getFile(execution, fileKind, null, null);
            path = PathUtils.slashes(path, false, false, true, "");
            // Unlike reads, an empty path is refused, so a write or delete can never target a
            // kind's root directory itself.
            if (StringUtils.isEmpty(path)) {
                throw new IllegalArgumentException("No file path specified");
            }
            file = DKUFileUtils.getWithinFollowLink(file, path);
        }
        return file;
    }

    /**
     * Deletes whatever getFileToWrite resolves, which can be a file or a directory under a
     * writable root.
     */
    public void processFileDelete(Execution execution, FileKind fileKind, String path) throws IOException, DKUSecurityException {
        File file = getFileToWrite(execution, fileKind, path);
        DKUFileUtils.forceDelete(file);
    }

    public void processMLFileDelete(Execution execution, FileKind fileKind, String path,
            String savedModelProjectKey, String savedModelId) throws IOException, DKUSecurityException {
        // The path and kind are validated before the execution-type check, so an invalid path is
        // reported even for an execution type that cannot write.
        File file = getMLFile(fileKind, path, savedModelProjectKey, savedModelId);
        
        if(executionTypesWithoutWriteAccess.contains(execution.type)){
            throw new SecurityException("Cannot write files with execution type: " + execution.type.toString());
        }
        DKUFileUtils.forceDelete(file);
    }

    /**
     * Overwrites, or creates, the saved-model file with the stream's content. This method closes
     * only its own output stream, never the input stream, which stays owned by the caller.
     */
    public void processMLFileUpload(Execution execution, FileKind fileKind, String path,
            String savedModelProjectKey, String savedModelId, InputStream in, boolean expand) throws IOException {
        File mlFile = getMLFile(fileKind, path, savedModelProjectKey, savedModelId);
        
        if(executionTypesWithoutWriteAccess.contains(execution.type)){
            throw new SecurityException("Cannot write files with execution type: " + execution.type.toString());
        }
        logger.info("Put ML file, savedModel=" + savedModelId + ", path=" + path);
        // FileOutputStream creates the file but not missing parent directories, so the upload
        // fails if the parent folder is absent.
        try (FileOutputStream fos = new FileOutputStream(mlFile)) {
            IOUtils.copy(in, fos);
        }

        // With expand, the uploaded file is treated as a tar.gz and extracted using the write
        // filter, which is FILTER_NONE for ML_FILES.
        if (expand) {
            FilenameFilter filter = getStaticFilter(execution, fileKind, false);
            TarArchiveUtils.extractTarGzFile(mlFile, filter);
        }

        // The listener receives the path exactly as the client sent it, not the resolved file.
        if (execution.uploadListener != null) {
            execution.uploadListener.notifyUpload(path);
        }

    }

    /**
     * Multipart variant of the generic upload: the part is moved or copied to the resolved target
     * by transferTo, then optionally extracted and reported like the stream variant.
     */
    public void processFileUpload(Execution execution, FileKind fileKind, String path, MultipartFile src, boolean expand)
            throws Exception {
        File file = getFileToWrite(execution, fileKind, path);
        src.transferTo(file);

        // Write-side filters never drop .log files, so an extracted archive keeps its logs even
        // for types whose logs are hidden on read.
        if (expand) {
            FilenameFilter filter = getStaticFilter(execution, fileKind, false);
            TarArchiveUtils.extractTarGzFile(file, filter);
        }

        if (execution.uploadListener != null) {
            execution.uploadListener.notifyUpload(path);
        }
    }

    /**
     * Stream variant: it copies until the end of the stream and leaves the input open for the
     * caller to close.
     */
    public void processFileUpload(Execution execution, FileKind fileKind, String path, InputStream in, boolean expand)
            throws IOException, DKUSecurityException {
        File file = getFileToWrite(execution, fileKind, path);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            IOUtils.copy(in, fos);
        }

        if (expand) {
            FilenameFilter filter = getStaticFilter(execution, fileKind, false);
            TarArchiveUtils.extractTarGzFile(file, filter);
        }

        if (execution.uploadListener != null) {
            execution.uploadListener.notifyUpload(path);
        }
    }

    /**
     * Maps a kind and an execution type to the root directory for that kind. Any combination the
     * switches do not handle leaves file null and ends in IllegalArgumentException, and a root
     * that does not exist ends in IllegalStateException.
     */
    private File getFile(Execution execution, FileKind fileKind, @Nullable String pluginId, @Nullable String codeEnvName)
            throws IOException, DKUSecurityException {
        File file = null;
        switch (fileKind) {
        case DSS_LIB:
            // DSS_DEV set to "1" serves the Python library from the source tree layout instead of
            // the installed one.
            if ("1".equals(System.getenv("DSS_DEV"))) {
                file = DKUApp.getInstallFile("src", "main", "python");
            } else {
                file = DKUApp.getInstallFile("python");
            }
            break;
        // The bundle is built freshly on every request. Job types and non-job types use different
        // preparation, and the non-job path passes the execution's auth context.
        case PROJECT_LIB:
            switch (execution.type) {
            case RECIPE_PYTHON:
            case RECIPE_PREDICTION_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_MULTITARGET:
            case RECIPE_CLUSTERING_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_DEEPHUB:
            case RECIPE_PREDICTION_TRAIN_TIMESERIES:
            case RECIPE_PREDICTION_TRAIN_CAUSAL:
            case RECIPE_PREDICTION_SCORE_PYTHON:
            case RECIPE_PREDICTION_SCORE_MULTI_TARGET:
            case RECIPE_PREDICTION_SCORE_DEEPHUB:
            case RECIPE_PREDICTION_SCORE_KERAS:
            case RECIPE_PREDICTION_SCORE_MLFLOW:
            case RECIPE_PREDICTION_SCORE_TIMESERIES:
            case RECIPE_PREDICTION_SCORE_CAUSAL:
            case RECIPE_PREDICTION_EVAL_PYTHON:
            case RECIPE_PREDICTION_EVAL_MULTI_TARGET:
            case RECIPE_PREDICTION_EVAL_KERAS:
            case RECIPE_PREDICTION_EVAL_MLFLOW:
            case RECIPE_PREDICTION_EVAL_TIMESERIES:
            case RECIPE_PREDICTION_EVAL_CAUSAL:
            case RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON:
            case RECIPE_LLM_EVALUATION_PYTHON:
            case RECIPE_CLUSTERING_SCORE_PYTHON:
            case RECIPE_CLUSTERING_CLUSTER_PYTHON:
            case RECIPE_R:
            case RECIPE_FINE_TUNING_LLM:
                file = getPreparedProjectLibsBundleForJob(execution);
                break;
            case CODE_STUDIO:
            case RECIPE_CPYTHON:
            case NOTEBOOK_PYTHON:
            case DOCTOR_PYTHON:
            case NOTEBOOK_R:
            case WEBAPP_STD:
            case WEBAPP_SHINY:
            case WEBAPP_BOKEH:
            case WEBAPP_DASH:
            case WEBAPP_STREAMLIT:
            case ML_INTERACTIVE_SCORING:
                file = getPreparedProjectLibsBundleForNonJob(execution);
                break;
            // For SIMPLE_PYTHON, the choice depends on the current process type rather than the
            // execution: inside the JEK process it is built as a job bundle.
            case SIMPLE_PYTHON:  // Simple python is used by many things, some are jobs, others aren't
                if(ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.JEK) {
                    file = getPreparedProjectLibsBundleForJob(execution);
                }else {
                    file = getPreparedProjectLibsBundleForNonJob(execution);
                }
                break;
            default:
            }
            break;

        // Python-based types get the instance lib/python folder and R-based types get lib/R. Types
        // not listed, such as CDE and RECIPE_AGENT_EVALUATION_PYTHON, are unsupported.
        case INSTANCE_LIB:
            switch (execution.type) {
            case RECIPE_PYTHON:
            case RECIPE_PREDICTION_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_MULTITARGET:
            case RECIPE_CLUSTERING_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_DEEPHUB:
            case RECIPE_PREDICTION_TRAIN_TIMESERIES:
            case RECIPE_PREDICTION_TRAIN_CAUSAL:
            case RECIPE_PREDICTION_SCORE_PYTHON:
            case RECIPE_PREDICTION_SCORE_MULTI_TARGET:
            case RECIPE_PREDICTION_SCORE_DEEPHUB:
            case RECIPE_PREDICTION_SCORE_KERAS:
            case RECIPE_PREDICTION_SCORE_MLFLOW:
            case RECIPE_PREDICTION_SCORE_TIMESERIES:
            case RECIPE_PREDICTION_SCORE_CAUSAL:
            case RECIPE_PREDICTION_EVAL_PYTHON:
            case RECIPE_PREDICTION_EVAL_MULTI_TARGET:
            case RECIPE_PREDICTION_EVAL_KERAS:
            case RECIPE_PREDICTION_EVAL_MLFLOW:
            case RECIPE_PREDICTION_EVAL_TIMESERIES:
            case RECIPE_PREDICTION_EVAL_CAUSAL:
            case RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON:
            case RECIPE_LLM_EVALUATION_PYTHON:
            case RECIPE_CLUSTERING_SCORE_PYTHON:
            case RECIPE_CLUSTERING_CLUSTER_PYTHON:
            case RECIPE_FINE_TUNING_LLM:
            case CODE_STUDIO:
            case RECIPE_CPYTHON:
            case NOTEBOOK_PYTHON:
            case DOCTOR_PYTHON:
            case WEBAPP_STD:
            case WEBAPP_BOKEH:
            case WEBAPP_DASH:
            case WEBAPP_STREAMLIT:
            case ML_INTERACTIVE_SCORING:
            case SIMPLE_PYTHON:
                file = ApplicationConfigurator.getFile("lib/python");
                break;
            case RECIPE_R:
            case NOTEBOOK_R:
            case WEBAPP_SHINY:
                file = ApplicationConfigurator.getFile("lib/R");
                break;
            default:
            }
            break;

        // Every listed type uses the execution's context path. Unlisted types are rejected by the
        // null check below.
        case CONTEXT_DIR:
            switch (execution.type) {
            case RECIPE_PYTHON:
            case RECIPE_PREDICTION_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_MULTITARGET:
            case RECIPE_CLUSTERING_TRAIN_PYTHON:
            case RECIPE_PREDICTION_TRAIN_DEEPHUB:
            case RECIPE_PREDICTION_TRAIN_TIMESERIES:
            case RECIPE_PREDICTION_TRAIN_CAUSAL:
            case RECIPE_PREDICTION_SCORE_PYTHON:
            case RECIPE_PREDICTION_SCORE_MULTI_TARGET:
            case RECIPE_PREDICTION_SCORE_DEEPHUB:
            case RECIPE_PREDICTION_SCORE_KERAS:
            case RECIPE_PREDICTION_SCORE_MLFLOW:
            case RECIPE_PREDICTION_SCORE_TIMESERIES:
            case RECIPE_PREDICTION_SCORE_CAUSAL:
            case RECIPE_PREDICTION_EVAL_PYTHON:
            case RECIPE_PREDICTION_EVAL_MULTI_TARGET:
            case RECIPE_PREDICTION_EVAL_KERAS:
            case RECIPE_PREDICTION_EVAL_MLFLOW:
            case RECIPE_PREDICTION_EVAL_TIMESERIES:
            case RECIPE_PREDICTION_EVAL_CAUSAL:
            case RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON:
            case RECIPE_LLM_EVALUATION_PYTHON:
            case RECIPE_CLUSTERING_SCORE_PYTHON:
            case RECIPE_CLUSTERING_CLUSTER_PYTHON:
            case RECIPE_R:
            case RECIPE_FINE_TUNING_LLM:
            case CODE_STUDIO:
            case RECIPE_CPYTHON:
            case NOTEBOOK_PYTHON:
            case DOCTOR_PYTHON:
            case NOTEBOOK_R:
            case WEBAPP_STD:
            case WEBAPP_SHINY:
            case WEBAPP_BOKEH:
            case WEBAPP_DASH:
            case WEBAPP_STREAMLIT:
            case ML_INTERACTIVE_SCORING:
            case RECIPE_AGENT_EVALUATION_PYTHON:
            case CDE:
            case SIMPLE_PYTHON:
                file = new File(execution.contextPath);
                break;
            default:
            }
            break;
            // Same set of types as CONTEXT_DIR, resolved to the execution path instead of the
            // context path.
            case EXECUTION_DIR:
                switch (execution.type) {
                case RECIPE_PYTHON:
                case RECIPE_PREDICTION_TRAIN_PYTHON:
                case RECIPE_PREDICTION_TRAIN_MULTITARGET:
                case RECIPE_CLUSTERING_TRAIN_PYTHON:
                case RECIPE_PREDICTION_TRAIN_DEEPHUB:
                case RECIPE_PREDICTION_TRAIN_TIMESERIES:
                case RECIPE_PREDICTION_TRAIN_CAUSAL:
                case RECIPE_PREDICTION_SCORE_PYTHON:
                case RECIPE_PREDICTION_SCORE_MULTI_TARGET:
                case RECIPE_PREDICTION_SCORE_DEEPHUB:
                case RECIPE_PREDICTION_SCORE_KERAS:
                case RECIPE_PREDICTION_SCORE_MLFLOW:
                case RECIPE_PREDICTION_SCORE_TIMESERIES:
                case RECIPE_PREDICTION_SCORE_CAUSAL:
                case RECIPE_PREDICTION_EVAL_PYTHON:
                case RECIPE_PREDICTION_EVAL_MULTI_TARGET:
                case RECIPE_PREDICTION_EVAL_KERAS:
                case RECIPE_PREDICTION_EVAL_MLFLOW:
                case RECIPE_PREDICTION_EVAL_TIMESERIES:
                case RECIPE_PREDICTION_EVAL_CAUSAL:
                case RECIPE_PREDICTION_STANDALONE_EVAL_PYTHON:
                case RECIPE_LLM_EVALUATION_PYTHON:
                case RECIPE_CLUSTERING_SCORE_PYTHON:
                case RECIPE_CLUSTERING_CLUSTER_PYTHON:
                case RECIPE_R:
                case RECIPE_FINE_TUNING_LLM:
                case CODE_STUDIO:
                case RECIPE_CPYTHON:
                case NOTEBOOK_PYTHON:
                case DOCTOR_PYTHON:
                case NOTEBOOK_R:
                case WEBAPP_STD:
                case WEBAPP_SHINY:
                case WEBAPP_BOKEH:
                case WEBAPP_DASH:
                case WEBAPP_STREAMLIT:
                case ML_INTERACTIVE_SCORING:
                case SIMPLE_PYTHON:
                case RECIPE_AGENT_EVALUATION_PYTHON:
                case CDE:
                    file = new File(execution.executionPath);
                    break;
                default:
                }
                break;
         case CODE_ENV_RESOURCE:
                switch (execution.type) {
                // R types and SPARK leave file null here, so asking them for a code env resource
                // fails with "Unsupported file type".
                case RECIPE_R:
                case NOTEBOOK_R:
                case WEBAPP_SHINY:
                    break;
                case SPARK:
                    break;
                default:
                        // Without a name, the first code env of the execution is used. An
                        // execution with no code env fails even when a name is given, because this
                        // lookup runs first.
                        CodeEnvModel.EnvFullRef codeEnv = execution.codeEnvs.stream().findFirst().orElseThrow(() ->
                                new IllegalArgumentException("No code env from which to fetch"));
                        // A named env must be one of the execution's own code envs, so a remote
                        // run cannot fetch resources from other environments.
                        if(StringUtils.isNotBlank(codeEnvName)) {
                            codeEnv = execution.codeEnvs.stream()
                                    .filter(c -> StringUtils.equals(c.name, codeEnvName))
                                    .findFirst()
                                    .orElseThrow(() -> new IllegalArgumentException("No code env named: " + codeEnvName));
                        }
                        // Automation nodes key resources by language, name and version; design
                        // nodes use language and name only.
                        switch (ApplicationConfigurator.getNodeType()) {
                            case AUTOMATION:
                            file = new File(AutomationNodeCodeEnvsService.getResourcesPath(codeEnv.lang, codeEnv.name, codeEnv.version));
                            break;
                            case DESIGN:
                                file = new File(DesignNodeCodeEnvsService.getResourcesPath(codeEnv.lang, codeEnv.name));
                            break;
                            default:
                                throw new DSSInternalErrorException("Unreachable");
                        }
                        break;
                }
                break;
            // Only the listed types may read plugin folders. The pluginId is passed to the
            // registry as received and may be null.
            case PLUGIN:
                switch (execution.type) {
                case RECIPE_PYTHON:
                case RECIPE_R:
                case RECIPE_CPYTHON:
                case WEBAPP_STD:
                case WEBAPP_SHINY:
                case WEBAPP_BOKEH:
                case WEBAPP_DASH:
                case WEBAPP_STREAMLIT:
                case SIMPLE_PYTHON:
                    file = pluginsRegistry.getActualPluginFolder(pluginId);
                    break;
                default:
                }
                break;
            // resolveDownloadFile and getFileToWrite both handle FILTERED_PATHS before calling
            // getFile, so this branch should never run.
            case FILTERED_PATHS:
                throw new DSSInternalErrorException("Unreachable"); // Filtered paths are handled differently
            default:
        }

        // This single check turns every unsupported kind-and-type combination into the same error.
        if (file == null) {
            throw new IllegalArgumentException("Unsupported file type " + fileKind + " for " + execution.type + " execution");
        }

        // Guards against roots that are configured but absent on disk, for example an execution
        // path that was never created.
        if (!DKUFileUtils.isFileOrDirectory(file)){
            throw  new IllegalStateException("File:" + file + " cannot be manipulated, it must be a directory or a file");
        }

        return file;
    }

    /**
     * On reads, the execution types in executionWithLogsToFilter hide .log files in their context
     * and execution dirs. LOCAL_HF_FILE always skips the contents of "output" folders, on reads
     * and writes alike. Every other case applies no filter.
     */
    private FilenameFilter getStaticFilter(Execution execution, FileKind fileKind, boolean read) {
        // Because read is false for uploads, log filtering never applies when extracting archives.
        if(read && executionWithLogsToFilter.contains(execution.type)
                && (fileKind == FileKind.CONTEXT_DIR || fileKind == FileKind.EXECUTION_DIR)) {
            return FILTER_LOGS;
        } else if(fileKind == FileKind.LOCAL_HF_FILE) {
            return FILTER_OUTPUT_FOLDER;
        }

        return FILTER_NONE;
    }

    /**
     * Accepts every name; used whenever no kind-specific rule applies.
     */
    private static final FilenameFilter FILTER_NONE = TrueFileFilter.INSTANCE;
    /**
     * Rejects any entry whose name ends in ".log", ignoring case; "Run.LOG" is skipped too. A
     * directory named like "x.log" is skipped with its whole subtree.
     */
    private static final FilenameFilter FILTER_LOGS = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().endsWith(".log")) {
                logger.debug("Skipping filtered " + name);
                return false;
            } else {
                return true;
            }
        }
    };

    /**
     * Tests the parent, not the entry itself: a folder named "output" is kept as an entry, but
     * everything listed inside it is rejected. Archiving model/ with model/output/a.bin yields an
     * empty "output" directory entry.
     */
    private static final FilenameFilter FILTER_OUTPUT_FOLDER = (dir, name) -> !dir.getName().equals("output");

    /**
     * Static, and shared by the static tar helpers and the filter classes.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.remoterun.fileexchange.service");

    /**
     * Computed once, at class load, under the base folder. canAccessModelCacheStaticFile checks
     * against this fixed root rather than the provider used by getModelCacheFile.
     */
    private static final File HF_MODEL_CACHE_ROOT_DIR = new File(DKUApp.getBaseFolderF(), "model_cache/hf");
}
