/*
 * Exposes a Google Cloud Storage bucket as a filesystem confined to a root folder inside that
 * bucket, supporting browsing, recursive enumeration, stat, reads, writes, deletes, moves and
 * copies. Most public operations follow the same path: they validate the caller's relative path,
 * join it to the root, check that the joined path still starts with the root, strip slashes into
 * an object name, and then work on the lazily created bucket handle. Directories are not stored
 * objects; they are inferred from name prefixes, so directory operations list every object under
 * "name/" and act on each one. Failures from the storage client are turned into IOExceptions by
 * one helper, which adds a specific code when the bucket itself cannot be reached.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.GoogleUserAgentBuilder;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.GCSclient.GCSBlobFile;
import com.daltetra.dip.datasets.fs.GCSclient.GCSBucket;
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
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Implements both the blob-style filesystem contract and path-to-URI conversion over a single
 * bucket and root.
 */
public class GoogleCloudStorageFSProvider implements BlobLikeFSProvider, PathToURIConverter {
    private final GCSConnection connection;
    /**
     * Chrooted, canonicalised root inside the bucket, set once in the constructor; every object
     * path handled by this provider is built by prefixing it.
     */
    private final String root;
    private final String bucketName;
    private final ProxySettings proxySettings;
    private final AuthCtx authCtx;
    /**
     * Created on first use by getBucket and then reused; access goes through that synchronized
     * method.
     */
    private GCSBucket gcsBucket;

    /**
     * Enumeration result with three shapes: a path list, an error, or the no-argument form used
     * when the prefix matched nothing.
     */
    static class GoogleCloudStorageFSEnumerationResult extends AbstractFSEnumerationResult {
        public GoogleCloudStorageFSEnumerationResult() {
            super();
        }

        public GoogleCloudStorageFSEnumerationResult(List<FSPath> paths) {
            super(paths);
        }

        public GoogleCloudStorageFSEnumerationResult(Throwable e) {
            super(e);
        }

        private static GoogleCloudStorageFSEnumerationResult fromError(Throwable t) {
            return new GoogleCloudStorageFSEnumerationResult(t);
        }

        private static GoogleCloudStorageFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new GoogleCloudStorageFSEnumerationResult(paths);
        }

        private static GoogleCloudStorageFSEnumerationResult fromNonExistingPrefix() {
            return new GoogleCloudStorageFSEnumerationResult();
        }

    }

    /**
     * Input stream over one object that carries its size, display path, file name and
     * last-modified time.
     */
    public static class GCSEnrichedInputStream extends AutoEnrichedInputStream {
        private final GCSBlobFile blob;

        public GCSEnrichedInputStream(GCSBlobFile blob, String gcsPath) {
            // Last-modified time is passed as a method reference, so it is read from the object
            // when requested rather than copied here.
            super(blob.getSize(), gcsPath, PathUtils.getLastPathSegment(blob.getName()), gcsPath, blob::getLastModified);
            this.blob = blob;
            logger.debug("starts reading " + gcsPath);
        }

        /**
         * A full read is a head read over the object's whole size.
         */
        protected InputStream getBasicInputStream() throws IOException, InterruptedException {
            return getBasicHeadInputStream(size());
        }

        /**
         * The size argument is only logged here; the returned stream opens the object through
         * streamFrom.
         */
        protected InputStream getBasicHeadInputStream(final long size) throws IOException, InterruptedException {
            logger.debug("- Head input stream " + size);
            return new RetryingWrappedInputStream() {

                @Override
                protected InputStream streamFrom(Long pos) throws IOException {
                    // A null position opens the object from its first byte; any other value opens
                    // it at that byte offset.
                    if (pos == null) {
                        return blob.getInputStream();
                    } else {
                        return blob.getInputStream(pos);
                    }
                }
            };
        }

    }

    /**
     * Upper bound on entries in one browse or enumeration, read from application parameters when
     * the provider is built, default 1,000,000.
     */
    private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1_000_000);

    public GoogleCloudStorageFSProvider(AuthCtx authCtx, DSSConnection connection, String root, String bucketName, ProxySettings proxySettings)
            throws CodedIOException, DKUSecurityException {
        this.authCtx = authCtx;
        this.bucketName = bucketName;
        this.proxySettings = proxySettings;
        // If assertions are disabled, a non-GCS connection fails on the cast below with a
        // ClassCastException instead.
        assert connection instanceof GCSConnection;
        this.connection = (GCSConnection) connection;
        // A blank bucket name is rejected before any path work, so a provider never exists without
        // a bucket.
        if (StringUtils.isBlank(bucketName)) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_CONFIG, "Bucket to read is not defined");
        }

        // A null root becomes the empty string, so the checks below never see null.
        root = StringUtils.trimToEmpty(root);
        // Rejects a root that is exactly "..", or contains a ".." segment at its start, middle or
        // end, before the connection chroot is applied.
        if (root.equals("..") || root.contains("../") || root.contains("/..")) {
            logger.error("Forbidden '..' segment in GCS filesystem path, root='" + root + "'");
            throw new DKUSecurityException("Forbidden '..' segment in GCS filesystem path")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }

        // The connection chroot is prefixed to the configured root, the result is canonicalised,
        // and its slashes are normalised; all later path checks compare against this value.
        this.root = PathUtils.makeLeadingNoTrailing(
                PathUtils.canonical(ChrootUtils.getChrootedPath(this.connection.params.chroot, root, false)));
        logger.info("Created GCS FS provider bucket=" + bucketName + " path=" + this.root);
    }

    /**
     * Returns a CodedIOException unchanged; otherwise gives the bucket-missing code when any cause
     * carries the client's "Could not find or access bucket" message, and a plain IOException
     * wrapping the original in every other case.
     */
    private IOException tryCode(String msg, Exception e) {
        if (e instanceof CodedIOException) return (CodedIOException) e;
        if (ExceptionUtils.hasCauseWithMessage(e, "Could not find or access bucket ")) {
            return new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_BUCKET_DOES_NOT_EXIST, msg, e);
        } else {
            return new IOException(msg, e);
        }
    }


    /**
     * Joins the caller's relative path to the root. Callers run ensurePathStaysWithinRoot on the
     * relative path first and checkPathInsideRoot on the joined result after, so a path is checked
     * both before and after the join.
     */
    private String getPathInsideRoot(String path) {
        return PathUtils.concatLNT(root, path);
    }

    /**
     * Plain string prefix test against the root; it throws with the reach-out-of-root code rather
     * than returning false.
     */
    private void checkPathInsideRoot(String path) throws DKUSecurityException {
        if (!path.startsWith(root))
            throw new DKUSecurityException("Cannot access '" + path + "' outside the dataset root directory")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
    }


    @Override
    public void close() {
    }

    /**
     * Synchronized so concurrent callers build at most one bucket handle. If creating the client
     * or fetching the bucket throws, the field stays null and the next call tries again.
     */
    private synchronized GCSBucket getBucket() throws IOException {
        if (gcsBucket == null) {
            try {
                GCSclient client = connection.getClient(authCtx, GoogleUserAgentBuilder.buildWithSpringContext());
                gcsBucket = client.getBucket(bucketName);
            } catch (Exception e) {
                throw tryCode("Failed to connect to GCS", e);
            }
        }
        return gcsBucket;
    }

    @Override
    public String getRootWithinBucket() {
        return root;
    }

    @Override
    public String convertPathToURI(String path) {
        return "gs://" + bucketName + PathUtils.slashes(root + "/" + path, true, false, true, "/");
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
        // Bucket and root are always returned; credentials are added only below.
        Map<String, String> ret = Maps.newHashMap();
        ret.put("bucket", bucketName);
        ret.put("root", root);

        // Sensitive details require both the caller's request and read access to the connection
        // details for this auth context.
        if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
            ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
            ret.put("projectId", connection.params.projectId);
            // Uses the inline key JSON when present and falls back to the key file path when the
            // JSON is blank.
            ret.put("appSecretContent", StringUtils.defaultIfBlank(creds.keyJsonData, creds.keyPath));
            ProxyUtils.applyProxySettings(proxySettings, ret);
        }
        return ret;
    }

    @Nullable
    private GCSBlobFile getBlobByName(String prefix) {
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            String path = getPathInsideRoot(prefix);
            checkPathInsideRoot(path);
            GCSBucket bucket = getBucket();
            logger.info("get blob " + path + " from bucket " + bucket.name);
            return bucket.getObject(PathUtils.makeNotLeadingNoTrailing(path));
        } catch (Exception e) {
            logger.info("Cannot get blob for " + prefix + ": " + ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    /**
     * Polls until the file exists, for at most 30 seconds
     */
    @Override
    public void waitUntilReadable(String path) throws IOException {
        // Checks existence at least once before any timeout test, then sleeps one second between
        // checks; the timeout is tested only after a failed check, so the wait can run slightly
        // past 30 seconds.
        Stopwatch stopwatch = Stopwatch.createStarted();
        while (true) {
            logger.info("Waiting for GoogleCloudStorage write to complete, path=" + path);
            if (fileExists(path)) {
                break;
            } else if (stopwatch.elapsed(TimeUnit.SECONDS) >= 30) {
                throw new IOException("Timeout waiting for GoogleCloudStorage write to complete, path=" + path);
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting the interruption into an
                    // IOException, so callers further up still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for GoogleCloudStorage write to complete, path=" + path, e);
                }
            }
        }
    }

    @Override
    public boolean fileExists(String fileName) {
        // Any failure while looking up the object reports false rather than throwing.
        return getBlobByName(fileName) != null;
    }

    @Override
    public FSBrowsePath browse(String prefix, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        // Path validation runs outside the try block, so a DKUSecurityException from it reaches
        // the caller unwrapped.
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        logger.info("Start GCS Browse on bucket=" + bucket.location + " prefix=" + prefix + " path=" + path + " strategy=" + strategy.name());
        try {
            FSBrowsePath ret = FSBrowsePath.makeRoot(prefix, false);
            String cleanPath = PathUtils.makeNotLeadingNoTrailing(path);
            GCSBlobFile object;
            // An empty object name means the root itself, which is treated as a directory named
            // "/" without asking the bucket.
            if (StringUtils.isBlank(cleanPath)) {
                object = new GCSBlobFile().withName("/");
            } else {
                object = bucket.getObjectOrSubDirectory(cleanPath, strategy);
                if (object != null && object.isDirectory()) {
                    // A trailing slash makes the listing match only children; with "data" alone, a
                    // sibling such as "data2" would share the prefix.
                    cleanPath += "/";
                }
            }
            if (object == null) {
                // Replaces the result built above with a fresh one when nothing exists at the
                // path.
                ret = new FSBrowsePath(); // Not found
            } else {
                ret.exists = true;
                ret.directory = object.isDirectory();
                if (object.isDirectory()) {
                    browseDirectory(bucket, ret, cleanPath);
                } else {
                    ret.size = object.getSize();
                    ret.lastModified = object.getLastModified();
                }
            }
            return ret;
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
    }

    /**
     * Lists the prefix without recursion and adds each entry as a child, with its path made
     * relative to the root.
     */
    private void browseDirectory(GCSBucket bucket, FSBrowsePath ret, String cleanPath) throws IOException {
        List<GCSBlobFile> blobs = bucket.list(cleanPath, false);
        for (GCSBlobFile blob : blobs) {
            // Removes the root from the front of the object name. Example: with root "/r" and a
            // name that becomes "/r/a/b.csv", substring(2) yields "/a/b.csv".
            String itemPath = PathUtils.makeLeadingNoTrailing(blob.getName()).substring(root.length());
            if (itemPath.length() > 0 && !itemPath.startsWith("/"))
                itemPath = "/" + itemPath;
            // An empty relative path is the root itself and is not added as its own child.
            if (itemPath.length() > 0) {
                // Checked before adding, so at most enumerationLimit children are kept; the next
                // one throws.
                if (ret.children.size() + 1 > enumerationLimit) {
                    throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                            String.format("There are too many files in this GCS location (> %d). Enumeration aborted.", enumerationLimit));
                }
                ret.children.add(FSBrowsePath.makeElement(itemPath, blob.isDirectory(), blob.getSize(), blob.getLastModified(), false));
            }
        }
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings settings) {
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            List<FSPath> paths = enumerateFilesystem(prefix, settings);
            // Null from enumerateFilesystem means no file matched, which is reported as a
            // non-existing prefix rather than an empty list.
            if (paths == null) {
                return GoogleCloudStorageFSEnumerationResult.fromNonExistingPrefix();
            }
            return GoogleCloudStorageFSEnumerationResult.fromPaths(settings.filter(paths));
        } catch (Exception e) {
            return GoogleCloudStorageFSEnumerationResult.fromError(e);
        }
    }

    /**
     * Lists every object under the prefix recursively, keeps the files that pass the settings'
     * filters, and returns null when none remain.
     */
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings) throws IOException, DKUSecurityException {
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        String cleanPath = PathUtils.makeNotLeadingNoTrailing(path);
        List<GCSBlobFile> blobs = bucket.list(cleanPath, true);
        List<FSPath> ret = Lists.newArrayList();
        long totalSize = 0;
        logger.infoV("Start GCS Enumeration on prefix=%s / path=%s", prefix, cleanPath);
        for (GCSBlobFile blob : blobs) {
            // Keeps only files whose name equals the clean path or lies under clean path + "/";
            // for "data" this drops "data2/x.csv", which a plain prefix listing can return. An
            // empty clean path, the root, keeps every file.
            if (!blob.isDirectory() && (cleanPath.isEmpty() || blob.getName().equals(cleanPath) || blob.getName().startsWith(cleanPath + "/"))) {
                String itemPath = computeItemPath(blob);
                String filename = itemPath.substring(itemPath.lastIndexOf('/') + 1);
                long length = blob.getSize();
                if (logger.isTraceEnabled()) {
                    logger.traceV("enumerate from prefix=%s - found item path=%s / size=%d", prefix, itemPath, length);
                }
                if (FSDatasetUtils.isBadFile(filename, settings.showHiddenFiles) || FSDatasetUtils.isBadPath(itemPath) ||
                        (settings.firstNonEmpty && length == 0) || !settings.selectionRules.includes(itemPath.substring(1))) {
                    continue;
                }
                // Same limit rule as browsing: the entry after the limit aborts the whole
                // enumeration with a coded error.
                if (ret.size() + 1 > enumerationLimit) {
                    throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                            String.format("There are too many files in this GCS location (> %d). Enumeration aborted.", enumerationLimit));
                }
                ret.add(new FSPath(itemPath, length, blob.getLastModified()));
                totalSize += length;
                // The settings may end enumeration early based on the entries so far and their
                // total size; the loop then stops listing further files.
                if (settings.shouldStopEnumeration(ret, totalSize))
                    break;
            }
        }
        logger.infoV("GCS enumeration done, found %d items, %d bytes", ret.size(), totalSize);
        // Null, not an empty list, is what enumerateRecursive reads as a missing prefix.
        if (ret.isEmpty()) {
            return null;
        } else {
            // We do a post-process to find the exact matching path if it is available
            FSPath exactPathFile = null;
            // Compares each found path with the raw prefix; if the prefix names a single file, for
            // example "/a/b.csv", only that file is returned. When several paths match, the last
            // one wins.
            for (FSPath p : ret) {
                if (p.path().equals(prefix)) {
                    exactPathFile = p;
                }
            }
            if (exactPathFile != null) {
                return Lists.newArrayList(exactPathFile);
            } else {
                return ret;
            }
        }
    }

    /**
     * Turns an object name into a path relative to the root that always starts with "/".
     */
    private String computeItemPath(GCSBlobFile blob) {
        String itemPath = PathUtils.makeLeadingNoTrailing(blob.getName()).substring(root.length());
        if (!itemPath.startsWith("/"))
            itemPath = "/" + itemPath;
        return itemPath;
    }

    @Override
    public FSPathOrDirectory stat(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        String requestedPath = PathUtils.makeNotLeadingNoTrailing(path);
        try {
            // The requested name is looked up as either a file or a directory.
            GCSBlobFile file = bucket.getObjectOrSubDirectory(requestedPath, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
            if (file == null) {
                return null;
            } else {
                // A blank requested name is the root, whose entry is replaced by a directory named
                // "/" so that computeItemPath gives a root-relative path.
                if (!StringUtils.isNotBlank(requestedPath)) {
                    file = new GCSBlobFile().withName("/");
                }
                if (file.isDirectory()) {
                    // Directories report zero size and zero last-modified time.
                    return new FSPathOrDirectory(computeItemPath(file), 0L, 0L, true);
                } else {
                    return new FSPathOrDirectory(computeItemPath(file), file.getSize(), file.getLastModified(), false);
                }
            }
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
    }

    @Override
    public boolean deleteFile(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        // Only the leading slash is removed here, unlike the read and write paths.
        String requestedPath = PathUtils.stripLeadingSlash(path);
        try {
            // Lists the path without recursion and deletes the first non-directory entry whose
            // name exactly equals it; directories and prefix-only matches are left alone.
            List<GCSBlobFile> blobs = bucket.list(requestedPath, false);
            for (GCSBlobFile blob : blobs) {
                String blobName = blob.getName();
                if (blobName.equals(requestedPath) && !blob.isDirectory()) {
                    blob.delete();
                    return true;
                }
            }
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
        // Object to delete was not found
        return false;
    }

    @Override
    public boolean deleteDirectory(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        String requestedPath = PathUtils.stripLeadingSlash(path);
        try {
            // Deletes every object under path + "/"; an object named exactly the path is kept.
            // True is returned even when nothing was listed.
            List<GCSBlobFile> blobs = bucket.list(requestedPath, true);
            for (GCSBlobFile blob : blobs) {
                if (blob.getName().startsWith(requestedPath + "/"))
                    blob.delete();
            }
            return true;
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
    }

    @Override
    public void deleteRecursive(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        String requestedPath = PathUtils.makeNotLeadingNoTrailing(path);
        try {
            List<GCSBlobFile> blobs = bucket.list(requestedPath, true);
            for (GCSBlobFile blob : blobs) {
                // Deletes the object named exactly the path together with everything under path +
                // "/", so it works for both a file and a directory.
                if (blob.getName().equals(requestedPath) || blob.getName().startsWith(requestedPath + "/")) {
                    blob.delete();
                }
            }
            // Refresh listing to check if deleting was effective
            List<GCSBlobFile> blobsAfterDeletion = bucket.list(requestedPath, true);
            blobsAfterDeletion = blobsAfterDeletion.stream()
                    .filter(blob -> blob.getName().equals(requestedPath) || blob.getName().startsWith(requestedPath + "/"))
                    .collect(Collectors.toList());
            if (!blobsAfterDeletion.isEmpty()) {
                logger.warn("Failed to delete all blobs. Still remaining: " + blobsAfterDeletion.stream().map(GCSBlobFile::getName).collect(Collectors.joining(",")));
            }
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
    }

    /**
     * Moves by copying then deleting, since the bucket is addressed by object name. The
     * destination is checked with stat before any copy, so an existing target stops the move
     * early.
     */
    public void move(String from, String to, boolean isDirectory) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);
        GCSBucket bucket = getBucket();
        String fromPath = getPathInsideRoot(from);
        checkPathInsideRoot(fromPath);
        String toPath = getPathInsideRoot(to);
        checkPathInsideRoot(toPath);
        FSDatasetUtils.checkDestPathDoesNotExist(to, stat(to), isDirectory);
        String cleanFromPath = PathUtils.makeNotLeadingNoTrailing(fromPath);
        try {
            // The lookup strategy follows the caller's flag, so a file move does not match a
            // directory of the same name and the other way round.
            GCSBlobFile object = bucket.getObjectOrSubDirectory(cleanFromPath, isDirectory ? FSProvider.FSBrowseStrategy.DIRECTORY : FSProvider.FSBrowseStrategy.FILE);
            if (object == null) {
                // A missing source only logs a warning; the call returns normally.
                logger.warn("No object to rename at " + from);
            } else {
                String cleanToPath = PathUtils.makeNotLeadingNoTrailing(toPath);
                if (object.isDirectory()) {
                    // Each file under the source is copied, then deleted, one at a time. Example:
                    // from "r/a" to "r/b", the object "r/a/x/y.csv" keeps its suffix after the
                    // first 3 characters and becomes "r/b/x/y.csv". A failure partway leaves the
                    // earlier files already moved.
                    for (GCSBlobFile blob : bucket.list(cleanFromPath + "/", true)) {
                        if (!blob.isDirectory()) {
                            bucket.getClient().copyItem(bucket.getName(), blob.getName(), cleanToPath + blob.getName().substring(cleanFromPath.length()));
                            blob.delete();
                        }
                    }
                } else {
                    bucket.getClient().copyItem(bucket.getName(), object.getName(), cleanToPath);
                    object.delete();
                }
            }
        } catch (Exception e) {
            throw tryCode("Failed to connect to GCS", e);
        }
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, DKUSecurityException {
        move(from, to, true);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, DKUSecurityException {
        move(from, to, false);
    }

    @VisibleForTesting
    void copyOne(String from, String to) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);
        GCSBucket bucket = getBucket();
        String fromPath = getPathInsideRoot(from);
        checkPathInsideRoot(fromPath);
        String toPath = getPathInsideRoot(to);
        checkPathInsideRoot(toPath);
        String cleanFromPath = PathUtils.makeNotLeadingNoTrailing(fromPath);
        // Uses a plain object lookup rather than the file-or-directory lookup used by move.
        GCSBlobFile object = bucket.getObject(cleanFromPath);
        if (object == null) {
            logger.warn("No object to copy at " + from);
        } else {
            String cleanToPath = PathUtils.makeNotLeadingNoTrailing(toPath);
            if (object.isDirectory()) {
                for (GCSBlobFile blob : bucket.list(cleanFromPath + "/", true)) {
                    if (!blob.isDirectory()) {
                        bucket.getClient().copyItem(bucket.getName(), blob.getName(), cleanToPath + blob.getName().substring(cleanFromPath.length()));
                    }
                }
            } else {
                bucket.getClient().copyItem(bucket.getName(), object.getName(), cleanToPath);
            }
        }
    }

    @Override
    public EnrichedInputStream read(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        // A missing object raises IOException instead of returning null.
        GCSBlobFile blob = bucket.getObject(PathUtils.makeNotLeadingNoTrailing(path));
        if (blob == null) {
            throw new IOException("File '" + prefix + "' does not exist");
        }
        // The stream is labelled with the caller's relative path, not the full object name.
        return new GCSEnrichedInputStream(blob, prefix);
    }

    @Override
    public OutputStream write(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        // Creates the object entry and returns a stream writing from offset 0; nothing here checks
        // whether an object already exists at that name.
        GCSBlobFile blob = bucket.newFile(PathUtils.makeNotLeadingNoTrailing(path));
        return blob.getOutputStream(0L);
    }

    @Override
    public void setLastModified(String prefix, long lastModified) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        GCSBucket bucket = getBucket();
        String path = getPathInsideRoot(prefix);
        checkPathInsideRoot(path);
        // The timestamp is handed to the bucket for the object name built from the joined path.
        bucket.setLastModified(PathUtils.makeNotLeadingNoTrailing(path), lastModified);
    }


    /**
     * Static logger shared by the provider and its nested stream class.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.google");
}
