/*
 * Exposes one S3 bucket, rooted at a path inside it, as a file-system-like provider for browsing,
 * stat, recursive enumeration, reading, writing, deleting and moving. Every relative path is
 * turned into a bucket key by makePath, and every request goes through an S3Client that
 * initClientIfNeeded creates lazily and close releases. Directories exist only as key prefixes, so
 * most operations first try the path as one object with a HEAD request (getObject) and then fall
 * back to a prefix listing, following continuation tokens while a page is truncated. A static
 * cache keyed by connection and bucket holds the bucket's region; getBucketLocation fills it and
 * later clients use it. Failures are wrapped into IOException or CodedIOException by tryCode and
 * transformIntoIOException.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.logging.LimitedLogContext;
import com.daltetra.dip.logging.LimitedLogFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DKUNumberUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUTracedAction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.ClosedInputStream;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.exception.AwsServiceException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CommonPrefix;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.Delete;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.GetObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.S3Exception;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.S3Object;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class S3FSProvider implements BlobLikeFSProvider, PathToURIConverter {
    /**
     * Cap on entries counted by browse. The check runs only after a whole listing page has been
     * added, so the returned children can go past this number by up to one page.
     */
    public static final int MAX_LISTING = 3000;
    /**
     * Multipart upload part size in bytes (10 MiB), used by getPartSize when the configuration
     * property is not set.
     */
    public static final int DEFAULT_UPLOAD_CHUNK_SIZE = 10 * 1024 * 1024;
    /**
     * Region cache shared by every instance, keyed by connection name and bucket. A stored null
     * (written after an AWS service failure) still counts as cached, so that bucket's region
     * lookup is not tried again while the process runs. The synchronized wrapper makes each get,
     * put and containsKey atomic, not a check followed by a put.
     */
    private static final Map<Pair<String, String>, String> cachedBucketLocation = Collections.synchronizedMap(Maps.newHashMap());

    /**
     * Pairs the connection name with the bucket, so the same bucket reached through two
     * connections gets two separate cache entries.
     */
    private static Pair<String, String> getCachedBucketLocationKey(String connectionName, String bucket) {
        return new Pair<>(connectionName, bucket);
    }

    private static String getCachedBucketLocation(String connectionName, String bucket) {
        return S3FSProvider.cachedBucketLocation.get(getCachedBucketLocationKey(connectionName, bucket));
    }

    /**
     * Uses containsKey rather than a null test, so a stored null counts as cached and stops any
     * further lookup.
     */
    private static boolean isBucketLocationCached(String connectionName, String bucket) {
        return S3FSProvider.cachedBucketLocation.containsKey(getCachedBucketLocationKey(connectionName, bucket));
    }

    private static void setCachedBucketLocation(String connectionName, String bucket, String location) {
        S3FSProvider.cachedBucketLocation.put(getCachedBucketLocationKey(connectionName, bucket), location);
    }

    /**
     * Traced scope for one S3 call, set up with the S3 actions logger and the given objects as
     * context. Every use is a try-with-resources, so the scope ends when the call returns or
     * throws.
     */
    static class TracedAWSAction extends DKUTracedAction {
        TracedAWSAction(Object... objects) {
            init(S3FSProvider.actionsLogger, "dku.fs.s3.actions", "S3", objects);
        }
    }

    /**
     * Result of enumerateRecursive in one of three forms: a list of paths, an error, or the
     * no-argument form that stands for a prefix under which nothing exists.
     */
    static class S3FSEnumerationResult extends AbstractFSEnumerationResult {
        public S3FSEnumerationResult() {
        }

        public S3FSEnumerationResult(List<FSPath> paths) {
            super(paths);
        }

        public S3FSEnumerationResult(Throwable error) {
            super(error);
        }

        private static S3FSEnumerationResult fromError(Throwable error) {
            return new S3FSEnumerationResult(error);
        }

        private static S3FSEnumerationResult fromPaths(List<FSPath> paths) {
            return new S3FSEnumerationResult(paths);
        }

        private static S3FSEnumerationResult fromNonExistingPrefix() {
            return new S3FSEnumerationResult();
        }
    }

    @Override
    public String getRootWithinBucket() {
        return pathInBucket;
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
        Map<String, String> ret = Maps.newHashMap();
        ret.put("bucket", bucket);
        ret.put("root", pathInBucket);

        if (withSensitiveInfo && conn.detailsReadableBy(authCtx)) {
            ConnectionWithAWSAuthCredentials.SerializableAWSCredential cred = this.conn.getFullyResolvedCredentials_fsLike(
                    new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                    ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            ret.put("accessKey", cred.accessKey);
            ret.put("secretKey", cred.secretKey);
            ProxyUtils.applyProxySettings(this.conn.getProxySettings(), ret);
        }
        return ret;
    }

    /**
     * Used when the client is created, when the connection is checked for writes and when
     * credentials are resolved for getAccessInfo.
     */
    private final AuthCtx authCtx;
    private final EC2Connection conn;
    private final String bucket;
    /**
     * Normalised root inside the bucket. makePath refuses any result that does not start with it.
     */
    private final String pathInBucket;

    /**
     * Input stream over one object whose size and last-modified time come from the FSPath found at
     * open time. It can be cut to a head of the requested length, and the actual bytes come from a
     * retrying wrapper that can resume at an offset.
     */
    class S3LimitedEnrichedInputStream extends AutoEnrichedInputStream {
        private final String path;
        private final S3Client s3Client;

        public S3LimitedEnrichedInputStream(S3Client s3Client, String pathWithinProvider, FSPath path) throws IOException {
            super(path.getSize(), pathWithinProvider, FilenameUtils.getName(path.path()), path.path(),
                    () -> path.getLastModified());
            this.s3Client = s3Client;
            // The key is computed once here and reused by every HEAD and GET this stream makes.
            this.path = PathUtils.slashes(S3FSProvider.this.pathInBucket + "/" + path, false, false, true, "/");
            S3FSProvider.logger.info("Path to read " + S3FSProvider.this.pathInBucket + "|" + path + " -> " + this.path);
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException, CodedException {
            // A full read asks for the size recorded when the stream was built.
            return getBasicHeadInputStream(this.size());
        }

        /**
         * requestSize 0 sends only a HEAD, so a missing object still fails with
         * FileNotFoundException, and then returns an empty stream. A positive size asks for a byte
         * range capped at the object length. A negative size sends no range and fetches the whole
         * object.
         */
        protected InputStream getBasicHeadInputStream(long requestSize) throws IOException, CodedException {
            // Makes sure the provider's client exists. The requests below use the client captured
            // when this stream was built.
            S3FSProvider.this.initClientIfNeeded();
            if (requestSize == 0) {
                try (TracedAWSAction taa = new TracedAWSAction("getObjectMetadata.forBasicHeadInputStream", S3FSProvider.this.bucket, this.path)) {
                	this.s3Client.headObject(HeadObjectRequest.builder().bucket(S3FSProvider.this.bucket)
							.key(this.path).build());
                } catch (S3Exception e) {
                    throw S3FSProvider.this.transformIntoIOException(e, this.path);
                }
                // An empty stream that reports end of input at once, so no GET is sent.
                return new ClosedInputStream();
            }
            GetObjectRequest.Builder req = GetObjectRequest.builder().bucket(S3FSProvider.this.bucket).key(path);
            Long rangeMax = null;
            try {
                HeadObjectResponse meta = this.s3Client.headObject(HeadObjectRequest.builder().bucket(S3FSProvider.this.bucket).key(path).build());

                long len = meta.contentLength();
                // A zero-length object is answered without a GET. The range formula below would
                // give the invalid range "bytes=0--1".
                if (len == 0) {
                    return new ClosedInputStream();
                }
                if (requestSize > 0) {
                    // HTTP ranges include both ends. For example, requestSize 100 on a 40-byte
                    // object gives rangeMax 39 and "bytes=0-39"; on a 500-byte object it gives
                    // "bytes=0-99".
                    rangeMax = Math.min(requestSize, len) - 1;
                    String range = String.format("bytes=%d-%d", 0, rangeMax);
                    req.range(range);
                }
            } catch (S3Exception e) {
                throw S3FSProvider.this.transformIntoIOException(e, this.path);
            }
            // The traced scope ends when the wrapper is returned. Reads done later through the
            // wrapper happen outside it.
            try (TracedAWSAction taa = new TracedAWSAction("getObjectContent.forBasicHeadInputStream", req)) {
                String rangeMaxStr = rangeMax == null ? "" : Long.toString(rangeMax);
                return new RetryingWrappedInputStream() {
                    @Override
                    protected InputStream streamFrom(Long pos) {
                        S3FSProvider.logger.info("read with pos=" + pos);
                        return pos == null ? S3LimitedEnrichedInputStream.this.s3Client.getObject(req.build()) :
                        	S3LimitedEnrichedInputStream.this.s3Client.getObject(req.range(String.format("bytes=%d-%s", pos, rangeMaxStr)).build());
                    }
                };
            } catch (S3Exception e) {
                throw S3FSProvider.this.transformIntoIOException(e, path);
            }
        }
    }

    /**
     * A not-found error becomes FileNotFoundException carrying the key. Anything else becomes an
     * IOException whose message has the HTTP status, the AWS error code when details exist, and
     * the original message; the S3Exception is kept as the cause.
     */
    private IOException transformIntoIOException(S3Exception access, String path) {
        if (isFileNotFound(access)) {
            return new FileNotFoundException(path);
        }
        if (access.awsErrorDetails() != null) {
            return new IOException("Failed to getObject: status=" + access.statusCode() + " code="
                    + access.awsErrorDetails().errorCode() + " message=" + access.getMessage(), access);
        }
        return new IOException("Failed to getObject: status=" +  + access.statusCode() + " message=" + access.getMessage(), access);
    }

    /**
     * Read once per instance from the application parameters, with a default of 1,000,000.
     * enumerateListing aborts with ERR_FSPROVIDER_TOO_MANY_FILES rather than collect more paths
     * than this.
     */
    private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);
    /**
     * Created lazily and set back to null by close. Only the synchronized initClientIfNeeded and
     * close read or write it; other methods work with the client that initClientIfNeeded returns.
     */
    private S3Client s3Client;

    /**
     * Client creation and the region lookup need only conn and bucket, which are assigned before
     * them. The blank-bucket and '..' checks come after, and pathInBucket is assigned last.
     */
    public S3FSProvider(AuthCtx authCtx, DSSConnection conn, String pathInBucket, String bucket) throws IOException, DKUSecurityException {
        this.authCtx = authCtx;
        // The assert runs only when assertions are enabled. Without it, any other connection type
        // fails on the cast with ClassCastException.
        assert conn instanceof EC2Connection;
        this.conn = (EC2Connection) conn;
        this.bucket = bucket;
        this.s3Client = this.initClientIfNeeded();
        // The lookup runs at most once per connection and bucket across all instances. The client
        // built just above already used the connection's default region, so only clients built
        // later (new instances, or this one after close) pick up the cached region.
        if (!isBucketLocationCached(conn.name, bucket) && this.conn.params.switchToRegionFromBucket){
            this.getBucketLocation();
        }
        if (StringUtils.isBlank(bucket)) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_CONFIG, "Bucket to read is not defined");
        }
        pathInBucket = StringUtils.trimToEmpty(pathInBucket);
        // Rejects parent segments before chrooting. For example, "a/../b" contains "/.." and
        // "../x" contains "../", so both throw ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT.
        if (pathInBucket.equals("..") || pathInBucket.contains("../") || pathInBucket.contains("/..")) {
            S3FSProvider.logger.error("Forbidden '..' segment in S3 filesystem path, path='" + pathInBucket + "'");
            throw new DKUSecurityException("Forbidden '..' segment in S3 filesystem path")
                .withCode(FSProviderCodes.ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT);
        }
        // Applies the connection's chroot, then canonicalises the path and normalises its slashes.
        // The result is the root that getRootWithinBucket returns and that makePath checks
        // against.
        this.pathInBucket = PathUtils.makeLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(this.conn.params.chroot, pathInBucket, false)));
        S3FSProvider.logger.info("Created S3 FS provider bucket=" + bucket + " path=" + this.pathInBucket);
    }

    /**
     * An exception that is already a CodedIOException is returned as it is, and the given message
     * is dropped. A "bucket does not exist" message anywhere in the cause chain becomes
     * ERR_FSPROVIDER_BUCKET_DOES_NOT_EXIST. Anything else becomes a plain IOException with the
     * message and the cause.
     */
    private IOException tryCode(String message, Exception e) {
        if (e instanceof CodedIOException) {
            return (CodedIOException) e;
        } else if (ExceptionUtils.hasCauseWithMessage(e, "The specified bucket does not exist")) {
            return new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_BUCKET_DOES_NOT_EXIST, message, e);
        } else {
            return new IOException(message, e);
        }
    }

    /**
     * Synchronized, so concurrent first calls share one client. A cached region is used only when
     * the connection asks to switch to the bucket's region and EC2Connection.Params.isRegion
     * accepts the cached value; otherwise the connection builds its default client. Any failure is
     * wrapped by tryCode as "Failed to connect to S3".
     */
    private synchronized S3Client initClientIfNeeded() throws IOException {
        if (this.s3Client != null) {
            return this.s3Client;
        }

        S3FSProvider.logger.debug("No S3 client found, creating one");
        try (TracedAWSAction taa = new TracedAWSAction("createS3Client.atInit")) {
            // Use the cached bucket region when available, otherwise the connection's own settings
            if (isBucketLocationCached(this.conn.name, this.bucket) && this.conn.params.switchToRegionFromBucket) {
                String candidateCachedLocation = getCachedBucketLocation(this.conn.name, this.bucket);
                if (EC2Connection.Params.isRegion(candidateCachedLocation)) {
                    S3FSProvider.logger.info("Using region for S3 client instantiation: " + candidateCachedLocation);
                    //create region
                    Region awsRegion = Region.of(candidateCachedLocation);
                    this.s3Client = this.conn.getS3Client(this.authCtx, awsRegion);
                    S3FSProvider.logger.debug("Done creating S3 client");

                    return this.s3Client;
                }
            }
            this.s3Client = this.conn.getS3Client(this.authCtx);
            S3FSProvider.logger.debug("Done creating S3 client");

            return this.s3Client;
        } catch (Exception e) {
            throw this.tryCode("Failed to connect to S3", e);
        }
    }

    /**
     * Sends a HEAD for the key and turns the result into an FSPath that holds the size and, when
     * S3 returns one, the last-modified time. The relative path is built by cutting off
     * prefix.length() characters and adding a leading slash: key "root/data/a.csv" with prefix
     * "root/" gives "/data/a.csv". The cut counts characters only and does not check that the key
     * starts with the prefix.
     */
    protected @Nullable FSPath getObject(String path, String prefix) throws IOException {
        // Preconditions: the key has no leading slash and is not empty. They are enforced only
        // when assertions are on, and callers skip the call for an empty key.
        assert !path.startsWith("/");
        assert !path.isEmpty();

        // A prefix of "/" means the root is the top of the bucket, so nothing is cut off.
        prefix = "/".equals(prefix) ? "" : prefix;
        int prefixLength = prefix.length();

        S3Client client = this.initClientIfNeeded();
        try {
            HeadObjectResponse meta = null;
            try (TracedAWSAction taa = new TracedAWSAction("getObjectMetadata.forGetObject", bucket, path)) {
            	meta = client.headObject(HeadObjectRequest.builder().bucket(bucket).key(path).build());
            }
            // The HEAD runs first, so errors other than 404 still surface for a trailing-slash
            // key. A key ending in "/" is a folder marker and never counts as a file.
            if (path.endsWith("/")) {
                return null;
            }
            // Math.min stops substring from failing when the prefix is longer than the key.
            FSPath ret = new FSPath("/" + path.substring(Math.min(prefixLength, path.length())), meta.contentLength());
            if (meta.lastModified() != null) {
                ret.setLastModified(meta.lastModified().toEpochMilli());
            }
            return ret;
        } catch (S3Exception e) {
            // A missing key is a normal "not a file" answer for callers, which then try a prefix
            // listing.
            if (e.statusCode() == 404) {
                return null;
            }
            // With the Pithos mode on, a 500 error sends a bucket probe. A missing bucket gives
            // null, an existing bucket falls through to the wrapped error, and any other exception
            // from the probe propagates as it is.
            if (brokenPithosS3 && e.statusCode() == 500) {
                try {
                    client.headBucket(HeadBucketRequest.builder().bucket(this.bucket).build());
                } catch (NoSuchBucketException e1) {
                    // bucket does not exist, just return null
                    return null;
                }
            }
            throw tryCode("Failed to getObjectMetadata from S3 bucket=" + bucket + " path=" + path, e);
        }
    }

    /**
     * Sets the previous page's continuation token on the given builder and sends it. browse passes
     * its one shared builder, while the other callers pass a fresh toBuilder() copy each time.
     */
    private ListObjectsV2Response createNextListing(S3Client s3Client, ListObjectsV2Request.Builder request, ListObjectsV2Response currentListing) {
        return s3Client.listObjectsV2(request.continuationToken(currentListing.nextContinuationToken()).build());
    }

    private boolean isListingTruncated(ListObjectsV2Response listing) {
        // isTruncated is a boxed Boolean. A null value counts as not truncated, which ends the
        // paging loops.
        return Boolean.TRUE.equals(listing.isTruncated());
    }

    @Override
    public FSBrowsePath browse(String path, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException {
        PathUtils.ensurePathStaysWithinRoot(path);
        FSBrowsePath ret = FSBrowsePath.makeRoot(path, false);
        ret.exists = true;

        S3Client client = this.initClientIfNeeded();
        try {
            if (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE) {
                String fullPathInBucket = this.makePath(path, false);
                // An empty key is the root, which can only be a directory, and getObject must not
                // receive an empty key.
                FSPath p = StringUtils.isNotBlank(fullPathInBucket) ? this.getObject(fullPathInBucket, this.pathInBucket) : null;
                if (p != null) {
                    ret.size = p.getSize();
                    ret.directory = false;
                    ret.lastModified = p.getLastModified();
                    return ret;
                }
            }
            int totalSize = 0;
            if (strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY || strategy == FSProvider.FSBrowseStrategy.DIRECTORY) {
                String fullPathInBucket = this.makePath(path, true);
                String prefix = PathUtils.slashes(this.pathInBucket, false, true, true, "/");

                logger.info("Start S3 Browse ON bucketPath=" + this.pathInBucket + " prefix=" + prefix +
                        " fullPath=" + fullPathInBucket + " strategy=" + strategy.name());
                ListObjectsV2Request.Builder listRequestBuilder = ListObjectsV2Request.builder()
                        .bucket(this.bucket)
                        .delimiter("/");
                // "/" becomes an empty prefix, so the whole bucket is listed and no characters are
                // cut from the listed keys.
                if ("/".equals(fullPathInBucket)) {
                    fullPathInBucket = "";
                }
                if (StringUtils.isNotBlank(fullPathInBucket)) {
                    listRequestBuilder.prefix(fullPathInBucket);
                }

                ListObjectsV2Response listing = null;
                try (TracedAWSAction taa = new TracedAWSAction("listObjects.forBrowse", fullPathInBucket)) {
                    listing = client.listObjectsV2(listRequestBuilder.build());
                }

                while (true) {
                    totalSize += listing.commonPrefixes().size() + listing.contents().size();
                    for (CommonPrefix folder : listing.commonPrefixes()) {
                        // The child name is the listed entry with the listed prefix cut off and
                        // its slashes trimmed. With prefix "root/data/", common prefix
                        // "root/data/sub/" gives "sub". The marker "root/data/" itself gives an
                        // empty name and is skipped.
                        String relPath = PathUtils.makeNotLeadingNoTrailing(folder.prefix().substring(fullPathInBucket.length()));
                        if (!"/".equals(relPath) && !relPath.isEmpty()) {
                            ret.children.add(FSBrowsePath.makeChild(ret, relPath, true, 0L, -1));
                        }
                    }
                    for (S3Object sum : listing.contents()) {
                        String relPath = PathUtils.makeNotLeadingNoTrailing(sum.key().substring(fullPathInBucket.length()));
                        if (!"/".equals(relPath) && !relPath.isEmpty()) {
                            // May send one extra HEAD per object when the listing has no
                            // timestamp.
                            long lastModified = getLastModified(sum, client);
                            ret.children.add(FSBrowsePath.makeChild(ret, relPath, false, sum.size(), lastModified));
                        }
                    }
                    // Counts raw entries, including skipped markers, and is checked only after the
                    // whole page has been processed.
                    if (totalSize > MAX_LISTING) {
                        logger.warn("Truncated S3 listing to " + MAX_LISTING + " files ...");
                        ret.truncated = true;
                        return ret;
                    }
                    if (!isListingTruncated(listing)) {
                        logger.info("S3 enumeration done");
                        break;
                    }

                    listing = createNextListing(client, listRequestBuilder, listing);
                }

            }
            // Any listed entry makes the path a directory, even when it was only skipped. A lone
            // marker "root/data/" gives totalSize 1 and a directory with no children.
            if (totalSize > 0) {
                ret.directory = true;
            } else {
                ret = new FSBrowsePath();
            }
            return ret;
        } catch (Exception e) {
            throw tryCode("Failed to browse S3 files", e);
        }
    }

    @Override
    public S3FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings settings) {
        logger.info("S3 enumerateRecursive");
        try {
            PathUtils.ensurePathStaysWithinRoot(prefix);
            List<FSPath> paths = this.enumerateFilesystem(prefix, settings);
            if (paths == null) {
                return S3FSEnumerationResult.fromNonExistingPrefix();
            } else {
                return S3FSEnumerationResult.fromPaths(settings.filter(paths));
            }
        } catch (Exception e) {
            return S3FSEnumerationResult.fromError(e);
        }
    }

    /**
     * Returns the prefix alone when it names one object. Otherwise it returns every descendant
     * from a listing with no delimiter, paged until the end or until the settings ask to stop. It
     * returns null when nothing matched below a non-root prefix, and an empty list at the bucket
     * root.
     */
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings) throws IOException {
        logger.info("S3 enumerate FS : start");
        String fullPrefixInBucket = makePath(prefix, false);
        // An empty key means the prefix points at the top of the bucket, where no single-object
        // check is possible.
        boolean bucketRoot = fullPrefixInBucket.isEmpty();
        // enumerateListing cuts keys at this string's length minus one, which keeps the separator.
        // With "root/" and key "root/data/a.csv", the relative path is "/data/a.csv".
        String cleanPathInBucket = PathUtils.slashes(this.pathInBucket, false, true, true, "/");
        S3Client client = this.initClientIfNeeded();

        List<FSPath> ret = new ArrayList<>();

        if (settings.cannotBeASingleFile) {
            logger.trace("S3 enumerate FS: prefix cannot be a single file, skipping getObject check");
        }
        else {
            FSPath rootP = bucketRoot ? null : this.getObject(fullPrefixInBucket, cleanPathInBucket);
            logger.info("S3 enumerate FS : got object");
    
            if (rootP != null) {
                ret.add(rootP);
                return ret;
            }
        }
        // From here the directory form of the key is used, so the listing matches only entries
        // under the prefix and not sibling names that start the same way, such as "database" for
        // "data".
        fullPrefixInBucket = makePath(prefix, true);

        // Throttles the repeated "Ignoring path" messages for hidden or bad files and is closed
        // when enumeration ends.
        try (LimitedLogContext pathIgnoredLogger = LimitedLogFactory.get(S3FSProvider.logger, "s3IgnoredPath")) {

            logger.info("Start S3 Enumeration ON bucketPath=" + cleanPathInBucket +
                    " prefix=" + prefix + " fullPath=" + fullPrefixInBucket);

            ListObjectsV2Response listing = null;
            ListObjectsV2Request.Builder listObjectRequestBuilder = ListObjectsV2Request.builder().bucket(this.bucket);
            ListObjectsV2Request request = bucketRoot ? listObjectRequestBuilder.build() : listObjectRequestBuilder.prefix(fullPrefixInBucket).build();
            try (TracedAWSAction taa = new TracedAWSAction("listObjects.forEnumerate", this.bucket, fullPrefixInBucket)) {
                listing = client.listObjectsV2(request);
            }

            long totalSize = 0;
            long chunkSize = 0;
            // enumerateListing returns -1 to stop early, or else the bytes accepted from the page.
            // totalSize carries the sizes of earlier pages so the stop rule sees a running total.
            while (true) {
                chunkSize = this.enumerateListing(settings, cleanPathInBucket, ret, totalSize, pathIgnoredLogger, listing, client);
                if (chunkSize < 0 || !this.isListingTruncated(listing)) {
                    break;
                }
                totalSize += chunkSize;
                try (TracedAWSAction taa = new TracedAWSAction("listNextBatchOfObjects.forEnumerate")) {
                    // toBuilder copies the original request, so each page request is the first
                    // request plus the latest continuation token.
                    listing = this.createNextListing(client, request.toBuilder(), listing);
                }
                logger.info("continued, have " + ret.size() + " items, " + totalSize + " bytes");
            }
            // After an early stop, -1 is not added to the byte total.
            if (chunkSize >= 0) {
                totalSize += chunkSize;
            }

            logger.info("S3 enumeration done, found " + ret.size() + " items, " + totalSize + " bytes");
            // null tells enumerateRecursive that nothing exists under the prefix. An empty bucket
            // root is reported as an empty list instead.
            if (ret.isEmpty() && !bucketRoot) {
                return null;
            }
            FSPath exactPathFile = null;
            // When several paths equal the prefix, the last one wins. When any does, only that one
            // is returned and the rest of the list is dropped.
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
     * @return -1L if stopping enumeration, chunkSize otherwise
     */
    private long enumerateListing(FSEnumerationSettings settings, String pathInBucket, List<FSPath> ret, long totalSize, LimitedLogContext pathIgnoredLogger, ListObjectsV2Response listing, S3Client client) throws CodedIOException {
        // Filters each object in this order: marker and empty relative paths, selection rules,
        // hidden or bad names (logged through the throttled logger), zero-byte files when
        // firstNonEmpty is set, then the enumeration limit. A file is added only after passing all
        // of them.
        long chunkSize = 0;
        List<S3Object> objectSummaries = listing.contents();
        for (S3Object obj : objectSummaries) {
            // Keeps the separator before the relative part. Root "root/" with key "root/x.csv"
            // gives "/x.csv".
            String relPath = obj.key().substring(pathInBucket.length() - 1);
            if (logger.isTraceEnabled()) {
                logger.traceV("enumerate from pathInBucket=%s - found objKey=%s relPath=%s", pathInBucket, obj.key(), relPath);
            }
            if (shouldSkipFile(relPath, settings)) {
                continue;
            }

            relPath = PathUtils.slashes(relPath, true, false, false, "/");
            // The name is the part after the last slash. When there is no slash, lastIndexOf gives
            // -1 and the whole path is used.
            String filename = relPath.substring(relPath.lastIndexOf('/') + 1);
            if (FSDatasetUtils.isBadFile(filename, settings.showHiddenFiles) || FSDatasetUtils.isBadPath(relPath)) {
                pathIgnoredLogger.log("Ignoring path " + relPath);
                continue;
            }
            FSPath fsPath = filePath(relPath, obj, client);
            if (fsPath.getSize() == 0 && settings.firstNonEmpty) {
                continue;
            }

            // Checked before adding, so at most enumerationLimit paths are collected. With the
            // default, the 1,000,001st accepted file throws.
            if (ret.size() + 1 > this.enumerationLimit) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                        String.format("There are too many files in this S3 location (> %d). Enumeration aborted.", this.enumerationLimit));
            }

            chunkSize += fsPath.getSize();
            ret.add(fsPath);

            // Asked after each added file, with the bytes from earlier pages plus this page so
            // far. When it says yes, -1 ends the paging loop in the caller.
            if (settings.shouldStopEnumeration(ret, totalSize + chunkSize)) {
                return -1;
            }
        }
        return chunkSize;
    }

    private boolean shouldSkipFile(String relPath, FSEnumerationSettings settings) {
        // Keys ending in "/" are folder markers, and an empty relative path is the root itself.
        // Neither is a file.
        if (relPath.endsWith("/") || relPath.isEmpty()) {
            return true;
        }
        // Selection rules are matched against a slash-normalised form of the relative path.
        String relPathNoSlash = PathUtils.slashes(relPath, false, false, true, "");
        if (!settings.selectionRules.includes(relPathNoSlash)) {
            return true;
        }
        return false;
    }

    /**
     * The relative path is kept as given, the size comes from the listing, and the timestamp comes
     * from getLastModified, which may send a HEAD.
     */
    protected FSPath filePath(String relPath, S3Object summary, S3Client client) {
        long lastModified = getLastModified(summary, client);
        return new FSPath(relPath, summary.size(), lastModified);
    }

    /**
     * Prefers the listing's timestamp and falls back to a HEAD. If neither has one, the result is
     * 0. An S3Exception from the HEAD propagates unwrapped.
     */
    private long getLastModified(S3Object summary, S3Client client) {
        long lastModified;
        if (summary.lastModified() != null) {
            lastModified = summary.lastModified().toEpochMilli();
        } else {
            try (TracedAWSAction taa = new TracedAWSAction("HeadObjectRequest.forGetLastModified", bucket, summary.key())) {
            	HeadObjectResponse meta = client.headObject(HeadObjectRequest.builder().bucket(this.bucket).key(summary.key()).build());
                if (meta.lastModified() != null) {
                    lastModified = meta.lastModified().toEpochMilli();
                } else {
                    lastModified = 0;
                }
            }
        }
        return lastModified;
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        String fullPathInBucket = this.makePath(path, false);
        String cleanPathInBucket = PathUtils.slashes(this.pathInBucket, false, true, true, "/");

        S3Client client = this.initClientIfNeeded();
        if (StringUtils.isEmpty(fullPathInBucket)) {
            // root
            return new FSPathOrDirectory(PathUtils.makeLeadingNoTrailing(path), 0L, -1, true);
        }

        try {
            FSPath p = this.getObject(fullPathInBucket, cleanPathInBucket);
            if (p != null) {
                return new FSPathOrDirectory(p.path(), p.getSize(), p.getLastModified(), false);
            }

            fullPathInBucket = this.makePath(path, true);
            ListObjectsV2Request.Builder listRequestBuilder = ListObjectsV2Request.builder()
                    .bucket(this.bucket)
                    .delimiter("/");
            // "/" becomes an empty prefix so the listing covers the whole bucket.
            if ("/".equals(fullPathInBucket)) {
                fullPathInBucket = "";
            }
            if (StringUtils.isNotBlank(fullPathInBucket)) {
                listRequestBuilder.prefix(fullPathInBucket);
            }

            ListObjectsV2Response listing = null;
            try (TracedAWSAction taa = new TracedAWSAction("listObjects.forStat", bucket, fullPathInBucket)) {
                listing = client.listObjectsV2(listRequestBuilder.build());
            }
            if (listing.commonPrefixes().isEmpty() && listing.contents().isEmpty()) {
                return null;
            }
            return new FSPathOrDirectory(PathUtils.makeLeadingNoTrailing(path), 0, -1, true);
        } catch (Exception e) {
            throw tryCode("Failed to stat S3 path", e);
        }
    }

    /**
     * Joins the root and the path, rejects any result that does not start with the root, and
     * returns the key form without a leading slash. For directories the key ends with a separator,
     * so prefix listings match only descendants.
     */
    private String makePath(String path, boolean isDir) {
        String cleanPath = PathUtils.concatLNT(new String[]{this.pathInBucket, path});
        if (!cleanPath.startsWith(this.pathInBucket)) {
            throw ErrorContext.iae("Cannot reach outside " + this.pathInBucket);
        }
        return PathUtils.slashes(cleanPath, false, isDir ? true : null, true, "");
    }

    @Override
    public EnrichedInputStream read(String prefix) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(prefix);
        String path = makePath(prefix, false);
        S3Client client = this.initClientIfNeeded();

        logger.info("Getting S3 stream on " + path);
        FSPath object = this.getObject(path, pathInBucket);
        if (object == null) {
            throw new IOException("No file at " + path);
        }

        return this.new S3LimitedEnrichedInputStream(client, prefix, object);
    }

    @Override
    public OutputStream write(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        String fullPathInBucket = this.makePath(path, false);
        int partSize = this.getPartSize();

        S3Client client = this.initClientIfNeeded();

        logger.info(String.format("Writing S3 stream on %s with a part size of %s", fullPathInBucket, DKUNumberUtils.printSmartBytesSize(partSize)));
        ConnectionUtils.checkConnectionWritable(this.authCtx, this.conn.name);
        boolean addCannedACL = this.conn.getDkuPropertiesAsParams().getBoolParam("dku.connection.s3.addBucketOwnerCannedACL", false);
        return new AmazonS3OutputStream(client, this.bucket, fullPathInBucket, partSize, addCannedACL,
                this.conn.params.encryptionMode.sseAlgorithm, this.conn.params.encryptionKeyId);
    }

    /**
     * Quiet mode makes S3 report only the keys that failed, which deleteObjectsLikeV1 turns into
     * an exception.
     */
    private DeleteObjectsRequest createDeleteObjectsRequest(String bucket, List<ObjectIdentifier> keys) {
        return DeleteObjectsRequest.builder()
                .bucket(bucket)
                .delete(Delete.builder().quiet(true).objects(keys).build())
                .build();
    }

    /**
     * Joins per-key failures as "code: key: message" with "; ". Two failures give "Some object
     * deletions failed: A: k1: m1; B: k2: m2".
     */
    private void deleteObjectsLikeV1(S3Client client, DeleteObjectsRequest request) throws IOException {
        // Fails on any per-object deletion error reported in the response
        DeleteObjectsResponse response = client.deleteObjects(request);
        if (response.errors() != null && !response.errors().isEmpty()) {
            String errorMsg = response.errors().stream()
                    .map(e -> String.format("%s: %s: %s", e.code(), e.key(), e.message()))
                    .collect(Collectors.joining("; "));
            throw new IOException("Some object deletions failed: " + errorMsg);
        }
    }

    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        ConnectionUtils.checkConnectionWritable(this.authCtx, this.conn.name);
        String fullPathInBucket = this.makePath(path, false);

        S3Client client = this.initClientIfNeeded();
        try {
            FSPath p = this.getObject(fullPathInBucket, this.pathInBucket);
            if (p == null)
                return false;

            logger.info("Clearing S3 bucket " + this.bucket + " single-file " + fullPathInBucket);
            List<ObjectIdentifier> keys = new ArrayList<>();
            keys.add(ObjectIdentifier.builder().key(fullPathInBucket).build());

            DeleteObjectsRequest deleteReq = createDeleteObjectsRequest(this.bucket, keys);
            try (TracedAWSAction taa = new TracedAWSAction("deleteObjects.forDeleteRecursive1", this.bucket)) {
                this.deleteObjectsLikeV1(client, deleteReq);
            }
            return true;
        } catch (Exception e) {
            throw this.tryCode("Failed to delete S3 file, bucket=" + this.bucket + " path=" + fullPathInBucket, e);
        }
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        ConnectionUtils.checkConnectionWritable(this.authCtx, this.conn.name);
        String fullPathInBucket = this.makePath(path, true);

        S3Client client = this.initClientIfNeeded();
        try {
            logger.info("Clearing S3 bucket " + this.bucket + " under " + fullPathInBucket);
            ListObjectsV2Response listing = null;
            ListObjectsV2Request listObjectRequest = ListObjectsV2Request.builder().bucket(this.bucket).prefix(fullPathInBucket).build();
            try (TracedAWSAction taa = new TracedAWSAction("listObjects.forDeleteRecursive", this.bucket, fullPathInBucket)) {
                listing = client.listObjectsV2(listObjectRequest);
            }
            // Counts listed keys. A failed deletion throws from deleteObjectsLikeV1 before the
            // count is logged.
            int n=0;
            while (true) {
                // For each listing iteration, create a new batch request
                List<ObjectIdentifier> keys = new ArrayList<>();
                for (S3Object obj : listing.contents()) {
                    keys.add(ObjectIdentifier.builder().key(obj.key()).build());
                    n++;
                }
                logger.info("Deleting " + keys.size() + " entries");
                
                // Skips the call when a page has no keys, so no request with no keys is sent.
                if (!keys.isEmpty()) {
                    DeleteObjectsRequest deleteReq = createDeleteObjectsRequest(this.bucket, keys);
                    try (TracedAWSAction taa = new TracedAWSAction("deleteObjects.forDeleteRecursive2", this.bucket)) {
                        this.deleteObjectsLikeV1(client, deleteReq);
                    }
                }

                if (!this.isListingTruncated(listing)) {
                    logger.info("Done clearing: deleted " + n + " entries");
                    break;
                } else {
                    logger.info("Continuing S3 enumeration");
                    try (TracedAWSAction taa = new TracedAWSAction("listNextBatchOfObjects.forDeleteRecursive2", this.bucket)) {
                        listing = this.createNextListing(client, listObjectRequest.toBuilder(), listing);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw this.tryCode("Failed to delete S3 path, bucket=" + this.bucket + " path=" + fullPathInBucket, e);
        }
    }

    @Override
    public void deleteRecursive(String path) throws IOException, CodedException, DKUSecurityException {
        this.deleteRecursiveWithSettings(path, null);
    }

    @Override
    public void deleteRecursiveWithSettings(String path, FSProvider.DeleteRecursiveSettings settings)
            throws IOException, CodedException, DKUSecurityException {

        // When the path cannot be a single file, the HEAD is skipped. Otherwise a deleted file
        // ends the call, so when both object "a" and keys under "a/" exist, only "a" is removed.
        if (settings != null && settings.cannotBeASingleFile) {
            this.deleteDirectory(path);
        } else {
            boolean deletedFile = this.deleteFile(path);

            if (deletedFile) {
                return;
            }
            this.deleteDirectory(path);
        }
    }

    /**
     * Server-side copy within S3. The KMS key id and algorithm are set only when the mode is
     * SSE_KMS and a key id is configured; other modes send no explicit encryption parameters.
     */
    private void copy(S3Client client, String fromBucket, String fromFile, String toBucket, String toFile) {
        CopyObjectRequest.Builder req = CopyObjectRequest.builder()
                .sourceBucket(fromBucket).sourceKey(fromFile)
                .destinationBucket(toBucket).destinationKey(toFile);
        if (conn.params.encryptionMode == S3DatasetHandler.EncryptionMode.SSE_KMS
                && StringUtils.isNotBlank(conn.params.encryptionKeyId)) {
        	req.ssekmsKeyId(conn.params.encryptionKeyId);
        	req.serverSideEncryption(conn.params.encryptionMode.sseAlgorithm.toString());
        }
        client.copyObject(req.build());
    }

    /**
     * Does nothing when both sides map to the same key, and fails through
     * checkDestPathDoesNotExist when the destination is in use. A single object is copied and then
     * deleted. A prefix is copied key by key with its suffix kept, then each page's sources are
     * batch-deleted, so a failure leaves the current page's sources in place. A source with
     * nothing at it returns without error.
     */
    public void move(String from, String to, boolean isDirectory) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);

        String fullFromPathInBucket = this.makePath(from, isDirectory);
        String fullToPathInBucket = this.makePath(to, isDirectory);
        if (fullFromPathInBucket.equals(fullToPathInBucket)) {
            return;
        }
        FSDatasetUtils.checkDestPathDoesNotExist(to, this.stat(to), isDirectory);

        S3Client client = this.initClientIfNeeded();
        try {
            FSPath p = this.getObject(fullFromPathInBucket, this.pathInBucket);
            if (p != null) {
                this.copy(client, this.bucket, fullFromPathInBucket, this.bucket, fullToPathInBucket);
                client.deleteObject(DeleteObjectRequest.builder().bucket(this.bucket).key(fullFromPathInBucket).build());
                return;
            }

            // Even when called as a file move, a source with no object is tried as a directory
            // prefix.
            fullFromPathInBucket = this.makePath(from, true);
            fullToPathInBucket = this.makePath(to, true);
            ListObjectsV2Request listObjectsV2Request = ListObjectsV2Request.builder().bucket(this.bucket).prefix(fullFromPathInBucket).build();
            ListObjectsV2Response listing = client.listObjectsV2(listObjectsV2Request);
            List<S3Object> objects = listing.contents();
            if (!objects.isEmpty()) {
                while (true) {
                    List<ObjectIdentifier> keys = new ArrayList<>();
                    logger.info("Renaming " + objects.size() + " objects");
                    for (S3Object obj : objects) {
                        // The suffix after the source prefix is kept: from "root/a/" to "root/b/",
                        // key "root/a/x/y.csv" becomes "root/b/x/y.csv".
                        S3FSProvider.this.copy(client, S3FSProvider.this.bucket, obj.key(),
                                S3FSProvider.this.bucket,
                                fullToPathInBucket + obj.key().substring(fullFromPathInBucket.length()));
                        keys.add(ObjectIdentifier.builder().key(obj.key()).build());
                    }
                    DeleteObjectsRequest deleteReq = createDeleteObjectsRequest(this.bucket, keys);
                    this.deleteObjectsLikeV1(client, deleteReq);

                    if (!this.isListingTruncated(listing)) {
                        return;
                    }
                    logger.info("Continuing S3 renaming");
                    listing = this.createNextListing(client, listObjectsV2Request.toBuilder(), listing);
                    objects = listing.contents();
                }
            }
        } catch (Exception e) {
            throw this.tryCode("Failed to move S3 path", e);
        }
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException {
        this.move(from, to, true);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException {
        this.move(from, to, false);
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException {
        // Always throws; S3 object timestamps cannot be set through this provider.
        throw new UnsupportedOperationException("Set last modified on S3 is not supported");
    }

    @Override
    public synchronized void close() {
        if (this.s3Client != null) {
            S3FSProvider.logger.debug("Closing s3 client");
            this.s3Client.close();
            this.s3Client = null;
        }
    }

    @Override
    public boolean fileExists(String path) throws IOException {
        String fullPathInBucket = this.makePath(path, false);

        S3Client client = this.initClientIfNeeded();
        try (TracedAWSAction taa = new TracedAWSAction("getObjectMetadata.forFileExists", this.bucket, fullPathInBucket)) {
        	client.headObject(HeadObjectRequest.builder().bucket(this.bucket).key(fullPathInBucket).build());
            return true;
        } catch (S3Exception e) {
            if (!isFileNotFound(e)) {
                throw e;
            }
            return false;
        }
    }

    @Override
    public void waitUntilReadable(String path) throws IOException, CodedException {

        long started = System.currentTimeMillis();
        while (true) {
            S3FSProvider.logger.info("Waiting for S3 write to complete, path=" + path);
            if (this.fileExists(path)) {
                return;
            }
            if (System.currentTimeMillis() - started >= 10 * 1000) {
                throw new IOException("timeout waiting for S3 write to complete, path=" + path);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for S3 write to complete, path=" + path, e);
            }
        }
    }

    /**
     * Only 404s can qualify. A "Not Found" message qualifies. When an error code is present, only
     * the NoSuchKey and NoSuchBucket types qualify. A 404 with no code counts only in Pithos mode.
     */
    static boolean isFileNotFound(S3Exception e) {
    	if (e.statusCode() != 404)
    		return false;
    	if (e.getMessage().contains("Not Found"))
    		return true;
        if (e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null) { 
            return e instanceof NoSuchKeyException || e instanceof NoSuchBucketException;
        }
        return brokenPithosS3;
    }

    /**
     * Returns a region id or null. A custom endpoint gives null and caches nothing. An explicit
     * region, without switching to the bucket's region, is returned as it is and not cached.
     * Otherwise the cached value is returned, or GetBucketLocation is asked. An AWS service
     * failure caches null; other failures cache nothing, so a later call asks again.
     */
    public String getBucketLocation() throws IOException {
        // give priority to custom endpoint
        if (conn.params.hasCustomEndpoint()) {
            return null;
        }

        // Else try to apply the bucket region and cache the result
        if (conn.params.hasRegion() && !conn.params.switchToRegionFromBucket) {
            return conn.params.regionOrEndpoint;
        }
        if (isBucketLocationCached(conn.name, this.bucket)) {
            return getCachedBucketLocation(conn.name, this.bucket);
        }

        // Else use an s3 client to retrieve the location constraint
        S3Client client = this.initClientIfNeeded();
        
        String bucketLocation;
        try (TracedAWSAction taa = new TracedAWSAction("getBucketLocation.atInit", this.bucket)) {
            S3FSProvider.logger.info("Retrieving location from bucket");
            bucketLocation = client.getBucketLocation(GetBucketLocationRequest.builder().bucket(this.bucket).build()).locationConstraintAsString();
        } catch (AwsServiceException awsException) {
            S3FSProvider.logger.warn("Failed to get bucket location due to AWS Exception: " +
                                            ExceptionUtils.getMessageWithCauses(awsException));
            setCachedBucketLocation(conn.name, this.bucket, null);
            return null;
        } catch (Exception e) {
            S3FSProvider.logger.error("Error setting endpoint to bucket location", e);
            return null;
        }
        // Handle value returned by getBucketLocation by converting it to an AWS Region (Not Constraint)
        if (StringUtils.isBlank(bucketLocation)) {
            S3FSProvider.logger.info("Bucket location is US, using us-east-1");
            setCachedBucketLocation(conn.name, this.bucket, Region.US_EAST_1.id());
            return Region.US_EAST_1.id();
        }
        if (bucketLocation.equals("EU")) {
            S3FSProvider.logger.info("Bucket location is EU, using eu-west-1");
            setCachedBucketLocation(conn.name, this.bucket, Region.EU_WEST_1.id());
            return Region.EU_WEST_1.id();
        }
        S3FSProvider.logger.info("Bucket is in location " + bucketLocation);
        setCachedBucketLocation(conn.name, this.bucket, bucketLocation);
        return bucketLocation;
    }

    @Override
    public String convertPathToURI(String path) {
        String scheme = (conn.params.hdfsInterface == S3DatasetHandler.HDFSInterface.EMRFS) ? "s3://" : "s3a://";
        return scheme + this.bucket + PathUtils.slashes(this.pathInBucket + "/" + path, true, false, true, "/");
    }

    private int getPartSize() {
        // Throws when the configured value is below 5 MiB (5,242,880 bytes), which is the smallest
        // part S3 accepts in a multipart upload apart from the last part.
        int partSize = ApplicationConfigurator.getProperty("dku.s3.upload.multipart.chunk.size", DEFAULT_UPLOAD_CHUNK_SIZE);
        if (partSize < 5 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid value found in 'dku.s3.upload.multipart.chunk.size' property. Expected a value equal to or larger than 5242880 (5 MB) but found: " + partSize);
        }
        return partSize;
    }

    /**
     * Computed once when the class loads. It is true only outside a Spark driver and when the
     * s3.provider property is "pithos". It turns on the bucket probe after a 500 error in
     * getObject and lets a 404 with no error code count as not found.
     */
    private static boolean brokenPithosS3 = !ApplicationConfigurator.isInSparkDriver()
            && "pithos".equals(ApplicationConfigurator.getProperty("s3.provider", ""));

    private static DKULogger logger = DKULogger.getLogger("dku.fs.s3");
    private static DKULogger actionsLogger = DKULogger.getLogger("dku.fs.s3.actions");
}
