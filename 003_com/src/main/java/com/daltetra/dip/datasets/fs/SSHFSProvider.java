/*
 * Exposes a directory on a remote host reached over SSH as a filesystem provider, rooted at the
 * connection's chroot combined with the given root. Each operation rejects a prefix that climbs
 * out of the root, appends it to root, rewrites the result into the absolute or relative form the
 * remote expects, and delegates to a shared SSHRemote created on first use. Streams returned by
 * read and write open their own remote instead, which is closed with the stream. Deletes, renames
 * and writes first require the connection to allow writing, and subclasses decide how a remote is
 * built through createRemote.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.remote.RemoteFileUtils;
import com.daltetra.dip.input.remote.SSHRemote;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.io.OutputStreamWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for SSH-backed providers; every path a caller passes is relative to root, and results from
 * stat are given back in that same root-relative form with a leading slash.
 */
public abstract class SSHFSProvider extends FSLikeFSProvider {

    // Maximum number of nested folders during recursive enumeration
    public static final int MAX_RECURSION_DEPTH = 20;

    protected final AuthCtx authCtx;
    protected final SSHConnection connection;
    /**
     * Canonical root after applying the connection chroot; every remote path is built from it and
     * every inside-root check compares against it.
     */
    protected final String root;
    /**
     * True when root is blank or lacks a leading slash; preparePathForRemote then sends paths
     * relative to the remote session's starting directory.
     */
    protected final boolean useRelativePaths;
    protected final int timeout;

    /**
     * Shared remote, null until getRemote first runs, then reused by every non-stream operation
     * until close.
     */
    protected SSHRemote sshRemote = null;

    @Autowired
    protected ICredentialsService connectionCredentialsService;

    /**
     * Carries one of three outcomes of enumerateRecursive: a list of paths, the error that stopped
     * enumeration, or neither when the prefix does not exist.
     */
    static class SSHFSEnumerationResult extends AbstractFSEnumerationResult {

        public SSHFSEnumerationResult() {
        }

        public SSHFSEnumerationResult(List<FSPath> paths) {
            super(paths);
        }

        public SSHFSEnumerationResult(Throwable error) {
            super(error);
        }

        private static SSHFSEnumerationResult fromError(Throwable error) {
            return new SSHFSEnumerationResult(error);
        }

        private static SSHFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new SSHFSEnumerationResult(paths);
        }

        /**
         * Uses the no-argument constructor, so no paths and no error are set; this is how a
         * missing prefix is told apart from an empty listing.
         */
        private static SSHFSEnumerationResult fromNonExistingPrefix() {
            return new SSHFSEnumerationResult();
        }
    }

    public SSHFSProvider(AuthCtx authCtx, DSSConnection connection, String root, int timeout) {
        this.authCtx = authCtx;
        this.connection = (SSHConnection)connection;
        // Example: if the chroot and root combine into "/data/sub", root is "/data/sub" and
        // absolute paths are used; a combination without a leading slash switches to relative mode
        // below.
        this.root = PathUtils.canonical(ChrootUtils.getChrootedPath(this.connection.params.chroot, root, true));

        // Check if the root path is absolute or relative.
        if (StringUtils.isBlank(this.root) || this.root.charAt(0) != '/') {
            this.useRelativePaths = true;
        } else {
            this.useRelativePaths = false;
        }

        // Checks the root argument as given, with leading and trailing slashes stripped: "../x"
        // and "/../x" both start with ".." and are rejected.
        if (PathUtils.makeNotLeadingNoTrailing(root).startsWith("..")) {
            throw new IllegalArgumentException("Cannot access '" + this.root + "' outside the connection root directory");
        }
        this.timeout = timeout;
        logger.info("Effective root : '" + this.root + "' from '" + this.connection.params.chroot + "' / '" + root + "' useRelativePaths=" + this.useRelativePaths);
    }

    /**
     * Lazily builds the shared remote; later calls return the same instance until close.
     */
    protected SSHRemote getRemote() throws IOException, DKUSecurityException {
        if (sshRemote == null) {
            sshRemote = createRemote();
        }
        return sshRemote;
    }

    protected abstract SSHRemote createRemote() throws IOException, DKUSecurityException;

    /**
     * Example: root "/data" and path "/a/b" give "/data//a/b", which the slashes call collapses to
     * "/data/a/b"; a blank path yields root itself.
     */
    protected String getPathInsideRoot(String path) {
        // to make sure to have only one "/"
        return PathUtils.slashes(root + "/" + path, null, false, true, "/");
    }

    /**
     * A plain string prefix comparison of an already joined path against root.
     */
    private void checkPathStaysInsideRoot(String path) {
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }
    }

    /**
     * In relative mode: blank or "/" becomes ".", "/a/b" becomes "a/b" and "a" stays "a". In
     * absolute mode: blank becomes "/", "a" becomes "/a" and "/a" stays "/a".
     */
    private String preparePathForRemote(String path) {
        if (StringUtils.isBlank(path)) {
            if (useRelativePaths) {
                return ".";
            } else {
                return "/";
            }
        }
        if (path.charAt(0) != '/') {
            if (useRelativePaths) {
                return path;
            } else {
                return "/" + path;
            }
        }
        if (useRelativePaths) {
            return path.length() == 1 ? "." :  path.substring(1);
        } else {
            return path;
        }
    }

    @Override
    public void close() throws IOException {
        // Only the shared remote is closed here; remotes opened for streams are closed by those
        // streams.
        if (sshRemote != null) {
            sshRemote.close();
        }
    }

    @Override
    public String getConnectionRootWithinURIAuthority() {
        // Returns the chroot, or an empty string when the chroot is null or empty.
        return StringUtils.defaultIfEmpty(connection.params.chroot, "");
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public void makeEmpty(String prefix) throws IOException, DKUSecurityException {
        // stat also returns null when the dataset root itself is missing, and that case takes the
        // delete-and-recreate branch as well.
        FSPathOrDirectory status = stat(prefix);
        if (status == null || status.isDirectory) {
            // delete directory
            deleteRecursive(prefix);
            // recreate it
            SSHRemote remote = getRemote();
            String path = getPathInsideRoot(prefix);
            remote.mkdirs(preparePathForRemote(path));
        } else {
            // overwrite file
            write(prefix).close();
        }
    }

    @Override
    public void ensureDirectory(String prefix) throws IOException, DKUSecurityException {
        FSPathOrDirectory status = stat(prefix);
        // Only an existing regular file blocks the call; a missing path or an existing directory
        // both go to mkdirs.
        if (status != null && !status.isDirectory) {
            throw new IOException("Cannot make directory, '" + prefix + "' is a file");
        }
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        remote.mkdirs(preparePathForRemote(path));
    }

    @Override
    public FSBrowsePath browse(String prefix, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        // Prohibit listing paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }

        // The strategy filters what is reported: a file found under DIRECTORY, or a directory
        // found under FILE, yields an empty FSBrowsePath, as does a missing path.
        FSBrowsePath ret = FSBrowsePath.makeRoot(prefix, useRelativePaths);
        RemoteFileUtils.RemoteFile rr = remote.get(preparePathForRemote(path));

        if (rr == null) {
            return new FSBrowsePath();
        }

        if (!rr.isDirectory() && (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE)) {
            // path is a file
            ret.exists = true;
            ret.directory = false;
            ret.size = rr.size();
            ret.lastModified = rr.mtime();
        } else if (rr.isDirectory() && (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.DIRECTORY)) {
            ret.exists = true;
            ret.directory = true;

            // list content of directory
            List<RemoteFileUtils.RemoteFile> remoteFiles = remote.list(preparePathForRemote(path));
            // The limit is checked before any child is added, so an oversized directory fails with
            // a coded error rather than returning a partial listing.
            if (ret.children.size() + remoteFiles.size() > enumerationLimit) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this SCP/SFTP location (> %d). Enumeration aborted.", enumerationLimit));
            }
            for (RemoteFileUtils.RemoteFile r : remoteFiles) {
                ret.children.add(FSBrowsePath.makeChild(ret, r.basename(), r.isDirectory(), r.size(), r.mtime()));
            }
        } else {
            return new FSBrowsePath();
        }

        return ret;
    }

    /**
     * Read from application parameters once per instance, defaulting to 1000000; it caps both
     * browse listings and recursive enumeration.
     */
    private final int enumerationLimit =  DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) {
        // Never throws: any failure, including a prefix outside the root, comes back as an error
        // result.
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            List<FSPath> paths = enumerateFilesystem(prefix, enumerationSettings);
            if (paths == null) {
                return SSHFSEnumerationResult.fromNonExistingPrefix();
            }
            // Selection filtering from the settings is applied again to the whole list once
            // enumeration is complete.
            return SSHFSEnumerationResult.fromPaths(enumerationSettings.filter(paths));
        } catch (Exception e) {
            return SSHFSEnumerationResult.fromError(e);
        }
    }

    private List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings) throws IOException, DKUSecurityException {
        logger.info("Enumerating SFTP prefix=" + prefix);
        List<FSPath> ret = new ArrayList<>();
        // Always get remote, if it dies, we just raise an exception
        SSHRemote remote = getRemote();
        String pathInsideRoot = getPathInsideRoot(prefix);
        RemoteFileUtils.RemoteFile file = remote.get(preparePathForRemote(pathInsideRoot));

        if (file == null) {
            // Null means the prefix does not exist, as opposed to an empty list for an excluded or
            // empty directory.
            return null;
        }
        // Selection rules are matched on the prefix without its leading slash, so the slash is
        // forced here and removed again with substring(1).
        if (!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }
        if (!file.isDirectory()) {
            // A prefix naming a single file is returned as is, without the hidden-file or
            // selection checks that shouldSkipFile applies inside directories.
            ret.add(new FSPath(prefix, file.size(), file.mtime()));
        } else if (settings.selectionRules.excludesPrefix(prefix.substring(1))) {
            // Excluded
        } else {
            enumerateRec(file, prefix, ret, 0, settings, 0);
        }
        return ret;
    }

    /**
     * @return total size, whether we stopped the enumeration abruptly or not
     */
    private long enumerateRec(RemoteFileUtils.RemoteFile cur, String relPath, List<FSPath> list, int depth, FSEnumerationSettings settings, long size) throws IOException, DKUSecurityException {
        // Walks one directory depth-first and returns the running byte total, which is handed down
        // to subdirectories and returned back up so the stop check sees the cumulative size. After
        // each entry, including a finished subdirectory, shouldStopEnumeration may end the walk
        // early, and the total reached so far is returned to the caller.
        assert cur.isDirectory();
        if (depth > MAX_RECURSION_DEPTH) {
            throw new RuntimeException("Directory depth is too high (>" + MAX_RECURSION_DEPTH + ")");
        }
        long totalSize = size;
        // Always get remote, if it dies, we just raise an exception
        SSHRemote remote = getRemote();
        String pathInsideRoot = getPathInsideRoot(relPath);
        List<RemoteFileUtils.RemoteFile> ret = remote.list(preparePathForRemote(pathInsideRoot));

        for (RemoteFileUtils.RemoteFile f : ret) {
            String path = relPath + "/" + f.basename();
            // Normalises the joined path so that "/" + "/" + "a.csv" from a root-level prefix
            // becomes one clean path with a leading slash.
            path = PathUtils.slashes(path, true, false, true, "");

            if (!f.isDirectory()) {
                if (shouldSkipFile(f, settings, path)) {
                    continue;
                }
                // Checked before each add, so the list never holds more than enumerationLimit
                // entries; one more file aborts the whole enumeration.
                if (list.size() + 1 > enumerationLimit) {
                    throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this SCP/SFTP location (> %d). Enumeration aborted.", enumerationLimit));
                }
                list.add(new FSPath(path, f.size(), f.mtime()));
                totalSize += f.size();
            } else if (settings.selectionRules.excludesPrefix(path.substring(1))) {
                // skip folder
            } else {
                totalSize = enumerateRec(f, path, list, depth + 1, settings, totalSize);
            }

            if (settings.shouldStopEnumeration(list, totalSize)) {
                return totalSize;
            }
        }

        return totalSize;
    }

    private boolean shouldSkipFile(RemoteFileUtils.RemoteFile f, FSEnumerationSettings settings, String path) {
        // A file is skipped when its name is bad or hidden and hidden files are not shown, when
        // its path is bad, when selection rules do not include it, or when it is empty and
        // firstNonEmpty is set.
        return FSDatasetUtils.isBadFile(f.basename(), settings.showHiddenFiles)
               || FSDatasetUtils.isBadPath(path)
               // path.substring(1) because of the leading '/' that breaks the rule matching
               || !settings.selectionRules.includes(path.substring(1))
               || (settings.firstNonEmpty && f.size() == 0);
    }

    @Override
    public FSPathOrDirectory stat(String prefix) throws IOException, DKUSecurityException {
        // Prohibit stating paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }

        RemoteFileUtils.RemoteFile status = null;
        String datasetRootPath;
        try {
            // The root is resolved first because its remote-reported path is needed to turn the
            // target's path back into a root-relative one.
            RemoteFileUtils.RemoteFile datasetRoot = remote.get(preparePathForRemote(root));
            if (datasetRoot == null) {
                throw new FileNotFoundException();
            }
            datasetRootPath = datasetRoot.path();
            if (datasetRootPath == null) {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            logger.error("Dataset root path does not exist : " + root, e);
            // A missing dataset root is logged and reported as a missing path, not as an error.
            return null;
        }
        try {
            status = remote.get(preparePathForRemote(path));
        } catch (FileNotFoundException e) {
            return null;
        }
        if (status == null) {
            return null;
        }
        // Make paths relative to root and start with a "/"
        String filePathInDataset = status.path().startsWith(datasetRootPath) ? status.path().substring(datasetRootPath.length()) : status.path();
        if (!filePathInDataset.startsWith("/")) {
            filePathInDataset = "/" + filePathInDataset;
        }
        return new FSPathOrDirectory(filePathInDataset, status.size(), status.mtime(), status.isDirectory());
    }

    @Override
    public void deleteRecursive(String prefix) throws IOException, DKUSecurityException {
        // Checked before the path checks, so a read-only connection fails even on an invalid
        // prefix.
        checkConnectionWritability();

        // Protect from deleting paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }
        // forceRemove receives the same prepared path, which for a blank prefix is root itself.
        remote.forceRemove(preparePathForRemote(path));
    }

    private void rename(String from, String to) throws IOException, DKUSecurityException {
        checkConnectionWritability();

        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);
        SSHRemote remote = getRemote();
        String fromPath = getPathInsideRoot(from);
        checkPathStaysInsideRoot(fromPath);
        String toPath = getPathInsideRoot(to);
        checkPathStaysInsideRoot(toPath);
        // The destination must not already exist, and its parent directory is created before the
        // remote rename runs.
        FSDatasetUtils.checkDestPathDoesNotExist(to, this.stat(to));
        // Because ensureDirectory runs stat, this fails with an IOException if the destination's
        // parent is an existing file.
        ensureDirectory(PathUtils.getParent(to));
        remote.rename(preparePathForRemote(fromPath), preparePathForRemote(toPath));
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, DKUSecurityException {
        rename(from, to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, DKUSecurityException {
        rename(from, to);
    }

    @Override
    public EnrichedInputStream read(String prefix) throws IOException, DKUSecurityException {
        // Prohibit reading paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }
        // Existence is checked with the shared remote; the bytes are only opened later by the
        // returned stream on its own remote.
        RemoteFileUtils.RemoteFile remoteFile = remote.get(preparePathForRemote(path));
        if (remoteFile == null) {
            throw new IOException("File '" + prefix + "' doesn't exist");
        }
        // The joined path inside root is passed as the stream description.
        return new RemoteFileEnrichedInputStream(this, prefix, remoteFile, path);
    }

    /**
     * Input stream whose size, name and modification time are fixed from the remote file found by
     * read.
     */
    public static class RemoteFileEnrichedInputStream extends AutoEnrichedInputStream {

        private final SSHFSProvider provider;
        private final RemoteFileUtils.RemoteFile file;

        public RemoteFileEnrichedInputStream(SSHFSProvider provider, String pathWithinProvider, RemoteFileUtils.RemoteFile file, String desc) {
            super(file.size(), pathWithinProvider, file.basename(), desc, file::mtime);
            this.provider = provider;
            this.file = file;
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException, DKUSecurityException {
            // Use a separate remote, closed together with the stream
            SSHRemote remote = provider.createRemote();
            InputStream in;
            try {
                in = remote.getInputStream(file.path());
            } catch (Throwable t) {
                // If opening fails, the fresh remote is closed before rethrowing so that no
                // connection is left open.
                remote.close();
                throw t;
            }
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    // Errors closing the data stream are logged and swallowed; the stream's own
                    // remote is closed in every case.
                    try {
                        super.close();
                    } catch (IOException e) {
                        logger.error("Error closing input stream", e);
                    } finally {
                        remote.close();
                    }
                }
            };
        }

        @Override
        protected InputStream getBasicHeadInputStream(long size) throws IOException, DKUSecurityException {
            // The requested head size is ignored and the whole file stream is returned.
            return getBasicInputStream();
        }
    }

    /**
     * Couples an output stream with the remote that produced it, so closing the stream also
     * releases that connection.
     */
    class SeparateClientSSHRemoteOutputStream extends OutputStreamWrapper {
        protected boolean closed = false;
        private final SSHRemote streamRemote;

        SeparateClientSSHRemoteOutputStream(SSHRemote streamRemote, OutputStream out) {
            super(out);
            this.streamRemote = streamRemote;
        }

        @Override
        public void close() throws IOException {
            // Repeated close calls do nothing after the first.
            if (closed) return;
            closed = true;
            try {
                super.close();
            } finally {
                // Runs even when closing the wrapped stream throws, so the remote is always
                // released.
                streamRemote.close();
            }
        }
    }

    @Override
    public OutputStream write(String prefix) throws IOException, DKUSecurityException {
        checkConnectionWritability();

        // Prohibit writing paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }
        // Parent directories are created through the shared remote before the stream is opened.
        remote.mkdirs(preparePathForRemote(PathUtils.getParent(path)));

        // A separate remote carries the upload, so the shared remote stays free for other calls
        // while the stream is open.
        SSHRemote streamRemote = createRemote();
        OutputStream out;
        try {
            out = streamRemote.getOutputStream(preparePathForRemote(path));
        } catch (Throwable t) {
            // On failure to open the stream, the new remote is closed and the error is rethrown.
            streamRemote.close();
            throw t;
        }
        return new SeparateClientSSHRemoteOutputStream(streamRemote, out);
    }

    /**
     * Throws IllegalArgumentException naming the connection when allowWrite is false.
     */
    private void checkConnectionWritability() {
        if (!connection.allowWrite) {
            throw new IllegalArgumentException("Cannot write on connection " + connection.name);
        }
    }

    @Override
    public void setLastModified(String prefix, long lastModified) throws IOException, DKUSecurityException {
        // Prohibit setting last modified for paths != root
        PathUtils.ensurePathStaysWithinRoot(prefix);
        SSHRemote remote = getRemote();
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw ErrorContext.iae("Cannot reach outside " + path);
        }
        // Sets the remote file's modification time from the given value through the shared remote.
        remote.setLastModified(preparePathForRemote(path), lastModified);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.ssh");
}
