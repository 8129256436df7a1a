/*
 * Presents one Azure Blob Storage container, limited to a root prefix, as a filesystem that can
 * browse, stat, enumerate recursively, read, write, move and delete. Each operation joins the
 * caller's path onto the chrooted root and rejects results outside it. It then lists blobs through
 * a container holder that is created on first use and cached. Directories are blob-name prefixes,
 * and blobs with folder-marker metadata are left out of listings and removed along with their
 * directory. Moves copy blobs server-side, wait for each copy to finish and then delete the
 * source, while tryCode turns storage errors into coded IOExceptions.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUTracedAction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.util.polling.LongRunningOperationStatus;
import com.daltetra.dss.shadelibazure.com.azure.core.util.polling.PollResponse;
import com.daltetra.dss.shadelibazure.com.azure.core.util.polling.SyncPoller;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobCopyInfo;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobItem;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobListDetails;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobStorageException;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.specialized.BlobOutputStream;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A filesystem provider for Azure blob storage.
 */
public class AzureBlobStorageFSProvider implements BlobLikeFSProvider, PathToURIConverter {
    private static final DKULogger logger = DKULogger.getLogger("dku.fsproviders.azure");
    /**
     * Logger handed to every TracedAzureAction, kept apart from the provider's general logger so
     * traced storage calls can be routed on their own.
     */
    private static final DKULogger actionsLogger = DKULogger.getLogger("dku.fs.azure.actions");

    /**
     * Traced action bound to the Azure actions logger and category; the objects describe the call,
     * e.g. "listBlobs.forEnumerateRecursive" plus the listed prefix, and it is used in
     * try-with-resources so it ends with the call.
     */
    static class TracedAzureAction extends DKUTracedAction {
        TracedAzureAction(Object... objects) {
            init(actionsLogger, "dku.fs.azure.actions", "Azure", objects);
        }
    }

    /**
     * Carries one of three enumeration outcomes: a list of paths, an error, or neither, which
     * means the prefix matched nothing; enumerateRecursive picks one through the static factories.
     */
    static class AzureBlobStorageFSEnumerationResult extends AbstractFSEnumerationResult {
        public AzureBlobStorageFSEnumerationResult() {}
        public AzureBlobStorageFSEnumerationResult(List<FSPath> paths) { super(paths); }
        public AzureBlobStorageFSEnumerationResult(Throwable error) { super(error); }

        private static AzureBlobStorageFSEnumerationResult fromError(Throwable error) {
            return new AzureBlobStorageFSEnumerationResult(error);
        }
        private static AzureBlobStorageFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new AzureBlobStorageFSEnumerationResult(paths);
        }
        private static AzureBlobStorageFSEnumerationResult fromNonExistingPrefix() {
            return new AzureBlobStorageFSEnumerationResult();
        }
    }
    
    /**
     * Stream over one listed blob whose size, file name (last segment of the blob name) and
     * last-modified supplier come from the listing item, so reading the content is the only extra
     * call made.
     */
    class AzureInputStream extends AutoEnrichedInputStream {
        private final BlobItem blob;

        public AzureInputStream(BlobItem blob, String path) {
            super(blob.getProperties().getContentLength(), path,
                    PathUtils.getLastPathSegment(blob.getName()), path,
                    () -> getLastModifiedTime(blob));
            this.blob = blob;
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException {
            // A full read is a head read over the blob's whole size taken from the listing.
            return getBasicHeadInputStream(size());
        }

        @Override
        protected InputStream  getBasicHeadInputStream(long headBytes) throws IOException {
            // Uses the cached container field directly; read() calls getContainer before building
            // this stream, so the field is set by then.
            AzureBlobModel.BlobHolder blockBlob = cloudBlobContainer.getBlockBlobReference(blob.getName());
            return blockBlob.openInputStream();
        }
    }

    private final AzureConnection connection;
    /**
     * Canonical chrooted root, e.g. "/data/x"; every caller path is joined onto it, and resolved
     * paths must start with it.
     */
    private final String root;
    private final String container;
    private final ProxySettings proxySettings;
    private final AuthCtx authCtx;
    /**
     * Null until getContainer first succeeds, then shared by every operation and by
     * AzureInputStream.
     */
    private AzureBlobModel.BlobContainerHolder cloudBlobContainer;
    private final Boolean useCachedAccessToken;

    /**
     * Cap on children collected in one browse and on files kept in one enumeration (default
     * 1000000); going past it throws ERR_FSPROVIDER_TOO_MANY_FILES instead of returning a partial
     * list.
     */
    private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);
    /**
     * An info line is logged each time this many non-marker blobs have been seen during
     * enumeration (default 10000).
     */
    private final int enumerationProgressInterval = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationProgressInterval", 10000);

    public AzureBlobStorageFSProvider(AuthCtx authCtx, DSSConnection connection, String root,
                                      String container, ProxySettings proxySettings, boolean useCachedAccessToken) throws IOException, DKUSecurityException {
        this.authCtx = authCtx;
        this.container = container;
        this.proxySettings = proxySettings;
        // The assert runs only when assertions are enabled; otherwise a connection of another type
        // fails at the cast below with a ClassCastException.
        assert (connection instanceof AzureConnection);
        this.connection = (AzureConnection) connection;
        this.useCachedAccessToken = useCachedAccessToken;
        // Checked before the root is processed, so a blank container is reported even when the
        // root is also invalid.
        if (StringUtils.isBlank(container)) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_CONFIG, "Container to read is not defined");
        }
        // Reassigns the parameter, not the field; a null root becomes "" and surrounding
        // whitespace is dropped before the '..' check.
        root = StringUtils.trimToEmpty(root);
        // Matches only '..' as a whole segment: "..", "../a", "a/.." and "a/../b" are rejected,
        // while names such as "a..b" or "..a" pass.
        if (root.equals("..") || root.contains("../") || root.contains("/..")) {
            logger.error("Forbidden '..' segment in Azure filesystem path, root='" + root + "'");
            throw new DKUSecurityException("Forbidden '..' segment in Azure filesystem path")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        // The trimmed root goes through the connection's chroot setting and canonicalization, then
        // gets a leading slash and loses any trailing one, e.g. "data/x/" becomes "/data/x" with
        // no chroot.
        this.root = PathUtils.makeLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(this.connection.params.chroot, root, false)));
        logger.info("Created Azure FS Provider container=" + this.container + " path=" + this.root);
    }

    public AzureBlobStorageFSProvider(AuthCtx authCtx, DSSConnection connection, String root,
                                      String container, ProxySettings proxySettings) throws IOException, DKUSecurityException {
        // Defaults to reusing a cached access token when the connection supplies one.
        this(authCtx, connection, root, container, proxySettings, true);
    }

    /**
     * Maps a failure to an IOException: IOExceptions come back unchanged, and others are matched
     * on cause messages for a missing container, a permission refusal or a signature mismatch to
     * get a coded error. Anything else is wrapped as a plain IOException with the original as
     * cause.
     */
    static IOException tryCode(String message, Exception e) {
        if (e instanceof IOException) return (IOException) e;
        else {
            String statusCode = "";
            if (e instanceof BlobStorageException) {
                BlobStorageException azt = (BlobStorageException) e;
                // For storage errors the service's error code is appended, e.g. " (errorCode=X)",
                // to the coded messages below.
                statusCode = " (errorCode=" + azt.getErrorCode() + ")";
            }
            if (ExceptionUtils.hasCauseWithMessage(e, "the specified container does not exist")) {
                return new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_BUCKET_DOES_NOT_EXIST, message + statusCode, null);
            } else if (ExceptionUtils.hasCauseWithMessage(e, "not authorized to perform this operation using this permission")) {
                return new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_AZURE_PERMISSION, "You must verify the permissions of the container/folder." + statusCode, null);
            } else if (ExceptionUtils.hasCauseWithMessage(e, "signature did not match")) {
                return new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_AZURE_CONNECTION, "You must verify the credentials of your connection." + statusCode, null);
            } else {
                // The errorCode suffix appears only in the fallback text used when message is
                // blank; a non-blank message is kept as given.
                return new IOException(StringUtils.defaultIfBlank(message, "Data access error" + statusCode), e);
            }
        }
    }

    private AzureBlobModel.BlobContainerHolder getContainerInstance() throws IOException {
        try {
            // A new client and container reference are requested on every call; getContainer makes
            // sure this happens once per provider.
            AzureBlobModel.BlobServiceAccountHolder client = connection.getAzureBlobClient(authCtx, useCachedAccessToken);
            return client.getContainerReference(container);
        } catch (Exception exc) {
            throw tryCode("Failed to get container instance", exc);
        }
    }

    /**
     * Synchronized so concurrent first calls build a single holder; a failure leaves the field
     * null, so the next call tries again.
     */
    private synchronized AzureBlobModel.BlobContainerHolder getContainer() throws IOException, DKUSecurityException {
        if (cloudBlobContainer == null)
            cloudBlobContainer = getContainerInstance();
        return cloudBlobContainer;
    }

    private String getPathInsideRoot(String path) {
        // Plain join with the root; callers then test startsWith(root) on the result to refuse
        // paths that escape it.
        return PathUtils.concatLNT(root, path);
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
        Map<String, String> ret = Maps.newHashMap();
        ret.put("container", container);
        ret.put("root", root);
        if (withSensitiveInfo && connection.detailsReadableBy(this.authCtx)) {
            ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(
                    new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                    ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
            ret.put("accessKey", creds.key);
            ret.put("storageAccount", connection.params.storageAccount);
            if (connection.useGlobalProxy) {
                ProxyUtils.applyProxySettings(proxySettings, ret);
            }
        }
        return ret;
    }

    @Override
    public boolean fileExists(String path) throws IOException, DKUSecurityException {
        FSPathOrDirectory file = stat(path);
        return file != null;
    }

    @Override
    public void waitUntilReadable(String path) throws IOException {
        // nothing to do
    }

    @Override
    public String getRootWithinBucket() throws IOException, DKUSecurityException {
        AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
        AzureBlobModel.BlobHolder rootDir = blobContainer.getBlockBlobReference(PathUtils.makeNotLeadingNoTrailing(root));
        String pathWithContainer = rootDir.getName();
        if (pathWithContainer.startsWith("/"+container)) {
            return pathWithContainer.substring(("/"+container).length());
        } else {
            logger.warn("getRootWithinBucket: pathWithContainer=" + pathWithContainer + " does not start by /" + container);
            return pathWithContainer;
        }
    }

    @Override
    public String convertPathToURI(String path) {
        String scheme = connection.getHDFSScheme();
        String location = connection.getHDFSLocation(authCtx);
        return scheme + "://" + container + "@" + connection.params.storageAccount + "." + location  
                + PathUtils.slashes(root + "/" + path, true, false, true, "/");
    }

    @Override
    public void close() {
    }

    // Returns the first folder marker item (blob with "hdi_isfolder" or "asv_isfolder" metadata) under the prefix, or null
    private BlobItem getFolderMarkerForDeletion(String prefix, AzureBlobModel.BlobContainerHolder blobContainer) throws DKUSecurityException, IOException {
        String path = getPathInsideRoot(prefix);
        // Same out-of-root guard as the other path-resolving methods; it runs before any listing
        // is made.
        if (!path.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root + '" + path + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }

        try {
            String lookup = PathUtils.makeNotLeadingNoTrailing(path);
            BlobListDetails details = new BlobListDetails();
            // Metadata must be fetched with the listing, because isFolderMarker recognizes markers
            // only by their metadata keys.
            details.setRetrieveMetadata(true);
            for (BlobItem item : blobContainer.listBlobsByHierarchy(lookup, details)) {
                if (isFolderMarker(item)) {
                    return item;
                }
            }
            return null;
        } catch (Exception e) {
            throw tryCode("Fail to getFolderMarkerForDeletion", e);
        }
    }

    /**
     * Lists one level under the resolved path and keeps the last item whose name, with a leading
     * slash and no trailing one, equals that path. FILE skips prefixes, DIRECTORY skips blobs, and
     * FILE_OR_DIRECTORY skips prefixes once something has matched. So when a blob and a prefix
     * share a name, the blob wins in either listing order.
     */
    private BlobItem getObject(String prefix, AzureBlobModel.BlobContainerHolder blobContainer, FSBrowseStrategy strategy) throws DKUSecurityException, IOException {
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root + '" + path + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        try {
            BlobItem found = null;
            // E.g. root "/data" and prefix "sub/f.csv" give path "/data/sub/f.csv" and lookup
            // "data/sub/f.csv"; a listed blob "data/sub/f.csv" normalizes back to the path and is
            // chosen.
            String lookup = PathUtils.makeNotLeadingNoTrailing(path);
            if (logger.isTraceEnabled()) {
                logger.traceV("getObject prefix=%s, lookup=%s", prefix, lookup);
            }
            BlobListDetails details = new BlobListDetails();
            details.setRetrieveMetadata(true);
            for (BlobItem item: blobContainer.listBlobsByHierarchy(lookup, details)) {
                if (logger.isTraceEnabled())
                    logger.traceV("Browse found itemType=%s uri=%s", item.getClass(), item.getName());
                // Marker blobs are never returned, so a folder known only by its marker blob, with
                // nothing under it, is not found here.
                if (isFolderMarker(item)) {
                    continue;
                }
                boolean isFolder = item.isPrefix();
                if ((isFolder && strategy == FSBrowseStrategy.FILE) ||
                        (!isFolder && strategy == FSBrowseStrategy.DIRECTORY) ||
                        (found != null && strategy == FSBrowseStrategy.FILE_OR_DIRECTORY && isFolder)) {
                    continue;
                }
                String itemPath = item.getName();
                itemPath = PathUtils.makeLeadingNoTrailing(itemPath);
                if (itemPath.equals(path)) {
                    found = item;
                }
            }

            return found;
        } catch (Exception e) {
            throw tryCode(String.format("Fail to getObject %s", blobContainer.getName()), e);
        }
    }

    @Override
    public FSBrowsePath browse(String prefix, FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        // The raw prefix is checked for escaping before it is joined onto the root; the startsWith
        // test below catches anything the join still moves outside.
        PathUtils.ensurePathStaysWithinRoot(prefix);
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure outside of root + '" + path + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }

        try {
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();

            // Result node for the requested prefix; the helpers below fill in its flags, size and
            // children.
            FSBrowsePath ret = FSBrowsePath.makeRoot(prefix, false);
            BlobItem found = null; // Could be a file or a directory
            String cleanPath = PathUtils.makeNotLeadingNoTrailing(path);

            if (StringUtils.isNotBlank(cleanPath)) {
                logger.debugV("Browse blobs on container=%s prefix=%s path=%s strategy=%s", blobContainer.getName(), prefix, cleanPath, strategy.name());
                found = getObject(prefix, blobContainer, strategy);
            } else {
                doBrowseRoot(blobContainer, ret);
                if (!ret.children.isEmpty())
                    return ret;
            }

            return doBrowseRegular(prefix, path, ret, found);
        } catch (Exception e) {
            throw tryCode("Failed to browse " + prefix, e);
        }
    }

    /**
     * When the service gives no last-modified time, the current time is used, so such blobs look
     * just modified.
     */
    private long getLastModifiedTime(BlobItem file) {
        OffsetDateTime lastModified = file.getProperties().getLastModified();
        return lastModified == null ? new Date().getTime() : lastModified.toInstant().toEpochMilli();
    }

    /**
     * A blob counts as a folder marker only when its listing carried metadata holding one of these
     * two keys; with no metadata the answer is false.
     */
    private boolean isFolderMarker(BlobItem item) {
        return item.getMetadata() != null
                && (item.getMetadata().containsKey("hdi_isfolder")
                || item.getMetadata().containsKey("asv_isfolder"));
    }

    private void addChildren(FSBrowsePath ret, Iterable<BlobItem> items) throws CodedIOException {
        for (BlobItem item : items) {
            // The limit is tested against the children already added, before each item, so the
            // first item beyond enumerationLimit aborts the whole browse.
            if ((ret.children.size() + 1) > enumerationLimit) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                        String.format("There are too many files in this Azure Blob location (> %d). Enumeration aborted.", enumerationLimit));
            }
            String path = item.getName();
            // Prefixes become directories named by their last segment with size 0 and
            // last-modified -1, e.g. "data/sub/" gives "sub"; prefixes ending in "//" would give
            // an empty name and are skipped.
            if (item.isPrefix()) {  // directory
                if (!path.endsWith("//")) // empty path
                    ret.children.add(FSBrowsePath.makeChild(ret, FilenameUtils.getName(PathUtils.makeLeadingNoTrailing(path)), true, 0, -1));
            } else {
                // Marker blobs are hidden so a marked folder is not listed as both a directory and
                // a file.
                if (!isFolderMarker(item)) {
                    ret.children.add(FSBrowsePath.makeChild(
                            ret,
                            FilenameUtils.getName(path),
                            false,
                            item.getProperties().getContentLength(),
                            getLastModifiedTime(item)));
                }
            }
        }
    }

    /**
     * The container root always exists and is a directory; its children come from a hierarchical
     * listing with an empty prefix.
     */
    private void doBrowseRoot(AzureBlobModel.BlobContainerHolder blobContainer, FSBrowsePath ret) throws CodedIOException {
        ret.exists = true;
        ret.directory = true;
        BlobListDetails details = new BlobListDetails();
        details.setRetrieveMetadata(true);
        addChildren(ret, blobContainer.listBlobsByHierarchy("", details));
    }
    
    private FSBrowsePath doBrowseRegular(String prefix, String path, FSBrowsePath ret, BlobItem found) throws IOException, DKUSecurityException {
        // A missing item gives exists=false; a blob fills size and last-modified; a prefix is
        // listed one level deep by its blob-reference name to fill the children.
        if (found == null) {
            ret.exists = false;
        } else {
            logger.debugV("doBrowseRegular prefix=%s path=%s found=%s", prefix, path, found);
            if (!found.isPrefix()) {
                ret.exists = true;
                ret.directory = false;
                ret.size = found.getProperties().getContentLength();
                ret.lastModified = getLastModifiedTime(found);
            } else { // directory
                AzureBlobModel.BlobHolder dir = getContainer().getBlockBlobReference(found);
                ret.exists = true;
                ret.directory = true;
                logger.debugV("Listing in non-flat mode on dir %s", dir);
                BlobListDetails details = new BlobListDetails();
                details.setRetrieveMetadata(true);
                addChildren(ret, getContainer().listBlobsByHierarchy(dir.getName(), details));
            }
        }
        return ret;
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings settings) {
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            List<FSPath> paths = enumerateFilesystem(prefix, settings);
            if (paths == null) {
                // Path points to a nonexistent object
                return AzureBlobStorageFSEnumerationResult.fromNonExistingPrefix();
            } else {
                return AzureBlobStorageFSEnumerationResult.fromPaths(settings.filter(paths));
            }
        } catch (Exception e) {
            logger.warn("Recursive enumeration from " + prefix + " failed", e);
            return AzureBlobStorageFSEnumerationResult.fromError(e);
        }
    }

    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings) throws InvalidKeyException, URISyntaxException, IOException, DKUSecurityException {
        // getContainer sits outside the try, so failing to obtain the container is not retried
        // below.
        AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
        try {
            return enumerateFilesystem(prefix, blobContainer, settings, false);
        } catch (Exception e) {
            // A "not authorized" refusal at the bare prefix is retried once with a trailing slash,
            // treating the prefix as a directory; other failures are turned into coded exceptions.
            if (ExceptionUtils.hasCauseWithMessage(e, "not authorized")) {
                logger.warn("enumerate failed to enumerate at the requested prefix (not authorized), considering as a directory and retrying with trailing slash");
                return enumerateFilesystem(prefix, blobContainer, settings, true);
            } else {
                throw tryCode("Fail to enumerateFileSystem", e);
            }
        }
    }

    /**
     * Flat listing of every blob under the prefix, keeping non-empty blobs that equal the path or
     * lie below it, that pass the hidden-file, bad-path and selection rules, and that fit the
     * limit. Returns null when nothing is kept. When a kept path equals the prefix as given, that
     * single path is returned on its own.
     */
    private List<FSPath> enumerateFilesystem(String prefix, AzureBlobModel.BlobContainerHolder blobContainer, FSEnumerationSettings settings, boolean addTrailingSlash ) throws IOException, DKUSecurityException {
        String path = getPathInsideRoot(prefix);
        if (!path.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root + '" + path + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        logger.debugV("enumerateFS prefix=%s path=%s", prefix, path);

        List<FSPath> ret = Lists.newArrayList();
        String pathNLNT = PathUtils.makeNotLeadingNoTrailing(path);
        String pathToEnumerate = pathNLNT;
        // Adding "/" gives a segment boundary, so prefix "data/a" keeps "data/a" and
        // "data/a/f.csv" but not "data/ab.csv", which the raw listing also returns.
        String pathToCheckAgainst = pathNLNT + "/";

        if (addTrailingSlash) {
            // The listing request itself then ends with "/", so only blobs inside the folder are
            // listed; the boundary check below is unchanged.
            pathToEnumerate = pathToEnumerate + "/";
        }

        long totalSize = 0;
        logger.debugV("Listing blobs with path: %s", pathToEnumerate);
        // try-with-resources ends the traced action when the listing loop finishes, including on a
        // thrown limit error.
        try (TracedAzureAction taa = new TracedAzureAction("listBlobs.forEnumerateRecursive", pathToEnumerate)) {
            int enumerated = 0, kept = 0;

            BlobListDetails details = new BlobListDetails();
            details.setRetrieveMetadata(true);
            for (BlobItem item : blobContainer.listBlobs(pathToEnumerate, details)) {
                if (logger.isTraceEnabled())
                    logger.traceV("Browse found itemType=%s uri=%s", item.getClass(), item.getName());
                if (isFolderMarker(item)) { continue; }
                enumerated++;
                // The progress count includes blobs later dropped by the size, prefix or selection
                // filters; only marker blobs are excluded.
                if (enumerated % enumerationProgressInterval == 0) {
                    logger.infoV("Azure enumeration progress: enumerated=%d kept=%d", enumerated, kept);
                }

                long length = item.getProperties().getContentLength();
                String blobPath = item.getName();

                // Zero-length blobs are always dropped; with a non-empty path, e.g. "data/a", a
                // blob "data/ab.csv" fails both the equality and the "data/a/" prefix test and is
                // skipped.
                if (length <= 0
                        || (!pathNLNT.isEmpty()
                            && !blobPath.equals(pathNLNT)
                            && !blobPath.startsWith(pathToCheckAgainst)
                )) {
                    continue;
                }

                String itemPath = blobContainer.getRelativeBlobItemName(item, root);
                String filename = itemPath.substring(itemPath.lastIndexOf('/') + 1);
                if (!FSDatasetUtils.isBadFile(filename, settings.showHiddenFiles) && ! FSDatasetUtils.isBadPath(itemPath)) {
                    // Selection rules are matched against the relative path without its first
                    // character.
                    if (settings.selectionRules.includes(itemPath.substring(1))) {
                        if ((ret.size() + 1) > enumerationLimit) {
                            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                                    String.format("There are too many files in this Azure Blob location (> %d). Enumeration aborted.", enumerationLimit));
                        }
                        ret.add(new FSPath(itemPath, length, getLastModifiedTime(item)));
                        kept++;
                        totalSize += length;
                        // When the settings ask to stop, for example on a count or total size, the
                        // paths kept so far are returned normally.
                        if (settings.shouldStopEnumeration(ret, totalSize)) {
                            break;
                        }
                    }
                }
            }
            logger.infoV("Azure enumeration completed: enumerated=%d kept=%d", enumerated, kept);
        }

        logger.debugV("Done Azure enumeration nb_files=%d total_size=%d", ret.size(), totalSize);
        if (ret.isEmpty()) {
            // Null is the "nothing here" signal: enumerateRecursive reports a non-existing prefix
            // and moveDirectory moves nothing.
            return null;
        } else {
            FSPath exactPathFile = null;
            for (FSPath p : ret) {
                // Compares with the prefix as passed in, not the resolved path; when it matches,
                // the prefix named a file and only that file is returned.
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

    @Override
    public FSPathOrDirectory stat(String prefix) throws IOException, DKUSecurityException {
        logger.debug("AzureFSProvider: stat " + prefix);

        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
            BlobItem found = getObject(prefix, blobContainer, FSBrowseStrategy.FILE_OR_DIRECTORY);

            if (found == null)
                return null;

            String itemPath;
            // The empty prefix is the provider root, reported as "/" instead of a name relative to
            // the root.
            if (StringUtils.isEmpty(prefix)) {
                itemPath = "/";
            } else {
                itemPath = getContainer().getRelativeBlobItemName(found, root);
            }

            if (found.isPrefix()) {
                return new FSPathOrDirectory(itemPath, 0, 0, true);
            } else {
                AzureBlobModel.BlobHolder blob = getContainer().getBlockBlobReference(found);
                return new FSPathOrDirectory(
                        itemPath,
                        blob.getProperties().getBlobSize(),
                        getLastModifiedTime(found),
                        false);
            }
        } catch (DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            if ((StringUtils.isBlank(prefix) || "/".equals(prefix)) && ExceptionUtils.hasCauseWithMessage(e, "not authorized")) {
                logger.warn("stat failed to get object for the root of the provider, (not authorized), considering as a directory");
                return new FSPathOrDirectory("/", 0, 0, true);
            } else {
                throw tryCode("Failed to get information for location '" + prefix + "'", e);
            }
        }
    }

    /**
     * Shared by the three public deletes; the strategy decides which kind of item may be removed,
     * and false means nothing of that kind was found.
     */
    private boolean delete(String prefix, FSBrowseStrategy strategy) throws IOException, DKUSecurityException {
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
            return deleteMoved(prefix, blobContainer, strategy);
        }  catch (DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw tryCode("Failed to delete " + prefix, e);
        }
    }

    @Override
    public void deleteRecursive(String prefix) throws IOException, DKUSecurityException {
        logger.info("Delete recursive from " + prefix);
        // The boolean result is dropped, so a missing path is not reported to the caller.
        delete(prefix, FSBrowseStrategy.FILE_OR_DIRECTORY);
    }

    @Override
    public boolean deleteFile(String prefix) throws IOException, DKUSecurityException {
        logger.info("Delete file " + prefix);
        return delete(prefix, FSBrowseStrategy.FILE);
    }

    @Override
    public boolean deleteDirectory(String prefix) throws IOException, DKUSecurityException {
        logger.info("Delete file " + prefix);
        return delete(prefix, FSBrowseStrategy.DIRECTORY);
    }

    /**
     * Both raw paths must stay within the root, both resolved paths must start with the root, and
     * a destination ending in ".." is refused as a file name, e.g. "/data/x/.." or "/data/a..".
     */
    private void moveSecurityCheck(String from, String fromPath, String to, String toPath) throws DKUSecurityException, IOException {
        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);
        if (!fromPath.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root: '" + fromPath + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        if (!toPath.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root: '" + toPath + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        if (toPath.endsWith("..")) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_FILE_NAME, "New name finish with '..'");
        }
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, DKUSecurityException {
        String fromPath = getPathInsideRoot(from);
        String toPath = getPathInsideRoot(to);
        moveSecurityCheck(from, fromPath, to, toPath);
        if (fromPath.equals(toPath))
            return;
        FSPathOrDirectory toPathStat = stat(to);
        FSDatasetUtils.checkDestDirectoryDoesNotExist(toPath, toPathStat);

        try {
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
            // The trailing slash limits the enumeration to blobs inside the source folder; default
            // settings apply, with only the provider's own filters.
            List<FSPath> pathsToMove = enumerateFilesystem(from, blobContainer, new FSEnumerationSettings(), true);
            if (pathsToMove != null) {
                movePaths(fromPath, toPath, blobContainer, pathsToMove);
                deleteMoved(from, blobContainer, FSBrowseStrategy.DIRECTORY);
            }
        } catch (Exception e) {
            throw tryCode("Failed to move " + from, e);
        }
    }


    @Override
    public void moveFile(String from, String to) throws IOException, DKUSecurityException {
        String fromPath = getPathInsideRoot(from);
        String toPath = getPathInsideRoot(to);
        moveSecurityCheck(from, fromPath, to, toPath);
        if (fromPath.equals(toPath))
            return;
        FSPathOrDirectory toPathStat = stat(to);
        FSDatasetUtils.checkDestFileDoesNotExist(toPath, toPathStat);

        try {
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();
            movePath(fromPath, toPath, blobContainer);

            BlobItem found = getObject(from, blobContainer, FSBrowseStrategy.FILE);
            getContainer().deleteBlob(found);
        } catch (Exception e) {
            throw tryCode("Failed to move " + from, e);
        }
    }

    // A directory is actually a prefix.
    // In Azure, a folder can be marked via "hdi_isfolder" or "asv_isfolder" metadata on a blob
    private boolean deleteMoved(String from, AzureBlobModel.BlobContainerHolder blobContainer, FSBrowseStrategy strategy) throws DKUSecurityException, IOException {
        logger.infoV("deleteMoved from=%s", from);
        // When FILE_OR_DIRECTORY finds both a blob and a prefix with this name, getObject returns
        // the blob, so only that file is removed.
        BlobItem found = getObject(from, blobContainer, strategy);

        if (found == null) {
            logger.warn("Nothing to delete at " + from);
            return false;
        } else if (found.isPrefix()) {
            if (strategy == FSBrowseStrategy.FILE) {
                return false;
            }

            // Found directory (prefix), let's delete it and recursively delete its children
            logger.debugV("Found dir: %s, enumerating it (flat)", found.getName());

            // Removes every blob under the prefix in one call on the container holder.
            blobContainer.deleteBlobsRecursive(found);

            // Also delete the "folder" marker, if any
            BlobItem foundMarker = getFolderMarkerForDeletion(from, blobContainer);
            if (foundMarker != null) {
                logger.infoV("Removing folder marker (%s)", foundMarker.getName());
                blobContainer.deleteBlob(foundMarker);
            }

            return true;
        } else {
            if (strategy == FSBrowseStrategy.DIRECTORY) {
                return false;
            }
            // Found file
            blobContainer.deleteBlob(found);
            return true;
        }
    }

  /**
   * Maps each enumerated path onto the destination by swapping the source prefix, e.g. fromPath
   * "/data/a", toPath "/data/b" and path "/a/x/f.csv" resolve to "/data/a/x/f.csv", so the tail
   * "/x/f.csv" gives "/data/b/x/f.csv".
   */
  private void movePaths(String fromPath, String toPath, AzureBlobModel.BlobContainerHolder blobContainer, List<FSPath> pathsToMove) throws URISyntaxException, IOException {
        for (FSPath pathToMove : pathsToMove) {
            String newPath = PathUtils.concatLNT(toPath, getPathInsideRoot(pathToMove.path()).substring(fromPath.length()));
            movePath(getPathInsideRoot(pathToMove.path()), newPath, blobContainer);
        }
    }

    private void movePath(String fromPath, String toPath, AzureBlobModel.BlobContainerHolder blobContainer) throws IOException {
        // Blob references take names without a leading slash, so resolved paths are stripped
        // before lookup; this only copies, and deleting stays with the caller.
        AzureBlobModel.BlobHolder fromBlob = blobContainer.getBlockBlobReference(PathUtils.makeNotLeadingNoTrailing(fromPath));
        AzureBlobModel.BlobHolder toBlob = blobContainer.getBlockBlobReference(PathUtils.makeNotLeadingNoTrailing(toPath));
        copy(fromBlob, toBlob);
    }

    private void copy(AzureBlobModel.BlobHolder sourceBlob, AzureBlobModel.BlobHolder targetBlob) throws IOException {
        // Starts a copy from the source blob's URL on the target side and blocks until the
        // operation reaches a final status.
        SyncPoller<BlobCopyInfo, Void> poller = targetBlob.startCopy(sourceBlob.getUrl());
        PollResponse<BlobCopyInfo> response = poller.waitForCompletion();

        // Only a FAILED final status raises; any other final status returns normally.
        if (response.getStatus() == LongRunningOperationStatus.FAILED) {
            throw new IOException("Failed to copy " + sourceBlob.getUrl() + " to " + targetBlob.getUrl());
        }
    }

    @Override
    public EnrichedInputStream read(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        AzureBlobModel.BlobContainerHolder blobContainer;
        try {
            blobContainer = getContainer();
            BlobItem found = getObject(prefix, blobContainer, FSBrowseStrategy.FILE);
            if (found == null) {
                throw new IOException("Cannot read " + prefix + " because the blob doesn't exist");
            } else {
                return new AzureInputStream(found, prefix);
            }
        } catch (DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw tryCode("Cannot read " + prefix, e);
        }
    }

    @Override
    public void setLastModified(String prefix, long time) throws IOException, DKUSecurityException{
        throw new UnsupportedOperationException("Set last modified on Azure is not supported");
    }

    @Override
    public OutputStream write(String prefix) throws IOException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        String path = getPathInsideRoot(prefix);

        if (!path.startsWith(root)) {
            throw new DKUSecurityException("Cannot access Azure object outside of root: '" + path + "'").withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }

        try {
            BlobItem blob;
            AzureBlobModel.BlobContainerHolder blobContainer = getContainer();

            blob = getObject(prefix, blobContainer, FSBrowseStrategy.FILE_OR_DIRECTORY);

            if (blob != null) {
                // Remove file (if exists)
                if (blob.isPrefix()) {
                    throw new IOException("Cannot write to " + prefix + " because it's a directory");
                }
                getContainer().deleteBlob(blob);
            }

            AzureBlobModel.BlobHolder blockBlob = blobContainer.getBlockBlobReference(PathUtils.makeNotLeadingNoTrailing(path));
            return new SafeBlobOutputStream(blockBlob.getOutputStream());
        } catch (DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw tryCode("Failed to write " + prefix, e);
        }
    }

    // Buffers writes to the blob output stream and reports errors raised on close
    private static class SafeBlobOutputStream extends OutputStream {
        /**
         * Only write(int) is overridden, so array writes reach the buffer one byte at a time
         * through OutputStream's default loop.
         */
        private final BufferedOutputStream wrapped;

        public SafeBlobOutputStream(BlobOutputStream os) {
            // A positive value overrides the default buffer size
            int bufSize = DKUApp.getParams().getIntParam("dku.fsproviders.azure.blob.write.bufSizeB", 0);

            // E.g. 4194304 gives a 4 MiB buffer; 0 or a negative value keeps the JDK's default
            // BufferedOutputStream size.
            if (bufSize > 0) {
                logger.infoV("Using %s as write buffer size for blob", bufSize);
                this.wrapped = new BufferedOutputStream(os, bufSize);
            } else {
                this.wrapped = new BufferedOutputStream(os);
            }
        }

        @Override
        public void write(int b) throws IOException {
            wrapped.write(b);
        }

        @Override
        public synchronized void close() throws IOException {
            try {
                wrapped.close();
            } catch (IOException e) {
                throw tryCode(null, e);
            }
        }
    }
}
