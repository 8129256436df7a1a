/*
 * Exposes a directory inside a Hadoop FileSystem connection as a file-system provider, translating
 * dataset-relative paths into Hadoop Paths and back. The constructor merges cluster and connection
 * extra configuration and splits the connection root URI into a scheme+authority part and a path.
 * The Hadoop identity (UGI) and FileSystem instances are built lazily on first use and cached
 * under the instance lock. Most operations use the impersonated FileSystem, while clearing and ACL
 * work pick one according to connection modes. Recursive enumeration walks the tree one level at a
 * time through a visitor that collects and filters files, and reads return streams that an abort
 * hook can close.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;

public class HDFSProvider  extends FSLikeFSProvider implements PathToURIConverter {

    /**
     * Source of the write permission, the clear and ACL modes and the connection name used in
     * error messages.
     */
    private final HDFSConnection connection;
    /**
     * Filled in the constructor with cluster settings first and the connection's own extras after
     * them; every conf-building method applies them in list order with conf.set, so on a duplicate
     * key the connection's value wins.
     */
    private final List<SimpleKeyValue> fsExtraConf;
    /**
     * Cached result of extraConfHasDefaultFS over the merged list; when the root has no scheme or
     * authority, this decides whether extra conf is applied at all.
     */
    private final boolean extraConfDefinesDefaultFS;
    // scheme + authority, e.g. "hdfs://host:port"
    // null if the URI has no scheme or no authority (!)
    private final String connectionRootSchemeAndAuthority;
    // path within URI authority, e.g. "/foo" (for "hdfs://host:port/foo")
    private final String rootPathWithinURIAuthority;
    /**
     * Hadoop Path form of the root, passed to getFileStatus to obtain the dataset root in the same
     * fully qualified form as listed paths, so their prefix can be stripped by text replacement.
     */
    private final Path rootPathWithinURIAuthorityPath;
    /**
     * Null when impersonation is off or the auth context has no auth source; makeUGI then falls
     * back to the process's current user.
     */
    private final String hadoopUser; // Never in URI! Use UGI
    /* authCtx is only here to know who is the current user, for
     * impersonation purpose */
    private final AuthCtx authCtx;

    /**
     * Result carrier for enumerateRecursive: the no-argument form marks a prefix that does not
     * exist, distinct from an empty path list or a captured error.
     */
    static class HDFSEnumerationResult extends AbstractFSEnumerationResult {
        public HDFSEnumerationResult() {
        }
        public HDFSEnumerationResult(List<FSPath> paths) {
            super(paths);
        }
        public HDFSEnumerationResult(Throwable error) {
            super(error);
        }
        private static HDFSEnumerationResult fromError(Throwable error) {
            return new HDFSEnumerationResult(error);
        }
        private static HDFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new HDFSEnumerationResult(paths);
        }
        private static HDFSEnumerationResult fromNonExistingPrefix() {
            return new HDFSEnumerationResult();
        }
    }

    private interface BreadthFirstVisitor {
        /** Breadth-first visitor of HDFS
         *
         * @param cur
         * @return false if the visitor has decided to stop ; it doesn't mean there was an issue
         * @throws CodedIOException
         */
        public boolean visit(FileStatus cur) throws CodedIOException;
    }
    /**
     * Visitor that keeps only files, turning each accepted one into a dataset-relative FSPath and
     * summing sizes; directories are passed through but still trigger the stop check.
     */
    private static class PathCollector implements BreadthFirstVisitor {
        private final List<FSPath> paths = Lists.newArrayList();
        /**
         * Running sum of accepted file lengths, handed to shouldStopEnumeration together with the
         * list.
         */
        private long totalSize = 0;
        private final Path datasetRootPath;
        private final FSEnumerationSettings enumerationSettings;
        public PathCollector(Path datasetRootPath, FSEnumerationSettings enumerationSettings) {
            this.datasetRootPath = datasetRootPath;
            this.enumerationSettings = enumerationSettings;
        }

        @Override
        public boolean visit(FileStatus cur) throws CodedIOException {
            if (!cur.isDirectory()) {
                String filePathInDS = cur.getPath().toString().replace(datasetRootPath.toString(), "");
                // A file that is itself the dataset root strips down to nothing and is reported as
                // "/".
                if ("".equals(filePathInDS)) filePathInDS = "/";
                if (!filePathInDS.startsWith("/")) {
                    filePathInDS = "/" + filePathInDS;
                }
                boolean accept = true;
                // With firstNonEmpty set, zero-length files are rejected before the selection
                // rules are even consulted.
                if (enumerationSettings.firstNonEmpty) {
                    accept = cur.getLen() > 0;
                }
                // Selection rules see the path after PathUtils.slashes normalization, not the raw
                // stripped string.
                accept = accept && enumerationSettings.selectionRules.includes(PathUtils.slashes(filePathInDS, false, false, true, ""));
                if (accept) {
                    // The limit (default 1000000) is read for each accepted file and checked
                    // before adding, so the list never exceeds it; with a limit of 3, the fourth
                    // accepted file throws and aborts the whole walk, which enumerateRecursive
                    // turns into an error result.
                    int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);
                    if (paths.size() + 1 > enumerationLimit) {
                        throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                                String.format("There are too many files in this HDFS location (> %d). Enumeration aborted.", enumerationLimit));
                    }
                    paths.add(new FSPath(filePathInDS, cur.getLen(), cur.getModificationTime()));
                    totalSize += cur.getLen();
                }
            }
            // Returning false makes recurseBreadthFirst stop; this check also runs after
            // directories, which add nothing to the list.
            return !enumerationSettings.shouldStopEnumeration(paths, totalSize);
        }
    }

    /**
     * InputStream that forwards every call to the wrapped stream and, while open, keeps an abort
     * hook registered so that aborting the surrounding work can close the stream.
     */
    private static class AbortingStream extends InputStream {
        private InputStream stream;
        /**
         * Looked up when the stream is built; it may be null, in which case close() only closes
         * the wrapped stream, while the hook is still pushed through the static pushHook.
         */
        private final FutureAborter aborter = FutureAborter.getFutureAborter();
        private final Runnable abortHook;

        /**
         * The abort hook is pushed here and removed only by close(), which removes this stream's
         * own hook whatever the closing order or count. A stream that is never closed leaves its
         * hook with FutureAborter. When the hook fires, it closes the wrapped stream so that a
         * blocked read ends.
         */
        AbortingStream(final InputStream stream) {
            this.stream = stream;
            this.abortHook = new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.info("Closing HDFS stream to abort reading from it.");
                        stream.close();
                    } catch (IOException e) {
                        logger.error("Failed to close stream while aborting" , e);
                    }
                }
            };
            // Registered after abortHook is assigned, so close() removes this exact Runnable
            // instance.
            FutureAborter.pushHook(abortHook);
        }

        @Override
        public void close() throws IOException {
            if (aborter != null) {
                aborter.remove(abortHook);
            }
            stream.close();
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public synchronized void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return stream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }
    }

    /**
     * Stream returned by read(); besides the data it carries the FileSystem, UGI, root URI and
     * extra conf, so consumers can work on the file through Hadoop with a matching configuration.
     */
    public static class HDFSInputStream extends AutoEnrichedInputStream {

        private final Path fsPath;
        private final FileSystem fs;
        private final UserGroupInformation ugi;
        private final List<SimpleKeyValue> fsExtraConf;
        private final String rootPathUri;
        private final boolean extraConfDefinesDefaultFS;

        public HDFSInputStream(UserGroupInformation ugi, String rootPathUri, List<SimpleKeyValue> fsExtraConf, FileSystem fs, FileStatus status,
                               Path fsPath, String pathWithinProvider, String filename, String desc) {
            // Length and modification time come from the FileStatus taken when read() ran; the
            // supplier returns that captured time, not a fresh lookup.
            super(status.getLen(), pathWithinProvider, filename, desc, () -> status.getModificationTime());
            this.ugi = ugi;
            this.fs = fs;
            this.rootPathUri = rootPathUri;
            this.fsExtraConf = fsExtraConf;
            this.fsPath = fsPath;
            // Recomputed from the list passed in, giving the same answer the provider holds for
            // its own list.
            this.extraConfDefinesDefaultFS = extraConfHasDefaultFS(this.fsExtraConf);
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException, InterruptedException {
            // Each call opens a new stream from the start of the file, wrapped so that an abort
            // closes it.
            return new AbortingStream(fs.open(fsPath));
        }

        // For optimizations
        public Path getFSPath() {
            return fsPath;
        }
        public FileSystem getFS() {
            return fs; // original fs, not a new instance with the same params
        }
        public UserGroupInformation getUGI() {
            return ugi;
        }
        public String getRootPathUri() {
            return rootPathUri;
        }
        public List<SimpleKeyValue> getFSExtraConf() {
            return fsExtraConf;
        }
        public Configuration setupHadoopConf(boolean keepDefaultFS) {
            Configuration conf =new Configuration();
            if (StringUtils.isNotBlank(rootPathUri) && !"/".equals(rootPathUri)) {
                for (SimpleKeyValue extra: fsExtraConf) {
                    conf.set(extra.key,extra.value);
                }
                if (!keepDefaultFS) {
                    conf.set("fs.defaultFS", rootPathUri);
                }
            } else {
                 if (extraConfDefinesDefaultFS) {
                    for (SimpleKeyValue extra: fsExtraConf) {
                        conf.set(extra.key,extra.value);
                    }
                }
            }
            return conf;
        }
        /**
         * Identical logic to setupHadoopConf, producing a JobConf for MapReduce-style consumers.
         */
        public JobConf setupHadoopJobConf(boolean keepDefaultFS) {
            JobConf conf =new JobConf();
            if (StringUtils.isNotBlank(rootPathUri) && !"/".equals(rootPathUri)) {
                for (SimpleKeyValue extra: fsExtraConf) {
                    conf.set(extra.key,extra.value);
                }
                if (!keepDefaultFS) {
                    conf.set("fs.defaultFS", rootPathUri);
                }
            } else {
                if (extraConfDefinesDefaultFS) {
                    for (SimpleKeyValue extra: fsExtraConf) {
                        conf.set(extra.key,extra.value);
                    }
                }
            }
            return conf;
        }

        @Override
        protected InputStream getBasicHeadInputStream(long size)
                throws IOException, InterruptedException {
            // The size argument is not used here; the full file is opened from the start, as in
            // getBasicInputStream.
            return new AbortingStream(fs.open(fsPath));
        }
    }

    /**
     * Both are built lazily under the instance lock and then reused; close() resets only iFS.
     */
    private FileSystem iFS = null;   // impersonated FS
    private FileSystem niFS = null;  // non-impersonated FS - forced to be the dss user

    /**
     * Built once by makeUGI and reused; read() also hands it to HDFSInputStream.
     */
    private UserGroupInformation ugi = null;


    private String connectionRootWithinURIAuthority;
    /*
     * Corner case: root cannot have "//" in its path.
     * All of the code assumes that concatening 'connectionRoot' with a usersupplied 'path' will not introduce '//'
     */
    public HDFSProvider(AuthCtx authCtx, DSSConnection connection, String pathWithinConnectionRoot, String projectKey) throws IOException, DKUSecurityException {
        this.authCtx = authCtx;
        // Resolved eagerly, so a failing impersonation lookup makes construction fail with an
        // IOException.
        this.hadoopUser = getHadoopUser(authCtx, projectKey);
        // The assert runs only with assertions enabled; otherwise a connection of another type
        // fails at the cast with ClassCastException.
        assert (connection instanceof HDFSConnection);
        this.connection = (HDFSConnection) connection;
        this.fsExtraConf = Lists.newArrayList();
        try {
            // Any failure while selecting the project's cluster or reading its settings is
            // rethrown as IllegalArgumentException, so no provider is built without cluster
            // extras.
            HadoopSettings hadoopSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getHadoopSettings();
            fsExtraConf.addAll(hadoopSettings.extraConf.getAsSimpleKeyValueList());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to get Hadoop settings:", e);
        }

        HDFSConnection.RootAndExtraConf rec =
            this.connection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey),
                HDFSConnection.RootAndExtraConf.class);

        // Appended after the cluster extras so that, applied in order, connection values override
        // cluster values for the same key.
        fsExtraConf.addAll(rec.getExtraConfAsSimpleKeyValue());

        // Computed only after both lists are merged, so a fs.defaultFS coming from either source
        // counts.
        this.extraConfDefinesDefaultFS = extraConfHasDefaultFS(this.fsExtraConf);

        try {
            final URI connectionRootURI = new URI(StringUtils.defaultIfEmpty(rec.root,""));
            // Both parts are required; a URI such as "file:/x" has a scheme but no authority and
            // also ends with a null scheme+authority.
            if (connectionRootURI.getScheme() != null && connectionRootURI.getAuthority() != null) {
                this.connectionRootSchemeAndAuthority = connectionRootURI.getScheme() + "://" + connectionRootURI.getAuthority();
            } else {
                this.connectionRootSchemeAndAuthority = null;
            }
            this.connectionRootWithinURIAuthority = connectionRootURI.getPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot resolve connection root URI", e);
        }
        // The dataset path is joined under the connection path by ChrootUtils, then canonicalized
        // and normalized by PathUtils; every user path is later appended to this value.
        this.rootPathWithinURIAuthority =
            PathUtils.makeLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(this.connectionRootWithinURIAuthority, pathWithinConnectionRoot, false)));
        this.rootPathWithinURIAuthorityPath = new Path(rootPathWithinURIAuthority);

        logger.debugV("Build HDFSProvider conn=%s cpr=%s pWCR=%s crSA=%s crWSA=%s rpWSA=%s",
                connection.name, rec.root, pathWithinConnectionRoot, this.connectionRootSchemeAndAuthority, this.connectionRootWithinURIAuthority, this.rootPathWithinURIAuthority);

    }

    /**
     * Linear scan with an exact, case-sensitive key match; an empty list gives false.
     */
    static private boolean extraConfHasDefaultFS(List<SimpleKeyValue>  extraConf) {
        for (SimpleKeyValue p: extraConf) {
            if ("fs.defaultFS".equals(p.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the target Hadoop user only when impersonation is enabled and the auth context has
     * a source; any other case gives null, and lookup failures become IOException.
     */
    private String getHadoopUser(AuthCtx authCtx, String projectKey) throws IOException {
        IImpersonationResolverService impersonationService = SpringUtils.getBean(IImpersonationResolverService.class);

        if (impersonationService.isEnabled() && authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
            try {
                return impersonationService.getTargetUser(projectKey, authCtx).hadoopUser;
            } catch (DKUSecurityException e) {
                throw new IOException("Failed to get hadoop user for fs-provider", e);
            }
        } else {
            return null;
        }
    }

    /**
     * With a Hadoop user, builds a proxy user on top of the login user; otherwise uses the current
     * user; either way the result is cached for the lifetime of the provider.
     */
    public synchronized UserGroupInformation makeUGI()  throws IOException {
        if (ugi == null) {
            if (hadoopUser != null) {
                ugi = UserGroupInformation.createProxyUser(hadoopUser, UserGroupInformation.getLoginUser());
            } else {
                ugi = UserGroupInformation.getCurrentUser();
            }
            logger.trace(() -> "Built impersonated Hadoop UGI for : " + ugi);
        }
        return ugi;
    }

    /**
     * The FileSystem is created inside doAs so it is bound to the UGI's identity; an interruption
     * restores the thread's interrupt flag before being rethrown as IOException.
     */
    public synchronized FileSystem getImpersonatedFS()  throws IOException {
        if (iFS == null) {
            try {
                iFS = makeUGI().doAs(new PrivilegedExceptionAction<FileSystem>() {
                    @Override
                    public FileSystem run() throws IOException {
                        FileSystem fs = HadoopLoader.getFS(connectionRootSchemeAndAuthority, fsExtraConf);
                        logger.debug("Built Hadoop FS for: " + connectionRootSchemeAndAuthority + " -> " + fs);
                        return fs;
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Could not get impersonated FS", e);
            }
        }
        return iFS;
    }

    /**
     * Created outside any doAs, hence under the process's current user, with the same
     * scheme+authority and extra conf as the impersonated one.
     */
    private synchronized FileSystem getNonImpersonatedFS()  throws IOException {
        if (niFS == null) {
            niFS = HadoopLoader.getFS(connectionRootSchemeAndAuthority, fsExtraConf);
        }
        return niFS;
    }

    /**
     * May be null when the connection root had no scheme or authority.
     */
    public String getRootPathUri() {
        return connectionRootSchemeAndAuthority;
    }

    public List<SimpleKeyValue> getFSExtraConf() {
        return fsExtraConf;
    }

    public Configuration setupHadoopConf(boolean keepDefaultFS) {
        Configuration conf =new Configuration();
        addExtraConf(conf,keepDefaultFS);
        return conf;
    }
    public JobConf setupHadoopJobConf(boolean keepDefaultFS) {
        JobConf conf =new JobConf();
        addExtraConf(conf, keepDefaultFS);
        return conf;
    }
    public void addExtraConf(Configuration conf, boolean keepDefaultFS) {
        if (StringUtils.isNotBlank(connectionRootSchemeAndAuthority) && !"/".equals(connectionRootSchemeAndAuthority)) {
            for (SimpleKeyValue extra: fsExtraConf) {
                conf.set(extra.key,extra.value);
            }
            if (!keepDefaultFS) {
                conf.set("fs.defaultFS", connectionRootSchemeAndAuthority);
            }
        } else {
            if (extraConfDefinesDefaultFS) {
                for (SimpleKeyValue extra: fsExtraConf) {
                    conf.set(extra.key,extra.value);
                }
            }
        }
    }

    /**
     * Plain string join of the root and the user path; callers check ensurePathStaysWithinRoot
     * before calling this.
     */
    private Path getPathInsideRoot(String path) {
        final String fullPath = PathUtils.concatLNT(this.rootPathWithinURIAuthority, path);
        return new Path(fullPath);
    }

    @Override
    public void close() {
        // Only the impersonated instance is dropped; niFS and ugi stay cached, and the next
        // getImpersonatedFS builds a new instance through HadoopLoader.
        if (iFS != null) {
            // The FS instance is only dropped here, not closed
            iFS = null;
        }
    }

    public boolean allowsWrite() {
        return connection.allowWrite;
    }

    /**
     * Fails with NullPointerException for a missing connection or params, and
     * IllegalArgumentException for an unset mode.
     */
    public HDFSConnection.ClearMode getClearMode() {
        Preconditions.checkNotNull(connection, "Connection is null");
        Preconditions.checkNotNull(connection.params, "Connection params is null");
        Preconditions.checkArgument(connection.params.clearMode != null, "Connection clear mode is not specified");
        return connection.params.clearMode;
    }

    /**
     * IMPERSONATED_NO_SETACL maps to the impersonated FS and DSS_USER to the non-impersonated one;
     * any other value throws Error.
     */
    public FileSystem getFSForClearMode() throws IOException {
        switch (getClearMode()) {
        case IMPERSONATED_NO_SETACL: return getImpersonatedFS();
        case DSS_USER: return getNonImpersonatedFS();
        default: throw new Error("unreachable");
        }
    }

    public HDFSConnection.ACLSynchronizationMode getAclSynchronizationMode() {
        Preconditions.checkNotNull(connection, "Connection is null");
        Preconditions.checkNotNull(connection.params, "Connection params is null");
        Preconditions.checkArgument(connection.params.aclSynchronizationMode != null, "Connection ACL synchronization mode is not specified");
        return connection.params.aclSynchronizationMode;
    }

    /**
     * Returns null for NONE, so callers must handle a null FileSystem before using it.
     */
    public FileSystem getFSForAclSynchronizationMode() throws IOException {
        switch (getAclSynchronizationMode()) {
        case NONE:
            logger.info("ACL synchronization disabled, noop");
            return null;
        case SUBDIRECTORY:
            return getNonImpersonatedFS();
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * Joins the root and the dataset path exactly like getPathInsideRoot, but returns a string and
     * performs no root-escape check.
     */
    public String getPath(String pathInDataset) {
        return PathUtils.concatLNT(this.rootPathWithinURIAuthority, pathInDataset);
    }

    /**
     * The boolean result of mkdirs is not checked; Hadoop mkdirs also creates missing parents.
     */
    public void mkdirs(String path) throws DKUSecurityException, IOException {
        PathUtils.ensurePathStaysWithinRoot(path);
        Path fullPath = getPathInsideRoot(path);
        getImpersonatedFS().mkdirs(fullPath);
    }

    /**
     * Three cases: an existing file is truncated, an existing directory is deleted and recreated
     * empty, and a missing path is created as a directory.
     */
    @Override
    public void makeEmpty(String path) throws IOException, DKUSecurityException {
        logger.info("Make '" + path + "' empty");
        PathUtils.ensurePathStaysWithinRoot(path);
        FileSystem fs = getImpersonatedFS();
        final Path fullPath = getPathInsideRoot(path);
        logger.info("Make empty " + path + " -> " + fullPath);
        if (fs.exists(fullPath)) {
            if (fs.isFile(fullPath)) {
                logger.info("Exists : clean file");
                // Creating with overwrite and closing right away leaves a zero-length file at the
                // same path.
                fs.create(fullPath, true).close();
            } else {
                logger.info("Exists : clean dir");
                // deleteRecursive takes the dataset-relative path, checks connection writability
                // and uses the clear-mode FileSystem, which may differ from the impersonated one
                // used to recreate the directory.
                deleteRecursive(path);
                fs.mkdirs(fullPath);
            }
        } else {
            logger.info("Doesn't exist : create dir");
            fs.mkdirs(fullPath);
        }
    }

    @Override
    public void ensureDirectory(String path) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        FileSystem fs = getImpersonatedFS();
        Path fullPath = getPathInsideRoot(path);
        // An existing directory passes; only an existing file is refused, and mkdirs then creates
        // any missing levels.
        if (fs.exists(fullPath) && fs.isFile(fullPath)) {
            throw new IOException("Cannot make directory, '" + path + "' is a file");
        }
        fs.mkdirs(fullPath);
    }

    @Override
    public String getConnectionRootWithinURIAuthority() {
        return connectionRootWithinURIAuthority;
    }

    @Override
    public String getRoot() {
        return rootPathWithinURIAuthority;
    }

    /**
     * The root is always included; the Hadoop user is added only when sensitive info is requested
     * and the caller may read connection details, and its value may be null.
     */
    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) {
        final Map<String, String> ret = Maps.newHashMap();

        ret.put("root", rootPathWithinURIAuthority);
        if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
            ret.put("hadoopUser", hadoopUser);
        }

        return ret;
    }

    @Override
    public FSBrowsePath browse(String prefix, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        Path pathToBrowse = getPathInsideRoot(prefix);
        logger.infoV("Browsing HDFS prefix=%s connectionRoot=%s fullPath=%s strategy=%s", prefix, rootPathWithinURIAuthority, pathToBrowse, strategy.name());
        // Prepared before the existence check; it is discarded and an empty FSBrowsePath returned
        // when nothing matches.
        final FSBrowsePath ret = FSBrowsePath.makeRoot(prefix, false);
        FileSystem fs = getImpersonatedFS();
        if (!fs.exists(pathToBrowse)) {
            // not found
            return new FSBrowsePath();
        } else if (fs.isFile(pathToBrowse) && (strategy == FSProvider.FSBrowseStrategy.FILE || strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY)) {
            // A file is reported only for FILE or FILE_OR_DIRECTORY; a directory path under FILE
            // falls through to the empty result.
            FileStatus fileStatus = fs.getFileStatus(pathToBrowse);
            ret.exists = true;
            ret.size = fileStatus.getLen();
            ret.directory = false;
            // The name is the last element of the browsed prefix; for a prefix with no elements it
            // stays null.
            ret.name = !ret.pathElts.isEmpty() ? ret.pathElts.get(ret.pathElts.size() - 1) : null;
            ret.lastModified = fileStatus.getModificationTime();
        } else if (fs.isDirectory(pathToBrowse) && (strategy == FSProvider.FSBrowseStrategy.DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY)) {
            ret.exists = true;
            ret.directory = true;

            FileStatus[] fileStatuses = fs.listStatus(pathToBrowse);
            // The full listing is fetched before the limit is checked; a count equal to the limit
            // is still accepted.
            int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);
            if (fileStatuses.length > enumerationLimit) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES, String.format("There are too many files in this HDFS location (> %d). Enumeration aborted.", enumerationLimit));
            }
            for (FileStatus fp: fileStatuses) {
                // We have to use prefix and concat rather than the Path objects, as the Path objects
                // make it difficult to find back the /xxx/ path that's useful for the *Folder functions
                final String fullPath = PathUtils.concatLNT(prefix, fp.getPath().getName());
                // Children are described with dataset-relative paths built from the prefix and the
                // entry name, not from the absolute Hadoop path.
                ret.children.add(FSBrowsePath.makeChild(fp.getPath().getName(), ret.pathElts, fullPath, fp.isDirectory(),
                        fp.getLen(), fp.getModificationTime(), false));
            }
        } else {
            // does not match strategy
            return new FSBrowsePath();
        }

        return ret;
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) {
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            List<FSPath> paths = enumerateFilesystem(prefix, enumerationSettings);
            if (paths == null) {
                return HDFSEnumerationResult.fromNonExistingPrefix();
            } else {
                return HDFSEnumerationResult.fromPaths(enumerationSettings.filter(paths));
            }
        } catch (Exception e) {
            return HDFSEnumerationResult.fromError(e);
        }
    }

    /**
     * Processes one tree level, then lists every kept subfolder with a single listStatus(Path[])
     * call and recurses on the combined entries, so recursion depth equals tree depth. Entries
     * with bad names or paths are skipped together with their whole subtree. An early stop returns
     * at once, and because the recursive call is the last step, the entire walk ends.
     */
    private void recurseBreadthFirst(FileSystem fs, FileStatus[] curContent, int depth, BreadthFirstVisitor visitor,
            Path datasetRootPath, FSEnumerationSettings enumerationSettings) throws IOException {
        assert (curContent != null);

        logger.infoV("HDFS-enumerate depth=%d curContent=%d", depth, curContent.length);
        List<Path> subfolders = new ArrayList<Path>();
        for (FileStatus cur: curContent) {
            String fileName = cur.getPath().getName();
            if (!FSDatasetUtils.isBadFile(fileName, enumerationSettings.showHiddenFiles)) {
                // Same prefix stripping as in PathCollector, used here only for the bad-path and
                // prefix-exclusion checks.
                String filePathInDS = cur.getPath().toString().replace(datasetRootPath.toString(), "");
                if ("".equals(filePathInDS)) filePathInDS = "/";

                if (!FSDatasetUtils.isBadPath(filePathInDS)) {
                    if (!visitor.visit(cur)) {
                        return; // early stopping
                    }
                    if (cur.isDirectory()) {
                        // A directory whose prefix the selection rules exclude has already been
                        // visited but is not descended into.
                        if (!enumerationSettings.selectionRules.excludesPrefix(PathUtils.slashes(filePathInDS, false, false, true, ""))) {
                            subfolders.add(cur.getPath());
                        }
                    }
                }
            }
        }

        if (!subfolders.isEmpty()) {
            logger.infoV("HDFS-enumerate: depth=%d recursing on %d subfolders", depth, subfolders.size());
            long before = System.currentTimeMillis();
            FileStatus[] subfolderContents = fs.listStatus(subfolders.toArray(new Path[0]));
            long after = System.currentTimeMillis();
            logger.infoV("HDFS-enumerated: depth=%d enumerated %d subfolders in %d ms, got %d entries",
                    depth, subfolders.size(), after - before, subfolderContents.length);
            recurseBreadthFirst(fs, subfolderContents, depth + 1, visitor, datasetRootPath, enumerationSettings);
        }
    }

    /**
     * Returns null when the prefix does not exist, a single-element list when it names a file, and
     * otherwise the files gathered by the visitor.
     */
    private List<FSPath> enumerateFilesystem(final String prefix, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException {
        FileSystem fs = getImpersonatedFS();

        Path requiredEnumerationRootPath = getPathInsideRoot(prefix);
        logger.info("Enumerating HDFS Filesystem from root : " + requiredEnumerationRootPath.toString());

        Path datasetRootPath = null;
        Path enumerationRootPath = null;
        FileStatus[] enumerationRootContent = null;
        try {
            FileStatus rootStatus = fs.getFileStatus(requiredEnumerationRootPath);
            if (rootStatus.isFile()) {
                // The dataset root is fetched through getFileStatus so it has the same qualified
                // form as rootStatus's path, letting the text replacement strip it.
                datasetRootPath = fs.getFileStatus(rootPathWithinURIAuthorityPath).getPath();
                String filePathInDS = rootStatus.getPath().toString().replace(datasetRootPath.toString(), "");
                if ("".equals(filePathInDS)) filePathInDS = "/";
                if (!filePathInDS.startsWith("/")) {
                    filePathInDS = "/" + filePathInDS;
                }
                // A single file bypasses the visitor, so hidden-file, selection, non-empty and
                // limit checks do not apply to it; enumerateRecursive still runs the settings'
                // filter afterwards.
                return Lists.newArrayList(new FSPath(filePathInDS,  rootStatus.getLen(), rootStatus.getModificationTime()));
            } else {
                enumerationRootPath = rootStatus.getPath();
                enumerationRootContent = fs.listStatus(enumerationRootPath);
                // A null listing is treated like a missing prefix.
                if (enumerationRootContent == null) {
                    return null;
                }
                // If the dataset root itself is missing, getFileStatus throws
                // FileNotFoundException and the method returns null.
                datasetRootPath = fs.getFileStatus(rootPathWithinURIAuthorityPath).getPath();
            }
        } catch (FileNotFoundException e) {
            return null;
        }

        PathCollector visitor = new PathCollector(datasetRootPath, enumerationSettings);
        recurseBreadthFirst(fs, enumerationRootContent, 0, visitor, datasetRootPath, enumerationSettings);
        logger.infoV("Done HDFS enumeration: nb_paths=%d total_size=%d",
                     visitor.paths.size(), FSDatasetUtils.totalSize(visitor.paths));
        return visitor.paths;
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        FileSystem fs = getImpersonatedFS();

        final Path fullPath = getPathInsideRoot(path);

        Path datasetRootPath = null;
        // A blank path or one canonicalizing to "/" skips the dataset-root lookup, leaving
        // datasetRootPath null for the shortcut below.
        if (!StringUtils.isNotBlank(path) || "/".equals(PathUtils.canonical(path))) {
            // Corner case - the caller wants to stat the root of the provider ; we will not need the path
        } else {
            try {
                datasetRootPath = fs.getFileStatus(rootPathWithinURIAuthorityPath).getPath();
                if (datasetRootPath == null) {
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException e) {
                //This could happen if not fully specifying the folder path
                logger.warn("Dataset root path does not exist : " + rootPathWithinURIAuthorityPath);
                return null;
            }
        }

        FileStatus status = null;
        try {
            status = fs.getFileStatus(fullPath);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (status == null) {
            return null;
        }

        logger.traceV("status path=%s datasetPath=%s", status.getPath().toString(), datasetRootPath);

        if (datasetRootPath == null) {
            return new FSPathOrDirectory("/", status.getLen(), status.getModificationTime(), status.isDirectory());
        }

        String filePathInDataset = status.getPath().toString().replace(datasetRootPath.toString(), "");
        if ("".equals(filePathInDataset)) filePathInDataset = "/";
        if (!filePathInDataset.startsWith("/")) {
            filePathInDataset = "/" + filePathInDataset;
        }

        return new FSPathOrDirectory(filePathInDataset, status.getLen(), status.getModificationTime(), status.isDirectory());
    }

    @Override
    public EnrichedInputStream read(String path) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        Path fullPath = getPathInsideRoot(path);

        // Getting the impersonated FS first guarantees makeUGI has run, so the ugi field handed to
        // the stream is set.
        FileSystem fs = getImpersonatedFS();
        FileStatus status = fs.getFileStatus(fullPath);
        if (status == null) {
            throw new IOException("File '" + path + "' doesn't exist");
        }
        return new HDFSInputStream(ugi, connectionRootSchemeAndAuthority, fsExtraConf, fs, status, fullPath, path,
                                        fullPath.getName(), fullPath.toString());
    }

    @Override
    public OutputStream write(String path) throws IOException, DKUSecurityException {
        checkConnectionWritability();
        PathUtils.ensurePathStaysWithinRoot(path);
        FileSystem fs = getImpersonatedFS();
        return fs.create(getPathInsideRoot(path), true);
    }

    @Override
    public void deleteRecursive(String path) throws IOException, DKUSecurityException {
        checkConnectionWritability();

        PathUtils.ensurePathStaysWithinRoot(path);

        FileSystem fs = getFSForClearMode();
        Path fullPath = getPathInsideRoot(path);
        logger.info("delete recursive " + path + " -> " + fullPath);

        FileStatus status = fs.getFileStatus(fullPath);
        if (status == null) {
            throw new FileNotFoundException("Cannot find '" + path + "' to delete");
        }

        // Only the filesystem root "/" has no parent, so this refuses a target that resolves to
        // "/".
        if (fullPath.getParent() == null) {
            throw new IOException("Safety guard: cannot recursively delete the HDFS root");
        }

        logger.info("is a directory "+status.isDirectory());
        // First delete the whole subtree
        RemoteIterator<LocatedFileStatus> it = fs.listFiles(fullPath, true);
        while (it.hasNext()) {
            LocatedFileStatus descendantStatus = (LocatedFileStatus)it.next();
            if (!fs.delete(descendantStatus.getPath(),true)) {
                throw new IOException("Unable to delete directory " + descendantStatus.toString() + " on HDFS");
            }
        }
        // Then delete the root if it is a directory
        if (status.isDirectory()) {
            if (!fs.delete(status.getPath(),true)) {
                throw new IOException("Unable to delete directory " + status.toString() + " on HDFS");
            }
        }
        // The final lookup only feeds a log line; any exception, including not found once the path
        // is gone, is swallowed.
        try {
            status = fs.getFileStatus(fullPath);
            logger.info("after delete " + (status == null ? "gone" : "" + status.isDirectory()));
        } catch (Exception e) {
            logger.info("after delete " + e.getMessage());
        }
    }

    /**
     * Refuses an existing destination (stat returns null for a missing one), creates the
     * destination's parent directory, then renames through the impersonated FS; a false result
     * becomes an IOException.
     */
    private void rename(String from, String to) throws IOException, DKUSecurityException {
        checkConnectionWritability();

        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);
        FileSystem fs = getImpersonatedFS();
        FSDatasetUtils.checkDestPathDoesNotExist(to, stat(to));
        // ensure that the parent directory of the destination path exists
        ensureDirectory(PathUtils.getParent(to));
        // and do the move
        if (!fs.rename(getPathInsideRoot(from), getPathInsideRoot(to))) {
            throw new IOException("Renaming failed, but I don't know why");
        }
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, DKUSecurityException {
        rename(from, to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, DKUSecurityException {
        rename(from, to);
    }

    /**
     * Throws an unchecked IllegalArgumentException, so write, delete and rename fail before
     * touching the filesystem.
     */
    private void checkConnectionWritability() {
        if (!connection.allowWrite) {
            throw new IllegalArgumentException("Cannot write on connection " + connection.name);
        }
    }

    /**
     * Sets modification and access times to the same value; no writability check is made here.
     */
    @Override
    public void setLastModified(String path, long lastModified) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        Path fullPath = getPathInsideRoot(path);
        FileSystem fs = getImpersonatedFS();
        fs.setTimes(fullPath, lastModified, lastModified);
    }

    @Override
    public String convertPathToURI(String path) {
        StringBuilder uri = new StringBuilder();
        if (StringUtils.isNotBlank(connectionRootSchemeAndAuthority)) {
            uri.append(connectionRootSchemeAndAuthority);
        } else {
            uri.append("hdfs://");
        }
        String fullPathOnFs = PathUtils.concatLNT(rootPathWithinURIAuthority, path);
        uri.append(fullPathOnFs);
        return uri.toString();
    }
    
    /**
     * Shared by the provider and its nested classes, including the abort hook that logs when it
     * closes a stream.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.hdfs");
}
