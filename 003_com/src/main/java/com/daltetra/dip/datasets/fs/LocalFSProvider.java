/*
 * Exposes a local directory tree, limited to a connection root plus an optional sub-root, through
 * the provider interface: browsing, stat, recursive enumeration, streaming reads and writes,
 * deletes, moves, timestamps, ACL changes and file URIs. Most path-based operations turn the
 * caller's path into a slash-led canonical form with makePath, resolve it under root with
 * makeFile, and reject any result outside root with checkPathStaysInsideRoot before touching the
 * disk. Writing, deleting and renaming also require the connection to allow writes. The connection
 * and root are fixed at construction, and the methods share no other state.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LocalFSProvider extends FSLikeFSProvider implements ACLAware, PathToURIConverter {
    private static final DKULogger logger = DKULogger.getLogger("dku.fs.local");

    /**
     * The prefix directory is depth 0 and each nested directory adds one, so reaching a directory
     * at depth 21 throws a RuntimeException, which enumerateRecursive turns into an error result.
     */
    public static final int MAX_RECURSION_DEPTH = 20;
    /**
     * Evaluated once; it switches path handling in makePath and buildRoot, and whether
     * isValidChunk hides dot-prefixed names.
     */
    private static final boolean WINDOWS = DKUtils.isOsWindows();

    private final FsConnection connection;
    private final File root; // the absolute path of the connection + resource root

    /**
     * A null sub-root is trimmed to the empty string, which buildRoot treats as the connection
     * root itself. A sub-root whose resolved location is not within or equal to the connection
     * root is refused with a security error.
     */
    public LocalFSProvider(DSSConnection _connection, String _rootPath) throws IOException, DKUSecurityException, CodedException {
        assert (_connection instanceof FsConnection);
        connection = (FsConnection) _connection;
        _rootPath = StringUtils.trimToEmpty(_rootPath);

        root = buildRoot(connection.params.root, _rootPath);

        if (connection.params.root == null) {
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, String.format("Please set \"%s\" connection's root path in the settings.", connection.name));
        }

        if (!DKUFileUtils.isWithinOrSame(new File(connection.params.root), root)) {
            throw new DKUSecurityException("Cannot access '" + _rootPath + "' outside the connection root directory")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
    }

    @Override
    public String getConnectionRootWithinURIAuthority() {
        // An unset connection root is reported as an empty string rather than null.
        return StringUtils.defaultIfEmpty(connection.params.root, "");
    }

    @Override
    public String getRoot() {
        return root.getAbsolutePath();
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) {
        // Only the resolved root is exposed, and the withSensitiveInfo flag changes nothing here.
        Map<String, String> ret = Maps.newHashMap();
        ret.put("root", root.getAbsolutePath());
        return ret;
    }

    @Override
    public void makeEmpty(String path) throws IOException, DKUSecurityException {
        File f = makeFile(path);
        checkPathStaysInsideRoot(path, f);
        // Leaves the path as an empty entry: an existing regular file is truncated to zero bytes
        // by opening and closing an output stream on it, while an existing directory is deleted
        // with its contents and recreated empty. A path that does not exist yet becomes an empty
        // directory, not a file.
        if (f.exists() && !f.isDirectory()) {
            new FileOutputStream(f).close();
        } else {
            if (f.exists())
                DKUFileUtils.forceDelete(f);
            DKUFileUtils.mkdirs(f);
        }
    }

    @Override
    public void ensureDirectory(String path) throws IOException, DKUSecurityException {
        File f = makeFile(path);
        checkPathStaysInsideRoot(path, f);
        // mkdirs also creates missing parents; only an existing regular file at the path is an
        // error, and an existing directory is accepted.
        if (f.exists() && !f.isDirectory()) {
            throw new IOException("Cannot make directory, '" + path + "' is a file");
        }
        DKUFileUtils.mkdirs(f);
    }

    public static LocalFSProvider makeFSProviderOnRoot(String rootFolder) throws IOException, DKUSecurityException, CodedException {
        // Builds a connection on the fly whose root is the given folder and passes an empty
        // sub-root, so the provider root is that folder.
        FsConnection connection = new FsConnection();
        connection.params.root = rootFolder;
        return new LocalFSProvider(connection, "");
    }

    @Override
    public FSBrowsePath browse(String prefix, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        String path = makePath(prefix);
        // A path of "/" maps to root itself; any other path is resolved as a child of root.
        File file = "/".equals(path) ? root : new File(root, path);
        checkPathStaysInsideRoot(path, file);
        FSBrowsePath ret = FSBrowsePath.makeRoot(path, false);
        // exists stays false unless the entry matches the strategy: a directory requested with
        // FILE, or a file requested with DIRECTORY, is reported as missing.
        ret.exists = false;
        if (!file.exists()) {
            // Just return .exists=false
            return ret;
        } else if (file.isDirectory() && (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.DIRECTORY)) {
            ret.exists = true;
            ret.directory = true;
            File[] subFiles = file.listFiles();
            // listFiles returns null on an I/O or permission error; the entry is then reported as
            // an existing directory with no children.
            if (subFiles == null) {
                logger.error("Can't list: " + file.getAbsolutePath());
            } else {
                // The limit counts accepted children only: with the default 1000000, adding the
                // 1000001st visible child throws, and names rejected by isValidChunk never count.
                int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", Integer.valueOf(1000000));
                for (File f : subFiles) {
                    if (isValidChunk(f.getName())) {
                        if (ret.children.size() + 1 > enumerationLimit)
                            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this local file system location (> %d). Enumeration aborted.", enumerationLimit));
                        ret.children.add(FSBrowsePath.makeChild(ret, f.getName(), f.isDirectory(), f.length(), f.lastModified()));
                    }
                }
            }
        } else if (!(file.isDirectory()) && (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE)) {
            ret.exists = true;
            ret.directory = false;
            ret.size = file.length();
            ret.lastModified = file.lastModified();
        }
        logger.debug("Browse done, have " + ret.children.size() + " sub-items");
        return ret;
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String path, FSEnumerationSettings enumerationSettings) {
        String prefix = makePath(path);
        try {
            List<FSPath> paths = enumerateFilesystem(prefix, enumerationSettings);
            // A null list means the prefix does not exist, which yields an empty result rather
            // than an error. The selection filter is applied to the whole list afterwards, and any
            // exception, including the depth and limit failures, becomes an error result instead
            // of propagating.
            if (paths == null) return LocalFSEnumerationResult.fromNonExistingPrefix();
            else return LocalFSEnumerationResult.fromPaths(enumerationSettings.filter(paths));
        } catch (Exception e) {
            return LocalFSEnumerationResult.fromError(e);
        }
    }

    /**
     * Holds one of three outcomes, each built by its own private factory: a path list, an error,
     * or nothing for a missing prefix.
     */
    public static class LocalFSEnumerationResult extends AbstractFSEnumerationResult{

        public LocalFSEnumerationResult() {}

        public LocalFSEnumerationResult(List<FSPath> fsPaths) {
            super(fsPaths);
        }

        public LocalFSEnumerationResult(Throwable e) {
            super(e);
        }

        private static LocalFSEnumerationResult fromError(Throwable error) {
            return new LocalFSEnumerationResult(error);
        }
        private static LocalFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new LocalFSEnumerationResult(paths);
        }

        private static LocalFSEnumerationResult fromNonExistingPrefix() {
            return new LocalFSEnumerationResult();
        }
    }



    @Override
    public FSPathOrDirectory stat(String prefix) throws IOException, DKUSecurityException {
        String path = makePath(prefix);
        File file = makeFile(path);
        checkPathStaysInsideRoot(path, file);
        if (!file.exists()) {
            logger.warn("File does not exist: " + file.getAbsolutePath());
            // A missing entry gives null rather than an exception.
            return null;
        }
        if (file.isDirectory()) {
            // Directories are reported with size 0, whatever File.length would return for them.
            return new FSPathOrDirectory(path, 0, file.lastModified(), file.isDirectory());
        }
        return new FSPathOrDirectory(path, file.length(), file.lastModified(), file.isDirectory());
    }

    @Override
    public boolean exists(String prefix) throws IOException, DKUSecurityException {
        String path = makePath(prefix);
        File file = makeFile(path);
        // A path that escapes root raises a security error rather than returning false.
        checkPathStaysInsideRoot(path, file);
        return file.exists();
    }

    /**
     * Opens a fresh FileInputStream each time the superclass asks for a stream. The length is read
     * once at construction, while the modification time is passed as a method reference.
     */
    public static class FileEnrichedInputStream extends AutoEnrichedInputStream {
        File file;

        public FileEnrichedInputStream(File file, String pathWithinProvider, String filename, String desc) {
            super(file.length(), pathWithinProvider, filename, desc, file::lastModified);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override protected InputStream getBasicInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override protected InputStream getBasicHeadInputStream(long size) throws IOException {
            // The size hint is ignored: the head stream reads the whole file from the start, like
            // the full stream.
            return new FileInputStream(file);
        }
    }

    @Override
    public EnrichedInputStream read(String path) throws IOException, DKUSecurityException {
        File file = makeFile(path);
        checkPathStaysInsideRoot(path, file);
        // No existence check is made here, and File.length reports 0 for a missing file, so 0 is
        // the size recorded.
        return new FileEnrichedInputStream(file, path, file.getName(), file.getAbsolutePath());
    }

    @Override
    public OutputStream write(String path) throws IOException, DKUSecurityException {
        // The writability check comes first, so a read-only connection fails before any parent
        // directory is created.
        checkConnectionWritability();
        File f = makeFile(path);
        checkPathStaysInsideRoot(path, f);
        DKUFileUtils.mkdirsParent(f);
        // FileOutputStream truncates an existing file; the caller owns the returned stream and
        // must close it.
        return new FileOutputStream(f);
    }

    @Override
    public void deleteRecursive(String path) throws IOException, DKUSecurityException {
        checkConnectionWritability();
        File f = makeFile(path);
        checkPathStaysInsideRoot(path, f);
        // Canonical paths resolve symlinks and relative parts before the guard. If the target is
        // the application base folder or one of its ancestors, for example target /data with base
        // /data/app, the base path starts with the target path and the delete is refused.
        String baseFolder = ApplicationConfigurator.getBaseFolderF().getCanonicalPath();
        if (baseFolder.startsWith(f.getCanonicalPath()))
            throw new IOException("Safety guard against self-deletion");
        // A missing path is a no-op rather than an error.
        if (f.exists())
            DKUFileUtils.forceDelete(f);
    }

    /**
     * Backs both moveFile and moveDirectory. Both ends are resolved and kept inside root, and an
     * existing destination is refused. The destination's parent directories are created, and
     * File.renameTo does the move; it reports failure only by returning false.
     */
    private void rename(String src, String dst) throws IOException, DKUSecurityException {
        checkConnectionWritability();
        File s = makeFile(src);
        File d = makeFile(dst);
        checkPathStaysInsideRoot(src, s);
        checkPathStaysInsideRoot(dst, d);
        if (d.exists()) {
            FSDatasetUtils.raiseDestPathAlreadyExistsError(d.getAbsolutePath(), d.isDirectory());
        }
        ensureDirectory(PathUtils.getParent(dst));
        if (!s.renameTo(d))
            throw new IOException("Could not rename " + s.getAbsolutePath() + " to " + d.getAbsolutePath());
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
    public void close() {
    }

    /**
     * Returns null when the prefix does not exist and a single entry when the prefix is a regular
     * file. Otherwise it returns the files below the prefix, or an empty list if the selection
     * rules exclude the prefix. The rules take paths without the leading slash, hence
     * substring(1), and a single-file prefix is not checked against them here.
     */
    private List<FSPath> enumerateFilesystem(String path, FSEnumerationSettings settings) throws IOException, DKUSecurityException {
        String prefix = makePath(path);
        logger.debug("Enumerating local filesystem prefix=" + prefix);
        List<FSPath> ret = new ArrayList<FSPath>();
        File actualRoot = makeFile(prefix);
        checkPathStaysInsideRoot(prefix, actualRoot);
        if (!actualRoot.exists())
            return null;
        else if (actualRoot.isFile()) {
            ret.add(new FSPath(prefix, actualRoot.length(), actualRoot.lastModified()));
        } else if (!settings.selectionRules.excludesPrefix(prefix.substring(1))) {
            assert (actualRoot.isDirectory());
            enumerateRec(actualRoot, prefix, ret, 0, 0, settings);
        }
        logger.debugV("Enumeration done nb_paths=%s size=%s", ret.size(), FSPath.totalSize(ret));
        return ret;
    }

    /**
     * Appends each accepted regular file under cur to list and returns the running byte total. The
     * total is threaded through the recursion, so the stop check always sees the size of every
     * file found so far.
     */
    private static long enumerateRec(File cur, String relPath, List<FSPath> list, long totalSize, int depth, FSEnumerationSettings settings) throws IOException {
        if (depth > MAX_RECURSION_DEPTH)
            throw new RuntimeException("Directory depth is too high (>" + MAX_RECURSION_DEPTH + ")");

        List<File> ret = new ArrayList<File>();
        // Entries are collected first so the directory stream is closed before any recursion,
        // which keeps at most one listing open at a time.
        try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(cur.toPath())) {
            for (java.nio.file.Path f : stream) {
                ret.add(f.toFile());
            }
        } catch (IOException e) {
            // Failing to list the starting directory aborts the enumeration. A deeper unreadable
            // directory is only logged and skipped, and the total is returned unchanged.
            if (depth == 0) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_LOCAL_LIST_FAILED, "Failed to list filesystem root", e);
            } else {
                logger.error("Can't list:" + cur.getAbsolutePath(), e);
                return totalSize;
            }
        }

        int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", Integer.valueOf(1000000));

        for (File f : ret) {
            // The basic attribute view follows symbolic links by default, so a link to a file
            // counts as a regular file and a link to a directory is descended into, with any link
            // cycle stopped by MAX_RECURSION_DEPTH. Entries that are neither files nor directories
            // are ignored.
            BasicFileAttributeView basicView = Files.getFileAttributeView(f.toPath(), BasicFileAttributeView.class);
            BasicFileAttributes basicAttribs = basicView.readAttributes();
            String path = relPath + "/" + f.getName();
            path = PathUtils.slashes(path, true, false, true, "");

            if (basicAttribs.isRegularFile()) {
                if (shouldSkipFile(settings, f, path)) continue;

                // The list is shared by every recursion level, so the limit applies to the total
                // number of files, not to each directory.
                if (list.size() + 1 > enumerationLimit)
                    throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this local file system location (> %d). Enumeration aborted.", enumerationLimit));
                long l =  basicAttribs.size();
                list.add(new FSPath(path, l, basicAttribs.lastModifiedTime().toMillis()));
                totalSize += l;
            } else if (basicAttribs.isDirectory()) {
                // Directory paths are tested against the selection rules before descending, so an
                // excluded subtree is never listed.
                if (!settings.selectionRules.excludesPrefix(path.substring(1))) {
                    totalSize = enumerateRec(f, path, list, totalSize, depth + 1, settings);
                }
            }
            // Checked after each entry. A stop inside a child ends only that child's loop, and the
            // check runs again in each parent, with the same list and total, as the recursion
            // unwinds.
            if (settings.shouldStopEnumeration(list, totalSize)) {
                break;
            }
        }
        return totalSize;
    }

    private static boolean shouldSkipFile(FSEnumerationSettings settings, File f, String path) {
        // Skips bad names (hidden ones unless showHiddenFiles is set), bad paths, paths outside
        // the include rules (tested without the leading slash), and empty files when firstNonEmpty
        // is set.
        if (FSDatasetUtils.isBadFile(f.getName(), settings.showHiddenFiles)
                || FSDatasetUtils.isBadPath(path)
                || !settings.selectionRules.includes(path.substring(1))
                || (settings.firstNonEmpty && f.length() == 0)) return true;
        return false;
    }

    private String makePath(String path){
        // A null path means the provider root.
        if (path == null) {
            return "/";
        } else if (WINDOWS){
            // On Windows an absolute path is first made relative to root and its backslashes are
            // turned into forward slashes, so C:\data\x\y under root C:\data becomes x/y before
            // canonicalization.
            Path fullPath = Paths.get(path);
            Path relativePath = fullPath.isAbsolute()? root.toPath().relativize(fullPath): fullPath;
            String canonicalPath = PathUtils.canonical(relativePath.toString().replaceAll("\\\\", "/"));
            return PathUtils.makeLeadingNoTrailing(canonicalPath);
        } else {
            return PathUtils.makeLeadingNoTrailing(PathUtils.canonical(path));
        }
    }

    private void checkPathStaysInsideRoot(String path, File f) throws IOException, DKUSecurityException {
        // The check works on the resolved File; the path string only feeds the message.
        if (!DKUFileUtils.isWithinOrSame(root, f)){
            throw new DKUSecurityException("Cannot access '" + path +"' outside the root directory")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
    }

    private File makeFile(String prefix) {
        // makePath is applied again here even when the caller already applied it, so its output
        // must map to itself when reapplied. An empty or "/" path is root; otherwise the leading
        // slash is dropped and the rest is resolved under root.
        String path = makePath(prefix);
        return (path.isEmpty() || "/".equals(path)) ? root : new File(root, path.substring(1));
    }

    static boolean isValidChunk(String chunk) {
        // Rejects empty names and ".". On systems other than Windows, every dot-prefixed name is
        // rejected as well, so ".cache" is listed on Windows but not elsewhere.
        return !chunk.isEmpty() && !".".equals(chunk) && !(!WINDOWS && chunk.startsWith("."));
    }

    @Override
    public void grantFullACLs(AuthCtx authCtx, String projectKey) throws IOException, InterruptedException, DKUSecurityException {
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        // This method and the two ACL methods below act only when impersonation is enabled and
        // root is an existing directory; otherwise they return silently. Each one works on root as
        // a whole, never on a sub-path.
        if (impersonationService.isEnabled()) {
            logger.info("Making folder contents writable to user");
            if (root.isDirectory()) {
                FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, new File[]{root});
            }
        }
    }

    @Override
    public void grantReadACLs(AuthCtx authCtx, String projectKey) throws DKUSecurityException, IOException, InterruptedException {
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if(impersonationService.isEnabled()) {
            logger.info("Making folder contents accessible to user");
            if (root.isDirectory()) {
                FilesystemACLUtils.grantFSReadACLs(authCtx, projectKey, root);
            }
        }
    }

    @Override
    public void tightenAccess(AuthCtx authCtx) throws IOException, InterruptedException {
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        if (impersonationService.isEnabled()) {
            logger.info("Making folder contents belong solely to DSS");
            if (root.isDirectory()) {
                FilesystemACLUtils.restrictRwxToDSSUnconditionally(root);
            }
        }
    }

    private void checkConnectionWritability() {
        // Throws an unchecked IllegalArgumentException, so callers that catch only IOException do
        // not intercept a refusal on a read-only connection.
        if (!connection.allowWrite) {
            throw new IllegalArgumentException("Cannot write on connection " + connection.name);
        }
    }

    @Override
    public void setLastModified(String path, long millis) throws IOException, DKUSecurityException {
        File f = makeFile(path);
        checkPathStaysInsideRoot(path, f);
        // File.setLastModified reports failure only by returning false, which is turned into an
        // IOException here.
        if (!f.setLastModified(millis)) {
            throw new IOException("Cannot set the modification time");
        }
    }

    @Override
    public String convertPathToURI(String path) {
        String internalPath = makePath(path);
        File file = makeFile(internalPath);
        // The URI is built from the absolute resolved file, and java.io.File.toURI appends a
        // trailing slash when the target is an existing directory.
        return file.toURI().toString();
    }

    private static File buildRoot(String connectionRoot, String path) {
        // On Windows the case depends on whether each side is null, empty or "/". Both unset gives
        // the current drive root. An unset connection root resolves the sub-root against the
        // working directory. An unset sub-root gives the normalized connection root. An absolute
        // sub-root is used as is, normalized, and the constructor then checks it lies inside the
        // connection root. A relative one is joined under the connection root, so D:\data with
        // x\..\y yields D:\data\y.
        if (WINDOWS) {
            if (isRoot(connectionRoot)) {
                if (isRoot(path)) {
                    return Paths.get("").toAbsolutePath().getRoot().toFile();
                } else {
                    return Paths.get(path).toAbsolutePath().normalize().toFile();
                }
            } else {
                if (isRoot(path)) {
                    return Paths.get(connectionRoot).toAbsolutePath().normalize().toFile();
                } else {
                    Path p = Paths.get(path);
                    if (p.isAbsolute()) {
                        return p.normalize().toFile();
                    } else {
                        File connectionRootFile = Paths.get(connectionRoot).toAbsolutePath().normalize().toFile();
                        return Paths.get(connectionRootFile.getAbsolutePath(), path).toAbsolutePath().normalize().toFile();
                    }
                }
            }
        } else {
            // On other systems the combination of the two paths is delegated to ChrootUtils.
            return new File(ChrootUtils.getChrootedPath(connectionRoot, path, false));
        }
    }

    private static boolean isRoot(String path) {
        // A lone backslash does not count as root.
        return path == null || path.isEmpty() || path.equals("/");
    }
}
