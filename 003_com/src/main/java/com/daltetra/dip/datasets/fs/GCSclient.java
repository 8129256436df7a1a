/*
 * Talks to Google Cloud Storage over its JSON and upload REST APIs and exposes buckets and blobs
 * as JSON-mapped objects that hold a back reference to this client. Most calls build a URL from
 * the API base plus a relative query and add the project as a query parameter. executeRequest then
 * sets the user agent, turns off throwing on error statuses and adds exponential back-off for I/O
 * errors before running the request. sendRequest turns a failed response into a
 * GoogleCloudStorageException, taking the code and message from a JSON error body when it can.
 * Listing follows page tokens, copying follows rewrite tokens, and resumable uploads are offered
 * as separate init, chunk, resume and cancel calls. Every mapped item needs setClient called once
 * before its methods can reach the service.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.datasets.fs.gcs.CreateBucketInfo;
import com.daltetra.dip.datasets.fs.gcs.GoogleCloudStorageException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GoogleCloudUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.ByteArrayContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.EmptyContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpHeaders;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponseException;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.ExponentialBackOff;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.escape.CharEscapers;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpCredentialsAdapter;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.NoCredentials;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class GCSclient {
    /**
     * A null map means "no extra query parameters": buildUrl and buildGetRequest skip putAll when
     * the map is null.
     */
    private static final Map<String, String> NO_PARAMS = null;
    /**
     * Custom metadata key that setLastModified writes and that getLastModified reads before it
     * falls back to the service's own updated time.
     */
    private static final String DSS_LAST_MODIFIED = "dss-last-modified";

    /**
     * Used when endpointBase is blank. The JSON API base is this value plus "storage/v1/".
     */
    private static final String GCS_API_DEFAULT_ENDPOINT_BASE = "https://www.googleapis.com/";
    /**
     * The constructor narrows the supplied credentials to this single scope.
     */
    private static final String STORAGE_SCOPE = "https://www.googleapis.com/auth/devstorage.full_control";

    /**
     * Parses in UTC with milliseconds and a numeric zone offset. Both the custom metadata value
     * and the updated field are parsed with it.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.UTC);

    /* matches a well-formed 'Range: bytes=x-y' header */
    private static final Pattern RANGE_PATTERN = Pattern.compile("^\\s*bytes\\s*=\\s*([0-9]+)\\s*-\\s*([0-9]+)$");


    /**
     * Built on first use by getRequestFactory. A non-null value that is already set is used as it
     * is.
     */
    public HttpRequestFactory requestFactory;
    /**
     * Kept apart from requestFactory because it is built with the last flag set to true. Only
     * patchResponseAsString uses it.
     */
    public HttpRequestFactory patchRequestFactory;

    /**
     * Fixed at construction. buildUrl and the bucket and object URL builders put it in front of
     * their relative paths.
     */
    private final String jsonApi;

    private final String endpointBase;
    private final GoogleCredentials credentials;
    private final String project;
    private final ProxySettings proxySettings;
    private final String userAgent;

    /**
     * Every field stays null. With null credentials, getHttpRequestInitializer installs no
     * credential adapter.
     */
    @VisibleForTesting
    protected GCSclient() {
        credentials = null;
        project = null;
        proxySettings = null;
        endpointBase = null;
        userAgent = null;
        jsonApi = null;
    }

    /**
     * credentials must be non-null because createScoped is called on it. A blank endpointBase
     * selects the default base.
     */
    public GCSclient(String project,  GoogleCredentials credentials, ProxySettings proxySettings, String userAgent, String endpointBase) {
        this.project = project;
        this.credentials = credentials.createScoped(
                Collections.<String> singleton(STORAGE_SCOPE));
        this.proxySettings = proxySettings;
        this.userAgent = userAgent;
        this.endpointBase = endpointBase;
        this.jsonApi = getApiBase() + "storage/v1/";
    }

    /**
     * A null, empty or whitespace-only endpointBase gives the default. Paths are appended with no
     * separator, so a custom base is expected to end with '/'.
     */
    private String getApiBase() {
        return StringUtils.defaultIfBlank(endpointBase, GCS_API_DEFAULT_ENDPOINT_BASE);
    }

    /**
     * Only the object name is path-escaped. For example, object "my file.csv" in bucket "data"
     * gives jsonApi + "b/data/o/my%20file.csv".
     */
    private String buildObjectJsonApiUrl(String bucket, String objectName) {
        return buildBucketJsonApiUrl(bucket) + "/o/" + urlEncode(objectName);
    }

    /**
     * The bucket name is inserted without escaping.
     */
    private String buildBucketJsonApiUrl(String bucket) {
        return jsonApi + "b/" + bucket;
    }

    /**
     * Shares the API base with the JSON calls but uses the upload path prefix. path is relative,
     * as in "b/<bucket>/o".
     */
    private String buildUploadApiUrl(String path) {
        return getApiBase() + "upload/storage/v1/" + path;
    }

    /**
     * The returned lambda is never null. It only adds authentication when real credentials exist,
     * so with null or NoCredentials the requests go out unauthenticated.
     */
    private HttpRequestInitializer getHttpRequestInitializer() {
        final HttpRequestInitializer delegate = (credentials == null || NoCredentials.getInstance().equals(credentials)) ? null :
                new HttpCredentialsAdapter(credentials);
        return httpRequest -> { if (delegate != null) delegate.initialize(httpRequest); };
    }

    /**
     * The factory is built lazily under the instance lock. GeneralSecurityException is wrapped so
     * that callers only deal with IOException.
     */
    private HttpRequestFactory getRequestFactory() throws IOException {
        if (this.requestFactory == null) {
            synchronized (this) {
                try {
                    this.requestFactory =  GoogleCloudUtils.buildRequestFactory(proxySettings, getHttpRequestInitializer(), false);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        }
        return this.requestFactory;
    }

    /**
     * Built lazily the same way as getRequestFactory, but with the last flag set to true and
     * without taking the lock.
     */
    private HttpRequestFactory getPatchRequestFactory() throws IOException {
        if (this.patchRequestFactory == null) {
            try {
                this.patchRequestFactory = GoogleCloudUtils.buildRequestFactory(proxySettings, getHttpRequestInitializer(), true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return this.patchRequestFactory;
    }

    /**
     * GET on a path relative to the JSON API base, with no parameters other than project.
     */
    public String getResponseAsString(String query) throws IOException {
        return getResponseAsString(query, NO_PARAMS);
    }

    /**
     * The project is added after the caller's map, so it overrides any "project" key in that map.
     * sendRequest returns the body or throws on a non-success status.
     */
    @VisibleForTesting
    public String getResponseAsString(String query, Map<String, String> map) throws IOException {
        logger.debug("Get object " + query + " project " + project);
        GenericUrl url = buildUrl(query, map);
        url.put("project", this.project);
        HttpRequest request = getRequestFactory().buildGetRequest(url);
        return sendRequest(request);
    }

    /**
     * The body is Gson's serialization of the empty string, a quoted JSON string, not an empty
     * body. copyItem uses this to start and continue rewrites.
     */
    protected String postResponseAsString(String query, Map<String, String> map) throws IOException {
        logger.debug("Post object " + query + " project " + project);
        GenericUrl url = buildUrl(query, map);
        url.put("project", this.project);
        HttpRequest request = getRequestFactory().buildPostRequest(url, new JsonHttpContent(""));
        return sendRequest(request);
    }

    /**
     * body is serialized to JSON by Gson and sent through the separate patch factory.
     */
    protected String patchResponseAsString(String query, Map<String, String> map, Object body) throws IOException {
        logger.debug("Patch object " + query + " project " + project);
        GenericUrl url = buildUrl(query, map);
        url.put("project", this.project);
        HttpRequest request = getPatchRequestFactory().buildPatchRequest(url, new JsonHttpContent(body));
        return sendRequest(request);
    }


    /**
     * Takes an absolute URI, unlike the query helpers. configureRequest stops execute from
     * throwing, so the status is checked here. A 404 counts as success. Any other non-2xx status,
     * or a non-blank body, raises an exception that holds the status and the body. The response is
     * disconnected on every path.
     */
    private void deleteItem(String uri) throws IOException {
        logger.debug("Delete object " + uri + " project " + project);
        GenericUrl url = new GenericUrl(uri);
        url.put("project", this.project);
        HttpRequest request = getRequestFactory().buildDeleteRequest(url);
        HttpResponse response = executeRequest(request);
        logger.debug("Delete executed ");
        try {
            // A non-success status or a non-empty body is treated as an error

            if (response.getStatusCode() == 404) {
                // Blob is missing already deleted. Think about it as a success
                logger.info("Unexpected 404 when deleting " + uri );
            } else if (!response.isSuccessStatusCode() || StringUtils.isNotBlank(response.parseAsString().trim())) {
                String errorMsg = String.format("Error on deletion , status code:%s , message:%s",
                        response.getStatusCode(), response.parseAsString());
                throw new GoogleCloudStorageException(errorMsg);
            }
        } finally {
            response.disconnect();
        }
    }

    /**
     * Server-side rewrite of one object to another name in the same bucket. The first POST starts
     * it. While the response carries a rewriteToken, the call is sent again with that token. An
     * interrupt during the wait restores the thread's interrupt flag and surfaces as
     * InterruptedIOException.
     */
    protected void copyItem(String bucket, String from, String to) throws IOException {
        try {
            // Both object names are path-escaped and the paths are relative to the JSON API base.
            String fromObjectDef = "b/" + bucket + "/o/" + GCSclient.urlEncode(from);
            String toObjectDef = "b/" + bucket + "/o/" + GCSclient.urlEncode(to);
            String uri = fromObjectDef + "/rewriteTo/" + toObjectDef;
            String responseAsString = postResponseAsString(uri, NO_PARAMS);
            GCSRewriteToResponse result = JSON.parse(responseAsString, GCSRewriteToResponse.class);
            // Thread.sleep takes milliseconds. The wait doubles while below 100, giving 5, 10, 20,
            // 40, 80, then 160 for every later round.
            int waitTime = 5;
            while (StringUtils.isNotBlank(result.rewriteToken)) {
                Thread.sleep(waitTime);
                if (waitTime < 100) {
                    waitTime *= 2;
                }
                String str = postResponseAsString(uri, ImmutableMap.of("rewriteToken", result.rewriteToken));
                result = JSON.parse(str, GCSRewriteToResponse.class);
            }
            // The loop ends on a blank token whether or not done is true. done is only logged.
            logger.info("Rewrite done " + result.done);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Returns the raw response without checking its status, because configureRequest disables
     * throwing. The caller must check the status and then disconnect or close the content.
     */
    protected HttpResponse getResponse(String uri, Map<String,String> params) throws IOException {
        return executeRequest(buildGetRequest(uri, params));
    }

    /**
     * The extra headers are merged into the request headers before execution.
     */
    protected HttpResponse getResponse(String uri, Map<String,String> params, Map<String,Object> headers) throws IOException {
        return executeRequest(buildGetRequest(uri, params),headers);
    }

    /**
     * uri is absolute. params are added first and project last, so a "project" entry in params is
     * replaced.
     */
    protected HttpRequest buildGetRequest(String uri, Map<String,String> params) throws IOException {
        logger.debug("query " + uri);
        GenericUrl url = new GenericUrl(uri);
        logger.debug("url " + url.build());
        if (params != null) {
            url.putAll(params);
        }
        url.put("project", this.project);
        return getRequestFactory().buildGetRequest(url);
    }

    /**
     * A success status means the item exists. On failure, a JSON body is decoded first, and error
     * code 404 there means absent. If the body can't be decoded, or isn't JSON, the HTTP status
     * decides: 404 returns false, anything else throws.
     */
    protected boolean existsItem(String uri) throws IOException {
        HttpRequest request = buildGetRequest(uri, NO_PARAMS);
        configureRequest(request);
        HttpResponse response = executeRequest(request);
        try {
            String responseBody = response.parseAsString();
            if (response.isSuccessStatusCode()) {
                return true;
            }
            // check if the response is an JSON object containing 404
            if (responseBody != null && responseBody.startsWith("{")) {
                try {
                    GoogleCloudUtils.GoogleCloudErrorResponse errorResponse = JSON.parse(responseBody, GoogleCloudUtils.GoogleCloudErrorResponse.class);
                    int errorCode = errorResponse.error == null ? 0 : errorResponse.error.code;
                    if (errorCode == 404) {
                        return false;
                    } else {
                        throw new GoogleCloudStorageException(errorCode, GoogleCloudUtils.extractMessage(errorResponse));
                    }
                } catch (RuntimeException e) {
                    // Failed to decode JSON, only log it
                    logger.info("Failed to decode JSON error", e);
                }
            }
            if (response.getStatusCode() == 404) {
                return false;
            } else {
                throw new GoogleCloudStorageException(response.getStatusCode(), GoogleCloudUtils.extractErrorMessage(response, responseBody));
            }
        } finally {
            response.disconnect();
        }
    }

    /**
     * The bucket is read from queryParams, and the whole map, bucket included, is also sent as
     * query parameters. The session URI is taken from the Location header only on status 200.
     * Otherwise it is null, and the caller must go by statusCode.
     */
    protected InitUploadResponse initUpload(String body, Map<String,String> queryParams, Map<String, Object> headers) throws IOException {
        String bucket = queryParams.get("bucket");
        logger.debug("Init upload on " + bucket);
        String uri = buildUploadApiUrl("b/" + bucket + "/o");
        GenericUrl url = new GenericUrl(uri);
        logger.debug("POST " + url.build());
        url.putAll(queryParams);
        url.put("project", project);
        HttpRequest request = getRequestFactory().buildPostRequest(url, new JsonHttpContent(body));
        HttpResponse response = executeRequest(request, headers);
        try {
            int statusCode = response.getStatusCode();
            String resumableSessionUri = statusCode == 200 ? response.getHeaders().getLocation() : null;
            return new InitUploadResponse(statusCode, resumableSessionUri);
        } finally {
            response.disconnect();
        }
    }

    /**
     * PUTs bytes data[offset, offset + length) to the session URL. Headers supplied by the caller
     * are merged in. The result carries the status and any Range header, parsed.
     */
    protected UploadChunkResponse uploadChunk(GenericUrl url, byte[] data, int offset, int length, Map<String,Object> headers) throws IOException {
        logger.debugV("PUT %s", url.build());
        HttpRequest request = getRequestFactory().buildPutRequest(url,
                new ByteArrayContent("application/octet-stream", data, offset, length));
        HttpResponse response = executeRequest(request, headers);
        try {
            return new UploadChunkResponse(response.getStatusCode(), response.getStatusMessage(), parseRange(response));
        } finally {
            response.disconnect();
        }
    }

    /**
     * An empty PUT to the session URL asks for upload status. Under the resumable upload protocol,
     * the Range header in the reply reports the bytes already stored.
     */
    protected UploadChunkResponse resumeUpload(GenericUrl url, Map<String,Object> headers) throws IOException {
        logger.debug("url " + url.build());
        HttpRequest request = getRequestFactory().buildPutRequest(url,
                new ByteArrayContent("application/octet-stream", new byte[0])
        );
        logger.debug("content length " + request.getContent().getLength());
        HttpResponse response = executeRequest(request, headers);
        try {
            return new UploadChunkResponse(response.getStatusCode(), response.getStatusMessage(), parseRange(response));
        } finally {
            response.disconnect();
        }
    }

    /**
     * Sends DELETE with an explicit zero Content-Length header. The response is returned
     * undisconnected, so the caller owns it.
     */
    protected HttpResponse cancelUpload(GenericUrl url) throws IOException {
        logger.debugV("DELETE %s", url.build());
        Map<String, Object> headers = ImmutableMap.<String, Object> of("Content-Length", ImmutableList.of("0"));
        HttpRequest request = getRequestFactory().buildDeleteRequest(url);
        return executeRequest(request, headers);
    }

    /**
     * With throwing off, every caller has to check status codes itself. The back-off handler
     * retries only when an IOException is raised, not when the server returns an error status.
     */
    private static void configureRequest(HttpRequest request) {
        request.setThrowExceptionOnExecuteError(false);
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
    }

    /**
     * Reads a single response for the project and does not follow page tokens. A missing items
     * array becomes an empty list, and each bucket gets this client attached.
     */
    public List<GCSBucket> listBuckets() throws IOException {
        logger.info("listing GCS buckets");
        String resp;
        // Any failure, runtime ones included, is rethrown as IOException.
        try {
            resp = getResponseAsString("b");
        } catch (Exception e) {
            logger.error("Cannot not list buckets", e);
            throw new IOException("Cannot not list buckets", e);
        }
        logger.debug(resp);
        GCSBucketList bucketList = JSON.parse(resp, GCSBucketList.class);
        if (bucketList.items == null) {
            bucketList.items = new ArrayList<>();
        }
        for (GCSBucket gcsBucket: bucketList.items) {
            gcsBucket.setClient(this);
        }
        logger.info("Number of buckets: " + bucketList.items.size());
        return bucketList.items;
    }

    /**
     * A 404 reported as GoogleCloudStorageException becomes FileNotFoundException. Every other
     * failure is wrapped in an IOException that names the bucket.
     */
    public GCSBucket getBucket(String bucketName) throws IOException {
        GCSBucket ret;
        try {
            ret = JSON.parse(getResponseAsString("b/" + bucketName), GCSBucket.class);
        } catch (GoogleCloudStorageException e) {
            logger.error("Cannot find bucket " + bucketName, e);
            if (e.getCode() == 404) {
                throw new FileNotFoundException("Cannot find or access bucket " + bucketName);
            } else {
                throw new IOException("Cannot find or access bucket " + bucketName, e);
            }
        } catch (IOException e) {
            throw new IOException("Cannot find or access bucket " + bucketName, e);
        }
        ret.setClient(this);
        return ret;
    }

    /**
     * Sends name, location and storage class as the JSON body, with project as a query parameter.
     * A GoogleCloudStorageException passes through unchanged. Any other failure becomes one, with
     * the message chain of its causes added.
     */
    public GCSBucket createBucket(CreateBucketInfo createBucketInfo) throws IOException {
        try {
            Map<String, String> params = ImmutableMap.of("project", project);
            GCSBucket body = new GCSBucket();
            body.name = createBucketInfo.bucketName;
            body.location = createBucketInfo.location;
            body.storageClass = createBucketInfo.storageClass;
            HttpRequest request = getRequestFactory().buildPostRequest(buildUrl("b", params), new JsonHttpContent(body));
            String responseBody = sendRequest(request);
            GCSBucket result = JSON.parse(responseBody, GCSBucket.class);
            result.setClient(this);
            return result;
        } catch (GoogleCloudStorageException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = String.format("Could not create bucket '%s'. Reason: %s", createBucketInfo.bucketName,
                    ExceptionUtils.getMessageWithCauses(e));
            logger.error(errorMessage, e);
            throw new GoogleCloudStorageException(errorMessage, e);
        }
    }

    public static class GCSTeam {
        String projectNumber;
        String string;
    }

    public static class GCSCloudItemACL {
        String king;
        String id;
        String selfLink;
        String bucket;
        String object;
        String entity;
        String role;
        String email;
        String entityId;
        String domain;
        String etag;
        long generation;

        GCSTeam projectTeam;

    }

    /**
     * Fields mirror the service's JSON keys. The client is a transient back reference that callers
     * set once after parsing.
     */
    public static abstract class GCSCloudItem {
        public String kind;
        public String id;
        public String name;
        public String selfLink;
        public String timeCreated;
        public String updated;
        public String metageneration;
        public Map<String,String> metadata;
        public List<GCSCloudItemACL> acl;
        public String etag;

        // Transient: neither serialized nor deserialized with the item
        private transient GCSclient client;

        /**
         * A second call throws, so an item can't be moved to another client or attached twice.
         * Every parse path in this class attaches the client once, right after mapping.
         */
        public void setClient(GCSclient c) {
            if (client != null)
                throw new DSSInternalErrorException("Trying to allocate a GCS client twice");
            client = c;
        }

        protected GCSclient getClient() {
            return client;
        }
    }

    public static class GCSBucket extends GCSCloudItem {
        public String projectNumber;
        public String location;
        public String storageClass;

        /**
         * Non-recursive listing at the bucket root.
         */
        public List<GCSBlobFile> list() throws IOException {
            return list("", false);
        }

        /**
         * A non-recursive listing sends '/' as the delimiter, so deeper names come back as
         * prefixes and are added as directory handles through newFile. For example, with prefix
         * "data/" and objects "data/", "data/a.csv" and "data/sub/x", the result is the a.csv blob
         * and a "data/sub/" directory. Pages are fetched until nextPageToken is blank.
         */
        public List<GCSBlobFile> list(String prefix, boolean recursive) throws IOException {
            Map<String, String> props = new HashMap<>();
            List<GCSBlobFile> ret = new ArrayList<>();
            props.put("prefix", prefix);
            if (!recursive) {
                props.put("delimiter", "/");
            }
            String pageToken = null;
            do {
                // On the first round the token is null, and the map keeps that null value.
                props.put("pageToken", pageToken);
                GCSBlobFileList result = JSON.parse(getClient().getResponseAsString("b/" + name + "/o", props), GCSBlobFileList.class);
                pageToken = result.nextPageToken;
                logger.info("Already have " + ret.size() + ", received page of " + (result.items.size() + result.prefixes.size()) + " elements");
                for (GCSBlobFile file : result.items) {
                    // Skip directory when listing with '/' as delimiter (we want to show directory listed by prefixes)
                    if (file.isDirectory() && prefix.equals(file.name)) {
                        continue;
                    }
                    file.setClient(getClient());
                    ret.add(file);
                }
                for (String subDirectory : result.prefixes) {
                    ret.add(newFile(subDirectory));
                }
            } while (StringUtils.isNotBlank(pageToken));
            logger.info("Found " + ret.size() + " elements");
            return ret;
        }

        /**
         * Searches for an exact match among listed objects and prefixes under path. It scans the
         * first page of 32 entries, then tries a direct object lookup, then walks further pages of
         * 512. Returns null when nothing matches the strategy.
         */
        public GCSBlobFile getObjectOrSubDirectory(String path, FSProvider.FSBrowseStrategy strategy) throws IOException {
            String url = "b/" + name + "/o";
            GCSBlobFile file = null;
            String pageToken = null;

            // List the first items
            if (file == null) {
                logger.debug("Listing first items");
                GCSBlobFileList result = JSON.parse(getClient().getResponseAsString(url, listParams(path, 32, null)), GCSBlobFileList.class);
                logger
                        .debug("List returned " + result.items.size() + " objects and "
                                + result.prefixes.size() + " sub-directories");
                pageToken = result.nextPageToken;
                file = findFileOrSubDirectoryInResults(result, path, strategy);
            }

            // Runs only when the first page wasn't complete and path isn't blank. A direct GET
            // saves paging through a large listing when path names a real object.
            if (file == null && StringUtils.isNotBlank(pageToken) && !StringUtils.isBlank(path)) {
                logger.debug("Item not found in first 32 results, checking for actual object existence");
                file = getObject(path, strategy);
                if (file != null) {
                    logger.debug("Found object with name " + path);
                }
            }

            while (file == null && StringUtils.isNotBlank(pageToken)) {
                logger.debug("Listing next items with prefix " + path);
                GCSBlobFileList result = JSON.parse(
                        getClient().getResponseAsString(url, listParams(path, 512, pageToken)), GCSBlobFileList.class);
                logger
                        .debug("List returned " + result.items.size() + " files and "
                                + result.prefixes.size() + " sub-directories");
                pageToken = result.nextPageToken;
                file = findFileOrSubDirectoryInResults(result, path, strategy);
            }
            if (file == null) {
                logger.debug("Cannot find object or sub-directory with name " + path);
            }

            return file;
        }

        /**
         * GETs the object metadata. It returns null when the object has the wrong kind for the
         * strategy or is absent, whether the 404 arrives as an HttpResponseException or as a
         * GoogleCloudStorageException. Any other failure is wrapped in IOException.
         */
        public GCSBlobFile getObject(String blobName, FSProvider.FSBrowseStrategy strategy) throws IOException {
            String url = "b/" + name + "/o/" + GCSclient.urlEncode(blobName);
            try {
                GCSBlobFile result = JSON.parse(getClient().getResponseAsString(url), GCSBlobFile.class);
                if ((result.isDirectory() && strategy == FSProvider.FSBrowseStrategy.FILE)
                        || (!result.isDirectory() && strategy == FSProvider.FSBrowseStrategy.DIRECTORY))
                    return null;
                result.setClient(getClient());
                return result;
            } catch (HttpResponseException e) {
                if (e.getStatusCode() == 404)
                    return null;
                throw new IOException(e);
            } catch (GoogleCloudStorageException e) {
                if (e.getCode() == 404)
                    return null;
                throw new IOException(e);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        public GCSBlobFile getObject(String blobName) throws IOException {
            return getObject(blobName, FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY);
        }

        /**
         * Builds a local handle without calling the service. selfLink is derived from this
         * bucket's selfLink plus the escaped raw fileName, while name is normalized by
         * PathUtils.slashes.
         */
        public GCSBlobFile newFile(String fileName) {
            GCSBlobFile ret = new GCSBlobFile();
            ret.name = PathUtils.slashes(fileName, false, null, true, "");
            ret.selfLink = selfLink + "/o/" + GCSclient.urlEncode(fileName);
            ret.bucket = name;
            ret.setClient(getClient());
            return ret;
        }

        public String getName() {
            return name;
        }

        /**
         * PATCHes the body {"metadata": {key: time}} onto the object. A 404 is ignored, so a blob
         * that disappeared meanwhile isn't an error.
         */
        public void setLastModified(String blobName, long lastModified) throws IOException {
            try {
                String query = "b/" + name + "/o/" + GCSclient.urlEncode(blobName);
                Map<String,Object> patch = Maps.newHashMap();
                Map<String, String> metadata = Maps.newHashMap();
                patch.put("metadata", metadata);
                metadata.put(DSS_LAST_MODIFIED, DKUDateUtils.isoFormatLocal(lastModified));
                getClient().patchResponseAsString(query, NO_PARAMS, patch);
            } catch (HttpResponseException e) {
                if (e.getStatusCode() != 404) // Ignore file disappeared case
                    throw new IOException(e);
            } catch (GoogleCloudStorageException e) {
                if (e.getCode() != 404) // Ignore file disappeared case
                    throw new IOException(e);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Goes through deleteItem, so a bucket that is already gone counts as deleted.
         */
        public void delete() throws IOException {
            getClient().deleteItem(getClient().buildBucketJsonApiUrl(name));
        }

        /**
         * Names are compared after makeNotLeadingNoTrailing. Objects are checked before prefixes,
         * so FILE_OR_DIRECTORY prefers an object over a same-named directory. Each object scanned
         * before the match gets the client, which is safe because every result list is freshly
         * parsed.
         */
        private GCSBlobFile findFileOrSubDirectoryInResults(GCSBlobFileList list, String path, FSProvider.FSBrowseStrategy strategy) {
            if (strategy == FSProvider.FSBrowseStrategy.FILE || strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY) {
                for (GCSBlobFile file : list.items) {
                    file.setClient(getClient());
                    if (Objects.equals(path, PathUtils.makeNotLeadingNoTrailing(file.getName()))) {
                        logger.debug("Found object with name " + path);
                        return file;
                    }
                }
            }

            if (strategy == FSProvider.FSBrowseStrategy.DIRECTORY || strategy == FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY) {
                for (String prefix : list.prefixes) {
                    GCSBlobFile file = newFile(prefix);
                    if (Objects.equals(path, PathUtils.makeNotLeadingNoTrailing(file.getName()))) {
                        logger.debug("Found sub-directory with name " + path);
                        return file;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Always lists one level deep with the '/' delimiter. The page token is added only when
     * present.
     */
    private static Map<String, String> listParams(String path, int maxResult, @Nullable String pageToken) {
        Map<String, String> params = new HashMap<>();
        params.put("prefix", path);
        params.put("delimiter", "/");
        params.put("maxResults", String.valueOf(maxResult));
        if (pageToken != null) {
            params.put("pageToken", pageToken);
        }
        return params;
    }

    /**
     * Path-escaping, used for object names in every URL built here.
     */
    private static String urlEncode(String blobName) {
        return CharEscapers.escapeUriPath(blobName);
    }

    /**
     * size and generation stay strings, as mapped. A name ending in '/' marks a directory
     * placeholder.
     */
    public static class GCSBlobFile extends GCSCloudItem {
        public String bucket;
        public String generation;
        public String contentType;
        public String storageClass;
        public String timeStorageClassUpdated;
        public String size;
        public String md5Hash;
        public String crc32c;

        /**
         * name must be non-null.
         */
        public boolean isDirectory() {
            return name.endsWith("/");
        }

        private void assertNotDirectory() throws GoogleCloudStorageException {
            if (isDirectory())
                throw new GoogleCloudStorageException("The blob is a directory");
        }

        /**
         * Refused for directories. size is passed on to GCSOutputStream.
         */
        public OutputStream getOutputStream(long size) throws GoogleCloudStorageException {
            assertNotDirectory();
            return new GCSOutputStream(this, size);
        }

        /**
         * alt=media makes the service return the object bytes instead of its metadata. The caller
         * must close the returned stream.
         */
        public InputStream getInputStream() throws IOException {
            assertNotDirectory();
            return contentOrThrow(getClient().getResponse(getClient().buildObjectJsonApiUrl(bucket, name), Map.of("alt", "media")));
        }

        /**
         * Example: from = 100 sends "bytes=100-", which reads from offset 100 to the end.
         */
        public InputStream getInputStream(long from) throws IOException {
            assertNotDirectory();
            return contentOrThrow(getClient().getResponse(getClient().buildObjectJsonApiUrl(bucket, name), Map.of("alt","media"), Map.<String, Object>of("Range", String.format("bytes=%d-", from))));
        }

        /**
         * Disconnects only on failure. On success the content stream stays open for the caller.
         */
        private static InputStream contentOrThrow(HttpResponse response) throws IOException {
            if (!response.isSuccessStatusCode()) {
                try {
                    throw new GoogleCloudStorageException(response.getStatusCode(), GoogleCloudUtils.extractErrorMessage(response, response.parseAsString()));
                } finally {
                    response.disconnect();
                }
            }
            return response.getContent();
        }

        /**
         * deleteItem treats 404 as success. Any IOException is rewrapped in
         * GoogleCloudStorageException.
         */
        public void delete() throws GoogleCloudStorageException {
            try {
                getClient().deleteItem(getClient().buildObjectJsonApiUrl(bucket, name));
            } catch (IOException e) {
                throw new GoogleCloudStorageException("couldn't delete blob ", e);
            }
        }

        /**
         * to is an object name in the same bucket.
         */
        public void copy(String to) throws GoogleCloudStorageException {
            assertNotDirectory();
            try {
                getClient().copyItem(bucket, name, to);
            } catch (IOException e) {
                throw new GoogleCloudStorageException("Couldn't copy blob " + name, e);
            }
        }

        /**
         * Every failure is logged and reported as "does not exist".
         */
        public boolean exists() {
            try {
                return getClient().existsItem(getClient().buildObjectJsonApiUrl(bucket, name));
            } catch (Exception e) {
                logger.warn("Unexpected error, assuming blob doesn't exists", e);
                return false;
            }
        }

        /**
         * A simple media upload of zero bytes under the same name replaces the blob's content. Any
         * status other than 200 throws.
         */
        public void makeEmpty() throws IOException {
            String uri = getClient().buildUploadApiUrl("b/" + bucket + "/o") + "?uploadType=media&name=" + urlEncode(name);
            Map<String, Object> headers = new HashMap<>();
            headers.put("Content-Length", Collections.<Object>singletonList(0L));
            headers.put("Content-Type", Collections.<Object>singletonList("application/octet-stream"));
            GenericUrl url = new GenericUrl(uri);
            logger.debug("url " + url.build());
            url.put("project", getClient().project);
            HttpRequest request = getClient().getRequestFactory().buildPostRequest(url, new EmptyContent());
            request.setRequestMethod("POST");
            HttpResponse resp = getClient().executeRequest(request, headers);
            try {
                if (resp.getStatusCode() != 200)
                    throw new IOException("Could not make blob empty");
            } finally {
                resp.disconnect();
            }
        }

        public String getName() {
            return name;
        }

        /**
         * Directories report 0. For other blobs, size must hold a decimal number, or Long.valueOf
         * throws.
         */
        public long getSize() {
            if (isDirectory())
                return 0;
            return Long.valueOf(size);
        }

        /**
         * The custom metadata time wins when it parses. A failure there is logged, and the code
         * falls back to updated. A parse failure of updated propagates, and 0 means neither value
         * is present.
         */
        public long getLastModified() {
            if (metadata != null && metadata.containsKey(DSS_LAST_MODIFIED)) {
                try {
                    return DATE_FORMAT.parseMillis(this.metadata.get(DSS_LAST_MODIFIED));
                } catch (Exception e) {
                    logger.debug("Unable to parse " + DSS_LAST_MODIFIED + " metadata", e);
                }
            }
            return this.updated != null ? DATE_FORMAT.parseMillis(this.updated) : 0;
        }

        /**
         * Mutates this item in place and returns it, so later URL building uses the new name.
         */
        public GCSBlobFile withName(String name) {
            this.name = name; return this;
        }
    }

    /**
     * The body is read before the status is checked. On failure, a JSON body supplies the error
     * code (0 when it has no error object) and the message. If decoding fails, the HTTP status and
     * the raw body are used instead.
     */
    private String sendRequest(HttpRequest request) throws IOException {
        logger.debug(request.getRequestMethod() + " " + request.getUrl());
        HttpResponse response = executeRequest(request);
        try {
            String responseBody = response.parseAsString();
            if (!response.isSuccessStatusCode()) {
                // check if the response is a JSON error object
                if (responseBody != null && responseBody.startsWith("{")) {
                    try {
                        GoogleCloudUtils.GoogleCloudErrorResponse errorResponse = JSON.parse(responseBody, GoogleCloudUtils.GoogleCloudErrorResponse.class);
                        int errorCode = errorResponse.error == null ? 0 : errorResponse.error.code;
                        throw newGoogleCloudException(errorCode, GoogleCloudUtils.extractMessage(errorResponse));
                    } catch (RuntimeException e) {
                        // Failed to decode JSON, only log it
                        logger.info("Failed to decode JSON error", e);
                    }
                }
                throw newGoogleCloudException(response.getStatusCode(), GoogleCloudUtils.extractErrorMessage(response, responseBody));
            }
            return responseBody;
        } finally {
            response.disconnect();
        }
    }

    /**
     * A configured user agent replaces the default one on every request.
     */
    private HttpResponse executeRequest(HttpRequest request) throws IOException {
        if (userAgent != null) {
            request.getHeaders().setUserAgent(userAgent);
        }
        configureRequest(request);
        return request.execute();
    }

    /**
     * The caller's headers are merged first and the user agent is set after them, so userAgent
     * overrides any User-Agent in the map.
     */
    private HttpResponse executeRequest(HttpRequest request, Map<String, Object> headers) throws IOException {
        HttpHeaders httpHeaders = request.getHeaders();
        httpHeaders.putAll(headers);
        if (userAgent != null) {
            httpHeaders.setUserAgent(userAgent);
        }
        request.setHeaders(httpHeaders);
        configureRequest(request);
        return request.execute();
    }


    private static GoogleCloudStorageException newGoogleCloudException(int errorCode, String errorMessage) {
        return new GoogleCloudStorageException(errorCode, errorMessage);
    }

    /**
     * query is relative to jsonApi. A null map adds no parameters.
     */
    private GenericUrl buildUrl(String query, Map<String, String>map) {
        String uri = this.jsonApi + query;
        GenericUrl url = new GenericUrl(uri);
        if (map != null)
            url.putAll(map);
        return url;
    }

    /**
     * Example: "bytes=0-999" gives the range [0, 999]. A missing header, or one that doesn't match
     * RANGE_PATTERN, gives null.
     */
    private static Range<Long> parseRange(HttpResponse response) {
        String range = response.getHeaders().getRange();
        if (range != null) {
            Matcher matcher = RANGE_PATTERN.matcher(range);
            if (matcher.matches()) {
                long min = Long.parseLong(matcher.group(1));
                long max = Long.parseLong(matcher.group(2));
                return Range.between(min, max);
            }
        }
        return null;
    }

    /**
     * A non-blank rewriteToken means copyItem must call again.
     */
    public static class GCSRewriteToResponse {
        String kind;
        long totalBytesRewritten;
        long objectSize;
        boolean done;
        String rewriteToken;
    }

    public static class GCSBucketList {
        public String kind;
        public List<GCSBucket> items;
    }

    /**
     * items and prefixes start as empty lists. list and getObjectOrSubDirectory iterate over them
     * and take their sizes without null checks.
     */
    public static class GCSBlobFileList {
        public String kind;
        public String nextPageToken;
        public List<GCSBlobFile> items = new ArrayList<>();
        public List<String> prefixes = new ArrayList<>();
    }

    /**
     * resumableSessionUri is null unless the init request returned 200.
     */
    protected static class InitUploadResponse {

        public final int statusCode;

        public final String resumableSessionUri;

        public InitUploadResponse(int statusCode, String resumableSessionUri) {
            this.statusCode = statusCode;
            this.resumableSessionUri = resumableSessionUri;
        }
    }

    /**
     * range is null when the response carried no well-formed Range header.
     */
    protected static class UploadChunkResponse {

        public final int statusCode;

        public final String statusMessage;

        public final Range<Long> range;

        public UploadChunkResponse(int statusCode, String statusMessage, Range<Long> range) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.range = range;
        }
    }


    /** The Content for a JSON Http Request */
    private static class JsonHttpContent extends AbstractHttpContent {

        private final String data;

        /**
         * null is rejected. Any other object, a String included, is serialized to JSON once, here,
         * and written as UTF-8 bytes.
         */
        public JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            Preconditions.checkNotNull(data, "data ");
            this.data = new Gson().toJson(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data.getBytes(Charsets.UTF_8));
        }
    }

    /**
     * A single static logger shared by the client and all of its nested classes.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.gcs.client");

}
